/*
 * Drives the MySPDayView provider as a launcher would, through Robolectric's
 * ShadowAppWidgetManager. createWidget runs the provider's update, and getViewFor inflates the
 * RemoteViews it set. The tests check the text and colours shown for today's entries, the error
 * layout when the file, its settings or today's index-0 entry is missing, and that a refresh
 * broadcast redraws only the widget IDs it names. MySPThreeDayViewTest reuses the static helpers
 * text and assertStartedHostActivity.
 */
package uk.co.obvolia.myShiftPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.file;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.save;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.shift;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MySPDayViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Throws ClassCastException when the id is not a TextView, and NullPointerException when the
     * view has no such id.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void assertTapOpensHostActivity(View view) {
        // The click fires the view's PendingIntent, and the start it causes can still be queued,
        // so assertStartedHostActivity idles the main looper before it looks.
        view.performClick();
        assertStartedHostActivity();
    }

    static void assertStartedHostActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If no activity was started, started is null and this line fails with a
        // NullPointerException instead of an assertion message.
        assertEquals(EnvironmentConstants.MainActivityClassNameStr, started.getComponent().getClassName());
    }

    @Test
    public void showsTodaysEntriesAndOpensTheHostActivity() throws Exception {
        // Today has index 0 "E" with notes, one overtime period and a tag, plus index 1 "N" from
        // 22:00 to 23:30; tomorrow's "L" must not show.
        save(app, file(
                shift(0, 0, "E").put("Colour", "#010101").put("TextColour", "#000000").put("Comments", "Handover")
                        .put("HasOvertime1", true).put("OvertimeStartTime1", "14:00").put("OvertimeFinishTime1", "16:00")
                        .put("Tags", new JSONArray().put("overtime")),
                shift(0, 1, "N").put("Colour", "#43A047").put("StartTime", "22:00").put("FinishTime", "23:30"),
                shift(1, 0, "L")));

        View view = widgets.getViewFor(widgets.createWidget(MySPDayView.class, R.layout.mysp_day_view));

        Date now = new Date();
        // The expected day name, day number and month name come from SimpleDateFormat in the
        // default locale, so they follow the test machine's clock.
        assertEquals(new SimpleDateFormat("EEEE").format(now), text(view, R.id.msp_day_view_day));
        assertEquals(new SimpleDateFormat("dd").format(now), text(view, R.id.msp_day_view_dateNumber));
        assertEquals(new SimpleDateFormat("MMMM").format(now), text(view, R.id.msp_day_view_today));
        assertEquals("E\nN", text(view, R.id.msp_day_view_shiftType));
        // Expected: both entries' times joined by " & ", then the first entry's overtime on a new
        // line after "+O/T: ".
        assertEquals("06:00 - 14:00 & 22:00 - 23:30\n+O/T: 14:00 - 16:00", text(view, R.id.msp_day_view_shiftTimes1));
        assertEquals("Handover", text(view, R.id.msp_day_view_notes_textview));
        // black text on a black background is turned white; the second entry's colour is behind the month
        assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.msp_day_view_day)).getCurrentTextColor());
        // The month label's background is expected to take the second entry's colour, #43A047, and
        // not the first entry's.
        assertEquals(Color.parseColor("#43A047"), ((ColorDrawable) view.findViewById(R.id.msp_day_view_today).getBackground()).getColor());
        // The icons row is expected to be visible for this data, in which the first entry has a
        // tag and an overtime period.
        assertEquals(View.VISIBLE, view.findViewById(R.id.msp_day_view_icons).getVisibility());
        assertTapOpensHostActivity(view.findViewById(R.id.mysp_day_view_widget_layout));
    }

    @Test
    public void showsTheErrorViewWithoutAFileOrSettingsOrTodaysFirstEntry() throws Exception {
        // No file has been written yet, so the widget must show widget_error_view, and a tap on
        // that view must still open the host activity.
        View view = widgets.getViewFor(widgets.createWidget(MySPDayView.class, R.layout.mysp_day_view));
        assertEquals(R.id.widget_error_view, view.getId());
        assertTapOpensHostActivity(view);

        // Today has only an index-1 entry and tomorrow has the index-0 one, which is still
        // expected to give the error view.
        save(app, file(shift(0, 1, "N"), shift(1, 0, "E")));
        view = widgets.getViewFor(widgets.createWidget(MySPDayView.class, R.layout.mysp_day_view));
        assertEquals(R.id.widget_error_view, view.getId());

        // Today's first entry is present but "DisplayLabel" is missing, which is also expected to
        // give the error view.
        JSONObject noLabel = file(shift(0, 0, "E"));
        noLabel.remove("DisplayLabel");
        save(app, noLabel);
        view = widgets.getViewFor(widgets.createWidget(MySPDayView.class, R.layout.mysp_day_view));
        assertEquals(R.id.widget_error_view, view.getId());
    }

    @Test
    public void refreshBroadcastUpdatesExactlyTheNamedWidgets() throws Exception {
        // All four widgets are created before any file exists, so each one starts on the error
        // view.
        int[] days = widgets.createWidgets(MySPDayView.class, R.layout.mysp_day_view, 2);
        int[] lists = widgets.createWidgets(MySPThreeDayView.class, R.layout.mysp_three_day_view, 2);
        save(app, file(shift(0, 0, "E"), shift(1, 0, "L"), shift(2, 0, "N")));

        // Neither broadcast sets an action; each carries only its component and that provider's
        // own ID-array key, with one ID.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, MySPDayView.class))
                .putExtra(MySPDayView.DAY_VIEW_WIDGET_IDS_KEY, new int[]{days[0]}));
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, MySPThreeDayView.class))
                .putExtra(MySPThreeDayView.THREE_DAY_VIEW_WIDGET_IDS_KEY, new int[]{lists[1]}));
        // Sent broadcasts are delivered only when the main looper idles, so the views are read
        // after this call.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("E", text(widgets.getViewFor(days[0]), R.id.msp_day_view_shiftType));
        // days[1] and lists[0] were not named in any broadcast, so they keep the error layout they
        // got at creation.
        assertEquals(R.id.widget_error_view, widgets.getViewFor(days[1]).getId());
        assertEquals(R.id.widget_error_view, widgets.getViewFor(lists[0]).getId());
        assertNotNull(widgets.getViewFor(lists[1]).findViewById(R.id.mysp_three_day_view_list_view));
    }
}
