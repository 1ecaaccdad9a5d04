package uk.co.obvolia.myShiftPlanner.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the widget's own refresh: a repeating alarm that broadcasts the given action to the
 * given provider class.
 */
public class WidgetNotification {

    /**
     * Replaces any earlier alarm for the same provider and action. The refresh runs daily from the
     * next midnight, so the day view moves to the new day; in debug mode it runs every minute.
     */
    public static void scheduleWidgetUpdate(Context context, Class<?> cls, String action, boolean debugMode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar firstRun = Calendar.getInstance();
        long interval;
        if (debugMode) {
            interval = 60 * 1000;
            firstRun.add(Calendar.MILLISECOND, (int) interval);
        } else {
            interval = AlarmManager.INTERVAL_DAY;
            firstRun.set(Calendar.HOUR_OF_DAY, 0);
            firstRun.set(Calendar.MINUTE, 0);
            firstRun.set(Calendar.SECOND, 0);
            firstRun.set(Calendar.MILLISECOND, 0);
            firstRun.add(Calendar.DATE, 1);
        }

        alarmManager.setRepeating(AlarmManager.RTC, firstRun.getTimeInMillis(), interval, getUpdateIntent(context, cls, action));
    }

    public static void clearWidgetUpdate(Context context, Class<?> cls, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getUpdateIntent(context, cls, action));
    }

    private static PendingIntent getUpdateIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
