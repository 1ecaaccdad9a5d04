/*
 * Provides a scrolling widget that lists three days of calendar items. On each refresh it checks
 * that data exists, then binds the list view to ThreeDayViewService, whose factory builds one row
 * per item. It also sets a broadcast template so a tap on any row comes back to this provider as
 * ACTION_OPEN_MAIN_ACTIVITY. onReceive handles three cases in order: an explicit array of widget
 * IDs to refresh, that tap action, which starts an activity looked up by class name, and
 * everything else through the standard provider dispatch.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class MySPThreeDayView extends AppWidgetProvider {

    /**
     * Extra key under which a broadcast can pass an int[] of widget IDs to refresh directly.
     */
    public static final String THREE_DAY_VIEW_WIDGET_IDS_KEY = "myspthreedayviewids";

    /**
     * Action set on the row-click template; onReceive recognises it and starts the app's activity.
     */
    public static final String ACTION_OPEN_MAIN_ACTIVITY = "uk.co.obvolia.myshiftplanner.widgets.actionOpenMainActivity";
    /**
     * Used here only to test for emptiness; the rows themselves are loaded separately by the
     * adapter.
     */
    private List<CalendarItemObject> threeDaysOfCalendarItems = new ArrayList<CalendarItemObject>();

    @Override
    public void onDeleted(Context context, int[] appWidgetId) {
        super.onDeleted(context, appWidgetId);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("MySPThreeDayView", ">> updateAppWidget");

        // This load only decides between the list and the error layout; the adapter reloads the
        // same data to build the rows.
        threeDaysOfCalendarItems = new HelperMethods().getThreeDayCalendarData(context);

        // size is read directly, so this path expects a non-null list.
        if (threeDaysOfCalendarItems.size() == 0) {
            Log.d("MySPThreeDayView", "Unable to load monthcaldata.json");
            displayDataError(context, appWidgetManager, appWidgetId);
        } else {
            Log.d("MySPThreeDayView", ">> updateAppWidget Build View");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.mysp_three_day_view);

            Intent mainIntent = new Intent(context, MySPThreeDayView.class);
            mainIntent.setAction(ACTION_OPEN_MAIN_ACTIVITY);

            // One template covers every row: the adapter's per-row fill-in intents merge into it,
            // so a tap on any row sends this broadcast.
            PendingIntent mainPendingIntent = PendingIntent.getBroadcast(context, 0, mainIntent, 0);
            remoteViews.setPendingIntentTemplate(R.id.mysp_three_day_view_list_view, mainPendingIntent);

            Intent cmdIntent = new Intent(context, ThreeDayViewService.class);
            // The remote adapter intent targets ThreeDayViewService, which creates a
            // MySPThreeDayViewAdapter to build the rows.
            remoteViews.setRemoteAdapter(R.id.mysp_three_day_view_list_view, cmdIntent);

            // Marking the list data as changed makes the host call the factory's onDataSetChanged,
            // so rows are rebuilt from a fresh load instead of a cached one.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.mysp_three_day_view_list_view);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            Log.d("MySPThreeDayView", "<< updateAppWidget");
        }
    }

    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("MySPThreeDayView", "update called");

        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            Log.d("MySPThreeDayView", "update LOOP");
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onEnabled(Context context) {
        Log.d("MySPThreeDayView", "On Enabled Called");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,
                MySPThreeDayView.class));

        update(context, AppWidgetManager.getInstance(context), ids);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("MySPThreeDayView", "OnReceive(" + intent.getAction() + "): Data: " + intent.getDataString());
        Log.w("MySPThreeDayView", "OnReceive(" + intent.getAction() + "): Context: " + context.getPackageName());
        if (intent.hasExtra(THREE_DAY_VIEW_WIDGET_IDS_KEY)) {
            Log.d("MySPThreeDayView", "Has IDs");
            int[] ids = intent.getExtras().getIntArray(THREE_DAY_VIEW_WIDGET_IDS_KEY);
            update(context, AppWidgetManager.getInstance(context), ids);
        } else if (ACTION_OPEN_MAIN_ACTIVITY.equals(intent.getAction())) {
            try {
                Class<?> cls = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

                Intent mainIntent = new Intent(context.getApplicationContext(), cls);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task of its
                // own to start an activity in.
                context.startActivity(mainIntent);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Shown when no three-day data loaded; a tap opens the activity only if its class resolves.
     */
    public void displayDataError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e("MySPThreeDayView", "displayErrorData() called");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_error_view);

        try {
            Class<?> c = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

            Intent launchIntent = new Intent(context.getApplicationContext(), c);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

            remoteViews.setOnClickPendingIntent(R.id.widget_error_view, contentIntent);


        } catch (ClassNotFoundException e) {
            Log.e("MySPThreeDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

}
