/*
 * Tests the MySPThreeDayView provider together with ThreeDayViewService, whose factory fills the
 * widget's list. The @Before method binds the service once and registers its binder with the
 * shadow app. As a result, any RemoteViewsAdapter a placed list creates connects to the same
 * factory that the tests call directly. After each save the tests call onDataSetChanged so the
 * factory rereads the file, then either place a widget and wait for its adapter, or read rows
 * straight from the factory.
 */
package uk.co.obvolia.myShiftPlanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.file;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.save;
import static uk.co.obvolia.myShiftPlanner.MonthCalData.shift;
import static uk.co.obvolia.myShiftPlanner.MySPDayViewTest.text;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;

import com.android.internal.widget.IRemoteViewsFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MySPThreeDayViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Proxy to the service's factory, shared by the tests' direct calls and by every list adapter
     * through the bind registered in bindService.
     */
    private IRemoteViewsFactory factory;

    /** The service answers binds as it does a launcher's; the data keeps its factory to this test's app. */
    @Before
    public void bindService() {
        Intent bind = new Intent(app, ThreeDayViewService.class).setData(Uri.fromFile(app.getFilesDir()));
        factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(ThreeDayViewService.class).onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ThreeDayViewService.class), factory.asBinder());
        // Makes getViewFor inflate fresh views on each update instead of reapplying onto the old
        // ones, so a widget that moves from the error layout to the list layout shows the new
        // layout.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Places a widget and waits for its list's adapter to have the service's rows. */
    private View place() throws Exception {
        View widget = widgets.getViewFor(widgets.createWidget(MySPThreeDayView.class, R.layout.mysp_three_day_view));
        ListView list = widget.findViewById(R.id.mysp_three_day_view_list_view);
        // The adapter connects to the service asynchronously, so this polls up to 500 times at 10
        // ms (about five seconds), idling the looper each round; on the error layout list is null
        // and the loop does not run.
        for (int i = 0; list != null && i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return widget;
    }

    private View row(int position) throws Exception {
        // Applies one row's RemoteViews to a throwaway parent, so a row can be checked without
        // placing a widget.
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    @Test
    public void bindsTheListToTheServiceWithThreeEntriesAndShowsTheErrorViewWithFewer() throws Exception {
        // Only two days have entries here, and with fewer than three the provider is expected to
        // show the error view.
        save(app, file(shift(0, 0, "E"), shift(1, 0, "L")));
        assertEquals(R.id.widget_error_view, place().getId());

        save(app, file(shift(0, 0, "E"), shift(1, 0, "L"), shift(2, 0, "N")));
        // Rereads the file now holding three days, so the adapter of the widget placed next gets
        // rows from this data.
        factory.onDataSetChanged();
        ListView list = place().findViewById(R.id.mysp_three_day_view_list_view);
        RemoteViewsAdapter adapter = (RemoteViewsAdapter) list.getAdapter();
        assertEquals(ThreeDayViewService.class.getName(), adapter.getRemoteViewsServiceIntent().getComponent().getClassName());
        // Seven rows are expected, although only days 0 to 2 have entries.
        assertEquals(7, adapter.getCount());
        // The list's tag holds the row-tap PendingIntent template, which targets the provider
        // itself with ACTION_OPEN_MAIN_ACTIVITY rather than the activity.
        Intent rowTap = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
        assertEquals(MySPThreeDayView.class.getName(), rowTap.getComponent().getClassName());
        assertEquals(MySPThreeDayView.ACTION_OPEN_MAIN_ACTIVITY, rowTap.getAction());
    }

    @Test
    public void listsSevenDaysFromTodayAndRereadsTheFileOnChange() throws Exception {
        save(app, file(shift(0, 0, "E").put("Comments", "Handover"),
                shift(0, 1, "N").put("StartTime", "22:00").put("FinishTime", "23:30"),
                shift(1, 0, "L")));
        factory.onDataSetChanged();

        assertEquals(7, factory.getCount());
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(row(0), R.id.msp_three_day_view_day));
        assertEquals("E\nN", text(row(0), R.id.msp_three_day_view_shiftType));
        // A row joins the two entries' times with two spaces on each side of "&", unlike the day
        // view's single spaces.
        assertEquals("06:00 - 14:00  &  22:00 - 23:30", text(row(0), R.id.msp_three_day_view_shiftTimes1));
        assertEquals("Handover", text(row(0), R.id.msp_three_day_view_notes_textview));
        // Day 1 has no "Comments" key, so its row is expected to show "No Notes".
        assertEquals("No Notes", text(row(1), R.id.msp_three_day_view_notes_textview));
        // Day 2 has no entry, so its row is expected to leave the day name empty.
        assertEquals("", text(row(2), R.id.msp_three_day_view_day));

        save(app, file(shift(0, 0, "X"), shift(1, 0, "L"), shift(2, 0, "N")));
        // Without this call the factory keeps showing rows from the earlier file; "X" appears only
        // after it.
        factory.onDataSetChanged();
        assertEquals("X", text(row(0), R.id.msp_three_day_view_shiftType));
    }

    @Test
    public void rowTapOpensTheHostActivity() throws Exception {
        save(app, file(shift(0, 0, "E"), shift(1, 0, "L"), shift(2, 0, "N")));
        ListView list = place().findViewById(R.id.mysp_three_day_view_list_view);

        // a row tap sends the list's template filled in with the row's empty intent
        ((PendingIntent) list.getTag()).send(app, 0, new Intent());
        // The template targets the provider, so the host activity is started only after the
        // provider handles the broadcast, which is why the helper idles first.
        MySPDayViewTest.assertStartedHostActivity();
    }
}
