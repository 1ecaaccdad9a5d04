/*
 * Runs under JUnit but asserts nothing; it is a manual harness that prints what the widgets show
 * and saves pictures of them. It places one widget for each manifest receiver that has app-widget
 * metadata, using the provider's initial layout, and prints the views. It then copies the JSON
 * named by the monthcaldata system property into the files folder and sends an update to the two
 * providers. Next it prints the redrawn views and the service's rows, simulates taps, and writes
 * PNGs to target/widgets. Native graphics mode lets the views draw into real bitmaps.
 */
package uk.co.obvolia.myShiftPlanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: does the launcher's and the host app's part for the widgets that the
 * manifest registers, under Robolectric. Run it with
 * mvn -B test -Dtest=WidgetHost -Dmonthcaldata=/path/to/file.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * The path is relative to the working directory in which the test runs.
     */
    private final File out = new File("target/widgets");

    @Test
    public void run() throws Exception {
        out.mkdirs();

        // 1. Place one widget of each registered provider, before the app has written its data.
        Map<String, Integer> placed = new LinkedHashMap<>();
        PackageManager pm = app.getPackageManager();
        // Receivers count as providers only when their META_DATA_APPWIDGET_PROVIDER metadata
        // points to a non-zero resource; the others are skipped.
        for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            int info = receiver.metaData == null ? 0 : receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            if (info == 0)
                continue;
            // asSubclass throws ClassCastException if a receiver with widget metadata is not an
            // AppWidgetProvider.
            Class<? extends AppWidgetProvider> provider = Class.forName(receiver.name).asSubclass(AppWidgetProvider.class);
            // Keyed by simple class name; the later lookups of "MySPDayView" and
            // "MySPThreeDayView" depend on these names.
            placed.put(provider.getSimpleName(), shadowOf(manager).createWidget(provider, initialLayout(info)));
        }
        for (Map.Entry<String, Integer> widget : placed.entrySet())
            print(widget.getKey(), shadowOf(manager).getViewFor(widget.getValue()));

        // 2. The host app writes its data file and asks each widget to refresh.
        Files.copy(Paths.get(System.getProperty("monthcaldata")), new File(app.getFilesDir(), "monthcaldata.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // placed.get returns an Integer that is unboxed into refresh's int, so a provider missing
        // from the manifest fails here with a NullPointerException.
        refresh(MySPDayView.class, MySPDayView.DAY_VIEW_WIDGET_IDS_KEY, placed.get("MySPDayView"));
        refresh(MySPThreeDayView.class, MySPThreeDayView.THREE_DAY_VIEW_WIDGET_IDS_KEY, placed.get("MySPThreeDayView"));

        // 3. What each widget shows now, the list's rows, the taps, and a picture of each.
        View day = shadowOf(manager).getViewFor(placed.get("MySPDayView"));
        print("MySPDayView", day);
        View threeDay = shadowOf(manager).getViewFor(placed.get("MySPThreeDayView"));
        print("MySPThreeDayView", threeDay);

        // Bound as a launcher binds it, through the service's binder.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.setupService(ThreeDayViewService.class).onBind(new Intent(app, ThreeDayViewService.class)));
        // Unlike the @Before method in MySPThreeDayViewTest, this bind Intent carries no data URI.
        System.out.println("[MySPThreeDayView] " + factory.getCount() + " rows from ThreeDayViewService");
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is applied to a fresh parent and kept, so it can be both printed and drawn,
            // and also handed to RowAdapter.
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            print("row " + i, row);
            rows.add(row);
        }

        ListView list = threeDay.findViewById(R.id.mysp_three_day_view_list_view);
        // Puts the service's rows into the list as real child views, so the list can be drawn and
        // clicked.
        if (list != null)
            list.setAdapter(new RowAdapter(rows));

        // the tap is set on the root of both the day layout and the error layout
        day.performClick();
        printTap("MySPDayView");
        if (list != null && !rows.isEmpty()) {
            // save measures and lays out the widget first, which gives the list its children, so
            // getChildAt(0) on the next line returns the first row.
            save(threeDay, 360, 720, "MySPThreeDayView");
            // printTap reports whatever activity this click started, or "nothing" if it started
            // none.
            list.performItemClick(list.getChildAt(0), 0, 0);
            printTap("row 0");
        }
        save(day, 360, 360, "MySPDayView");
        for (int i = 0; i < rows.size(); i++)
            save(rows.get(i), 360, 0, "row" + i);
    }

    private int initialLayout(int providerInfo) throws Exception {
        XmlResourceParser parser = app.getResources().getXml(providerInfo);
        while (parser.next() != XmlResourceParser.START_TAG) { }
        // Reads initialLayout from the Android namespace on the first start tag, the root of the
        // provider info XML; it returns 0 when the attribute is absent.
        return parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
    }

    private void refresh(Class<?> provider, String key, int id) {
        // Unlike the test broadcasts, this one sets ACTION_APPWIDGET_UPDATE but puts the ID under
        // the provider's own key, not EXTRA_APPWIDGET_IDS.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(app, provider));
        intent.putExtra(key, new int[]{id});
        app.sendBroadcast(intent);
        // Runs the delivered onReceive now, so the views read afterwards show the new data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String name, View view) {
        // The error layout is printed as a single line, and its children are not walked.
        if (view.getId() == R.id.widget_error_view) {
            System.out.println("[" + name + "] error view");
            return;
        }
        // Only TextViews that have an id are printed, named by their resource entry; newlines are
        // escaped so each value stays on one output line.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            String text = ((TextView) view).getText().toString().replace("\n", "\\n");
            System.out.println("[" + name + "] " + app.getResources().getResourceEntryName(view.getId()) + ": " + text);
        }
        // Recurses into child views but not into a ListView, because its rows come from the
        // factory and are printed separately.
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(name, ((ViewGroup) view).getChildAt(i));
    }

    private void printTap(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("[" + name + "] tap -> nothing");
            return;
        }
        // Builds and sets up the started activity under Robolectric, so the output shows that the
        // tap resolves to a loadable Activity class; Class.forName fails if that class is not on
        // the class path.
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, started).setup().get();
        System.out.println("[" + name + "] tap -> " + activity.getClass().getName());
    }

    private void save(View view, int width, int height, String name) throws Exception {
        // The width is always exact; the height is exact unless it is 0, in which case it is left
        // unspecified.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                height == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap.createBitmap throws IllegalArgumentException if the measured width or height is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Stands for the launcher's list adapter, which shows the service's rows in the list. */
    private static class RowAdapter extends BaseAdapter {
        private final List<View> rows;

        RowAdapter(List<View> rows) {
            this.rows = rows;
        }

        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Returns the stored view for the position and ignores convertView, so each row is always
         * the same view instance.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
    }
}
