/*
 * Tests the widget package's MySPDayView: the refresh alarm it schedules through
 * WidgetNotification, and its error view. Placing widgets sets one daily alarm for the next
 * midnight, and firing that alarm's intent redraws every instance from the current file. A system
 * update in debug mode replaces the daily alarm with one every minute, and only
 * ACTION_APPWIDGET_DISABLED cancels it. The steps run in sequence in one test, because each one
 * checks the alarm state the previous step left behind.
 */
package uk.co.obvolia.myShiftPlanner.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.file;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.save;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.shift;
import static uk.co.obvolia.myShiftPlanner.MySPDayViewTest.text;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MySPDayViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The shadow records each alarm, so its trigger time, interval and PendingIntent can be read
     * back.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void schedulesItsRefreshRedrawsEveryInstanceAndCancelsWhenTheLastIsRemoved() throws Exception {
        save(app, file(shift(0, 0, "E").put("Comments", "Handover")));
        int[] ids = widgets.createWidgets(MySPDayView.class, R.layout.mysp_day_view, 2);
        // The second instance is drawn as well, not just the first one placed.
        assertEquals("E", text(widgets.getViewFor(ids[1]), R.id.msp_day_view_shiftType));

        // a daily refresh from the next midnight, delivered to this provider as ACTION_AUTO_UPDATE
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only one alarm exists for two widgets, because getUpdateIntent builds the same
        // component, action and request code 0, so the PendingIntent is reused and setRepeating
        // replaces the earlier alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Adding the day before zeroing the time gives the same result as scheduleWidgetUpdate's
        // order; at 15:30 on the 10th both give 00:00 on the 11th.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MySPDayView.class.getName(), refresh.getComponent().getClassName());
        assertEquals(MySPDayView.ACTION_AUTO_UPDATE, refresh.getAction());

        // the refresh redraws every instance from the file as it is now; debug mode adds the time
        save(app, file(shift(0, 0, "L").put("Comments", "Course")).put("DebugMode", true));
        // The alarm's intent is delivered by calling onReceive on a new provider instance; this
        // works because the expected redraw reads everything from the file.
        new MySPDayView().onReceive(app, refresh);
        for (int id : ids) {
            assertEquals("L", text(widgets.getViewFor(id), R.id.msp_day_view_shiftType));
            String notes = text(widgets.getViewFor(id), R.id.msp_day_view_notes_textview);
            // The expected notes are the comment followed by a line in Date.toString's layout:
            // weekday, month, two-digit day, time, zone and four-digit year.
            assertTrue(notes, notes.matches("Course\n\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} .+ \\d{4}"));
        }

        // a system update in debug mode reschedules it every minute, replacing the daily one
        new MySPDayView().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The debug interval is 60 * 1000 = 60000 ms, and the count of 1 above shows it replaced
        // the daily alarm.
        assertEquals(60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());

        // removing one of two keeps the refresh; removing the last cancels it
        for (int id : ids) {
            new MySPDayView().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            // Deleting a single instance, even the last one, leaves the alarm in place.
            assertEquals(1, alarms.getScheduledAlarms().size());
        }
        // DISABLED cancels the alarm through the same PendingIntent that scheduled it, leaving
        // none.
        new MySPDayView().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void showsTheErrorViewWithoutSettings() throws Exception {
        JSONObject noLabel = file(shift(0, 0, "E"));
        noLabel.remove("DisplayLabel");
        save(app, noLabel);
        // The file has today's first entry, so the missing "DisplayLabel" alone is what leads to
        // the error view.
        int id = widgets.createWidget(MySPDayView.class, R.layout.mysp_day_view);
        assertEquals(R.id.widget_error_view, widgets.getViewFor(id).getId());
    }
}
