/*
 * Checks how HelperMethods turns a monthcaldata.json in the Robolectric app's files folder into
 * calendar items. getThreeDayCalendarData gives a list that starts today and joins each day's
 * index-0 and index-1 entries into one item. getCalendarData gives a flat list with its codes and
 * colours normalised. Each test writes the file with MonthCalData before calling the method under
 * test, so the method reads exactly that data from disk.
 */
package uk.co.obvolia.myShiftPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.file;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.save;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.shift;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperMethodsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mergesADaysSecondEntryIntoItsFirst() throws Exception {
        // Today has an index-0 and an index-1 entry, each with its own tags, times and colours,
        // and the second one also has overtime. Tomorrow has only an index-1 entry, day 2 has no
        // entry, and day 3 has only an index-0 entry.
        save(app, file(
                shift(0, 0, "E").put("ShiftType", "Early").put("TimeDescription", "Early")
                        .put("Colour", "#010101").put("TextColour", "#000000").put("Tags", new JSONArray().put("swap")),
                shift(0, 1, "N").put("ShiftType", "Night").put("TimeDescription", "Night").put("Colour", "#43A047")
                        .put("StartTime", "22:00").put("FinishTime", "23:30").put("Tags", new JSONArray().put("oncall"))
                        .put("HasOvertime2", true).put("OvertimeStartTime2", "23:30").put("OvertimeFinishTime2", "23:59"),
                shift(1, 1, "L"),
                shift(3, 0, "D")));

        List<CalendarItemObject> week = new HelperMethods().getThreeDayCalendarData(app);

        // Seven items are expected although the file covers only days 0 to 3, so the list length
        // is set by days from today and not by the entries.
        assertEquals(7, week.size());
        CalendarItemObject today = week.get(0);
        assertEquals("E\nN", today.code);
        assertEquals("Early\nNight", today.shiftType);
        // The two TimeDescription values are joined with " & ", while the second entry's own
        // start, finish and overtime times go into the second* fields.
        assertEquals("Early & Night", today.timeDescription);
        assertEquals("22:00 - 23:30", today.secondTimeDescription);
        assertEquals("23:30 - 23:59", today.secondOvertimeDescription);
        assertEquals("#43A047", today.secondColour);
        assertEquals(Arrays.asList("swap", "oncall"), today.tags);
        // The first entry asks for black text on a near-black colour, yet white is expected.
        assertEquals("#FFFFFF", today.textColour);
        // a day with only a second entry gives that entry; a day with none gives null
        assertEquals("L", week.get(1).code);
        assertNull(week.get(2));
        // Day 3 has just one index-0 entry, yet secondColour is expected to be that entry's
        // default blue from shift().
        assertEquals("#1E88E5", week.get(3).secondColour);
    }

    @Test
    public void parsesCodesAndColoursAndStopsAtAnEntryWithoutIndex() throws Exception {
        // This entry has no "Index" key, and reading is expected to stop here, so day 4's "L"
        // entry never appears.
        JSONObject noIndex = shift(3, 0, "X");
        noIndex.remove("Index");
        save(app, file(
                shift(0, 0, "").put("ShiftType", "oFf").put("Colour", "#000000"),
                shift(1, 0, "").put("ShiftType", ""),
                shift(2, 0, "").put("ShiftType", "Early"),
                noIndex,
                shift(4, 0, "L")));

        List<CalendarItemObject> items = new HelperMethods().getCalendarData(app);

        assertEquals(3, items.size());
        // ShiftType "oFf" with an empty code is expected as "OFF", so case is ignored, and its
        // black colour is expected as white.
        assertEquals("OFF", items.get(0).code);
        assertEquals("#FFFFFF", items.get(0).colour);
        // An empty ShiftType with an empty code is also expected to become "OFF".
        assertEquals("OFF", items.get(1).code);
        // ShiftType "Early" with an empty code keeps the empty code and the blue colour that
        // shift() sets.
        assertEquals("", items.get(2).code);
        assertEquals("#1E88E5", items.get(2).colour);
    }
}
