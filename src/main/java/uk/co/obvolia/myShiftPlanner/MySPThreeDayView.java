/*
 * Drives a list widget that shows three days of shifts. updateAppWidget loads the three-day data
 * only to choose between the error layout and the list layout; the rows themselves come from the
 * factory that ThreeDayViewService creates. Tapping a row sends a broadcast with
 * ACTION_OPEN_MAIN_ACTIVITY back to this provider, and onReceive answers it by starting the
 * activity class loaded by name. Refreshes arrive through onUpdate, onEnabled or a broadcast
 * carrying ids under THREE_DAY_VIEW_WIDGET_IDS_KEY, and all of them are routed through update.
 */
package uk.co.obvolia.myShiftPlanner;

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

/**
 * Implementation of App Widget functionality.
 */
public class MySPThreeDayView extends AppWidgetProvider {
    /**
     * Extra name for an int array of widget ids that onReceive refreshes directly.
     */
    public static final String THREE_DAY_VIEW_WIDGET_IDS_KEY ="myspthreedayviewids";
    /**
     * Action set on the row-click template; onReceive matches it to open the activity.
     */
    public static final String ACTION_OPEN_MAIN_ACTIVITY = "uk.co.obvolia.myShiftPlanner.actionOpenMainActivity";
    private List<CalendarItemObject> threeDaysOfCalendarItems = new ArrayList<>();


    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("MySPThreeDayView", ">> updateAppWidget");

        // Loaded here only to test for emptiness; the list factory loads its own copy.
        threeDaysOfCalendarItems = new HelperMethods().getThreeDayCalendarData(context);

        // An empty result is treated as a load failure and shown with the error layout.
        if(threeDaysOfCalendarItems.size() == 0) {
            // file load error
            Log.d("MySPThreeDayView", "Unable to load monthcaldata.json");
            displayDataError(context, appWidgetManager, appWidgetId);
        } else {
            Log.d("MySPThreeDayView", ">> updateAppWidget Build View");
            // Construct the RemoteViews object
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mysp_three_day_view);

            // Set up the collection: item clicks are broadcast back to this provider,
            // and ThreeDayViewService provides the views for the list.
            Intent intent = new Intent(context,  MySPThreeDayView.class);
            intent.setAction(ACTION_OPEN_MAIN_ACTIVITY);
            // The template is a broadcast to this provider. Each row's fill-in intent merges into
            // it, so every row tap arrives at onReceive with this action.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setPendingIntentTemplate(R.id.mysp_three_day_view_list_view,  pendingIntent);
            // Binds the list to ThreeDayViewService, whose factory builds each row.
            remoteViews.setRemoteAdapter(R.id.mysp_three_day_view_list_view,
                    new Intent(context, ThreeDayViewService.class));


            // Instruct the widget manager to update the widget
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.mysp_three_day_view_list_view);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            Log.d("MySPThreeDayView", "<< updateAppWidget");
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Refreshes every given id, then passes the same ids to the base onUpdate.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("MySPThreeDayView", "update called");
        for (int appWidgetId : appWidgetIds) {
            Log.d("MySPThreeDayView", "update LOOP");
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
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Collects every id registered for this provider so all instances refresh when the first
        // one is enabled.
        int[] allWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, MySPThreeDayView.class));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        update(context, appWidgetManager, allWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    
      Log.w("MySPThreeDayView", "OnReceive(" + intent.getAction() + "): Data: " + intent.getDataString());
      Log.w("MySPThreeDayView", "OnReceive(" + intent.getAction() + "): Context: " + context.getPackageName());
    
      // The ids extra is checked before the action, so an intent carrying both is treated as a
      // refresh.
      if(intent.hasExtra(THREE_DAY_VIEW_WIDGET_IDS_KEY)) {
        Log.d("MySPThreeDayView", "Has IDs");
        int[] appWidgetIds = intent.getExtras().getIntArray(THREE_DAY_VIEW_WIDGET_IDS_KEY);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        update(context, appWidgetManager, appWidgetIds);
      } else if (ACTION_OPEN_MAIN_ACTIVITY.equals(intent.getAction())) {
    
        try {
          Class cls = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");
          Intent launchIntent = new Intent(context.getApplicationContext(), cls);
          // Required because the receiver's context is not an activity.
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(launchIntent);
        } catch (ClassNotFoundException e) {
          // If the class cannot be loaded, the tap does nothing beyond this stack trace.
          e.printStackTrace();
        }
    
      } else {
        // now call super
        super.onReceive(context, intent);
      }
    }

    /**
     * Shows the error layout, with a tap that opens the activity whenever its class can be loaded
     * by name; without the class, the layout is pushed with no tap action.
     */
    public void displayDataError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e("MySPThreeDayView", "displayErrorData() called");
    
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_view);
    
        try {
    
          Class cls = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");
    
          Intent launchIntent = new Intent(context.getApplicationContext(), cls);
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
    
          views.setOnClickPendingIntent(R.id.widget_error_view, pi);
        } catch (ClassNotFoundException e) {
          Log.e("MySPThreeDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
          e.printStackTrace();
        }
    
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
      }

}
