/*
 * Builds the monthcaldata.json that the widgets and HelperMethods read, then writes it into the
 * app's files folder. shift makes one entry dated relative to today, file wraps entries together
 * with the settings keys, and save writes the whole object. Callers chain put() on the returned
 * objects, or remove keys, to change the defaults before saving.
 */
package uk.co.obvolia.myShiftPlanner;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes monthcaldata.json into the app's files folder, as the host app does. */
public class MonthCalData {

    /**
     * Calendar.add rolls over month and year ends, so date(1) on a month's last day gives the
     * first of the next month.
     */
    public static String date(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** An entry from 06:00 to 14:00 in white on blue, with no tags. */
    public static JSONObject shift(int daysFromToday, int index, String code) throws JSONException {
        // Index 0 marks a day's first entry and 1 its second; JSONObject.put returns the same
        // object, so callers can chain put to override any of these defaults.
        return new JSONObject().put("Date", date(daysFromToday)).put("Index", index).put("Code", code)
                .put("ShiftType", "Shift").put("Colour", "#1E88E5").put("TextColour", "#FFFFFF")
                .put("StartTime", "06:00").put("FinishTime", "14:00")
                .put("Tags", new JSONArray()).put("CustomTags", new JSONArray());
    }

    /**
     * The entries keep their argument order in "data"; the settings flags are stored as the
     * strings "true" and "false", not as booleans.
     */
    public static JSONObject file(JSONObject... shifts) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject shift : shifts)
            data.put(shift);
        return new JSONObject().put("FirstDayOfWeek", "Monday").put("DisplayLabel", "Shift")
                .put("ShowWeekNumbers", "false").put("ShowTimeIn24Hrs", "true")
                .put("OvertimeColour", "#EF5350").put("HolidayColour", "#FF7043").put("data", data);
    }

    public static void save(Context context, JSONObject file) throws Exception {
        // FileOutputStream truncates the file, so each save replaces the whole file, and
        // try-with-resources closes it before any widget reads it.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "monthcaldata.json"))) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
