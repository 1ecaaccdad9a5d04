/*
 * Renders a home-screen widget that shows today's shift or shifts. It loads calendar items through
 * HelperMethods, picks the items dated today with index 0 and index 1 into today0 and today1, and
 * fills a RemoteViews layout with the day name, day number, month, shift codes, times, notes and
 * an icon strip drawn into a bitmap. Updates arrive through the standard provider callbacks or
 * through a broadcast carrying an int array of widget IDs under DAY_VIEW_WIDGET_IDS_KEY; both
 * paths go through update, which refreshes each ID in turn. updateData, updateTags and
 * setShiftType all read today0 and today1, so they depend on updateAppWidget having assigned them
 * first. When no data or no index-0 item for today exists, an error layout is shown instead, and a
 * tap on either layout launches an activity resolved by class name at runtime.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MySPDayView extends AppWidgetProvider {

    /**
     * Intent extra key: a broadcast carrying an int[] under this key makes onReceive refresh
     * exactly those widget IDs instead of using the default dispatch.
     */
    public static final String DAY_VIEW_WIDGET_IDS_KEY = "myspdayviewids";
    /**
     * Today's item with index 0, the primary entry; it must be non-null before updateData runs,
     * because updateData reads its colours and comments without a null check.
     */
    public CalendarItemObject today0;
    /**
     * Today's optional item with index 1; when present, its colour backs the month label and its
     * tags, codes and times are appended after today0's.
     */
    public CalendarItemObject today1;
    private List<CalendarItemObject> calendarItems = new ArrayList<CalendarItemObject>();
    String iconString = "";

    /**
     * Loads the calendar items and scans them for today's entries, then either shows the error
     * layout or hands the current device date parts to updateData.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String day = "";
        String dayNumber = "";
        String month = "";

        // A null result and an empty list are both treated as a failed load below.
        calendarItems = new HelperMethods().getCalendarData(context);

        if (calendarItems == null || calendarItems.size() == 0) {
            Log.e("MySPDayView Widget", "Unable to load monthcaldata.json");
            displayDataError(context, appWidgetManager, appWidgetId);
            return;
        } else {
            for (int i = 0; i < calendarItems.size(); i++) {

                CalendarItemObject obj = calendarItems.get(i);

                // The formats use the default locale and time zone, so the day and month names
                // follow the device settings. They are rebuilt on each pass but give the same
                // values throughout one call.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
                SimpleDateFormat dateNumFormat = new SimpleDateFormat("dd");
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
                Date dateObj = new Date();
                // An item matches today only when its date string equals this yyyy-MM-dd text
                // exactly, so a stored date with any other pattern or padding is never matched.
                String formatToday = dateFormat.format(dateObj);

                // day, dayNumber and month describe the current device date, not the item, because
                // all three come from dateObj.
                day = dayFormat.format(dateObj);
                dayNumber = dateNumFormat.format(dateObj);
                month = monthFormat.format(dateObj);

                Log.d("MySPDayView Widget", "formatToday = " + formatToday + "  & obj.date = " + obj.date.toString());

                // If several items share today's date and index, the later one in the list wins,
                // because each match overwrites the field.
                if (formatToday.equals(obj.date) && (obj.index == 0)) {
                    today0 = obj;
                }

                if (formatToday.equals(obj.date) && (obj.index == 1)) {
                    today1 = obj;
                }
            }

            // Only the index-0 entry is required, so a day that has just an index-1 entry ends in
            // the error layout.
            if (today0 == null) {
                Log.e("MySPDayView Widget", "Today object is null");
                displayDataError(context, appWidgetManager, appWidgetId);
                return;
            } else {
                updateData(context, appWidgetManager, appWidgetId, day, dayNumber, month);
            }
        }

    }



    /**
     * Replaces the widget with the error layout. The tap-to-open intent is attached only if the
     * activity class resolves; otherwise the layout is pushed without a click action.
     */
    public void displayDataError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e("MySPDayView", "displayErrorData() called");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_error_view);

        try {
            // The activity is looked up reflectively by its fully qualified name, so a
            // ClassNotFoundException here loses only the click handler, not the update that
            // follows.
            Class<?> c = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

            Intent launchIntent = new Intent(context.getApplicationContext(), c);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

            remoteViews.setOnClickPendingIntent(R.id.widget_error_view, contentIntent);


        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the full day layout from today0, today1 and the date parts passed in, then pushes it
     * to the given widget ID.
     */
    public void updateData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String day, String dayNumber,
                           String month) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mysp_day_view);

        try {
            Class<?> c = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

            Intent launchIntent = new Intent(context.getApplicationContext(), c);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

            remoteViews.setOnClickPendingIntent(R.id.mysp_day_view_widget_layout, contentIntent);

        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        // The icon view starts hidden, and updateTags makes it visible only when there is at least
        // one glyph to draw, so a day with no tags shows no empty image.
        remoteViews.setViewVisibility(R.id.msp_day_view_icons, View.GONE);

        updateTags(remoteViews, context);

        setShiftType(remoteViews);


        remoteViews.setTextViewText(R.id.msp_day_view_day, day);    // Day Name
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so textColour
        // and colour must hold colour strings such as #RRGGBB.
        remoteViews.setTextColor(R.id.msp_day_view_day, Color.parseColor(today0.textColour));
        remoteViews.setInt(R.id.msp_day_view_day, "setBackgroundColor", Color.parseColor(today0.colour));

        remoteViews.setTextViewText(R.id.msp_day_view_dateNumber, dayNumber);   // Day Number
        remoteViews.setTextColor(R.id.msp_day_view_dateNumber, Color.parseColor(today0.textColour));

        remoteViews.setTextViewText(R.id.msp_day_view_today, month);    // Month
        remoteViews.setTextColor(R.id.msp_day_view_today, Color.parseColor(today0.textColour));
        // With two entries the month label takes the second entry's colour, giving a two-tone
        // header; with one entry both labels use today0's colour.
        if (today1 != null)
            remoteViews.setInt(R.id.msp_day_view_today, "setBackgroundColor", Color.parseColor(today1.colour));
        else
            remoteViews.setInt(R.id.msp_day_view_today, "setBackgroundColor", Color.parseColor(today0.colour));

        remoteViews.setTextViewText(R.id.msp_day_view_notes_textview, today0.comments);
        remoteViews.setTextColor(R.id.msp_day_view_notes_textview, Color.parseColor("#ffffff"));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Rasterises the icon string with the bundled icon font into a bitmap, which lets the font's
     * glyphs be shown through setImageViewBitmap.
     */
    public Bitmap buildUpdate(Context c, String text) {
        Resources resources = c.getResources();
        float scale = resources.getDisplayMetrics().density;

        Typeface tf = Typeface.createFromAsset(c.getApplicationContext().getAssets(),
                "internal/FontAwesome.ttf");

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(resources.getColor(R.color.white));
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(35f);

        float textWidth = paint.measureText(text);
        Rect bounds = new Rect();
        int maxheight = 45;

        // The bitmap is as wide as the measured text and a fixed 45 pixels tall; an empty string
        // would give width 0, which Bitmap.createBitmap rejects, so the caller passes only
        // non-empty text.
        Bitmap myBitmap = Bitmap.createBitmap((int) (textWidth), maxheight, Bitmap.Config.ARGB_8888);
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Worked example: with a bitmap width of 100, bounds width 90 and bounds height 25, x =
        // (100 - 90) / 6 = 1 and y = (45 + 25) / 5 = 14, so at density 2.0 the text is drawn at
        // (2, 28).
        int x = (myBitmap.getWidth() - bounds.width()) / 6;
        int y = (myBitmap.getHeight() + bounds.height()) / 5;

        Canvas canvas = new Canvas(myBitmap);
        canvas.drawText(text, x * scale, y * scale, paint);

        return myBitmap;
    }

    /**
     * Turns an item's tags into a run of space-prefixed icon-font characters. Each known tag,
     * matched case-insensitively, appends one fixed glyph, unknown tags add nothing, and a
     * repeated tag appends its glyph again.
     */
    private String getTagsString(CalendarItemObject obj) {
        StringBuilder sb = new StringBuilder();
        String tag;

        for (int idx = 0; idx < obj.tags.size(); idx++) {
            tag = obj.tags.get(idx).toLowerCase();

            // Holiday
            if (tag.equals("holiday") || tag.equals("halfdayhol"))
                sb.append(" " + "\uf072");

            // Overtime
            if (tag.equals("overtime"))
                sb.append(" " + "\uf017");

            // Swap
            if (tag.equals("swap"))
                sb.append(" " + "\uf0ec");

            // Training
            if (tag.equals("training"))
                sb.append(" " + "\uf0db");

            // Pay Day
            if (tag.equals("payday"))
                sb.append(" " + "\uf288");

            // Oncall
            if (tag.equals("oncall"))
                sb.append(" " + "\uf095");
        }

        // Custom tags are integer code points; each is narrowed to one 16-bit char, so only values
        // up to 0xFFFF come through unchanged.
        for (int c = 0; c < obj.customTags.size(); c++) {
            sb.append(" " + Character.toString((char) obj.customTags.get(c).intValue()));
        }

        return sb.toString();
    }

    /**
     * Concatenates the glyphs of today0 and then today1, adds one more glyph when today0 is a
     * public holiday, and draws the result into the icon view only if anything was collected.
     */
    public void updateTags(RemoteViews views, Context context) {
        String iconString = "";

        // Get the tags for Today
        if (today0 != null)
            iconString = getTagsString(today0);
        if (today1 != null)
            iconString += getTagsString(today1);

        if (today0 != null && today0.isPublicHoliday) {
            iconString = iconString + " " + "\uf0fd";
        }

        if (iconString.length() > 0) {
            views.setViewVisibility(R.id.msp_day_view_icons, View.VISIBLE);
            views.setImageViewBitmap(R.id.msp_day_view_icons, buildUpdate(context, iconString));
        }
    }

    /**
     * Fills the shift-code and shift-times labels from both of today's entries: codes are stacked
     * on separate lines, times are joined with " & ", and any overtime is appended on its own line
     * after "+O/T: ".
     */
    public void setShiftType(RemoteViews views) {
        String shiftTypeString = "";
        String overtimeshiftTimesString = "";
        String shiftTimesString = "";

        if (today0 != null) {
            // A Holiday entry shows its shiftType word instead of a code and contributes no times
            // or overtime.
            if (!today0.shiftType.equals("Holiday")) {
                if (today0.code != null)
                    shiftTypeString = today0.code;

                shiftTimesString = today0.getTimeDescription();

                if (today0.hasOvertime1 || today0.hasOvertime2)
                    overtimeshiftTimesString = today0.getOvertimeDescription();
            } else {
                shiftTypeString = today0.shiftType;
            }
        }
        if (today1 != null) {
            if (!today1.shiftType.equals("Holiday")) {
                if (today1.code != null) {
                    // Example: codes A and B give A, a line break, then B; if today0 is absent,
                    // the text starts with the line break.
                    shiftTypeString = shiftTypeString + "\n" + today1.code;
                }

                if (today1.getTimeDescription() != null)
                    shiftTimesString = (shiftTimesString.isEmpty() ? "" : shiftTimesString + " & ") + today1.getTimeDescription();
            } else {
                shiftTypeString = shiftTypeString + "\n" + today1.shiftType;
            }

            // Unlike its times, today1's overtime is added even when it is a Holiday entry.
            if (today1.hasOvertime1 || today1.hasOvertime2) {
                if (overtimeshiftTimesString != "")
                    overtimeshiftTimesString += " & ";
                overtimeshiftTimesString = overtimeshiftTimesString + today1.getOvertimeDescription();
            }
        }

        // Example: times T0 with overtime "X & Y" become T0, a line break, then "+O/T: X & Y".
        if (overtimeshiftTimesString.length() > 0)
            shiftTimesString = shiftTimesString + "\n+O/T: " + overtimeshiftTimesString;

        views.setTextViewText(R.id.msp_day_view_shiftType, shiftTypeString);
        views.setTextViewText(R.id.msp_day_view_shiftTimes1, shiftTimesString);
    }


    /**
     * Shared entry point for onUpdate, onEnabled and the ID-carrying broadcast. It reads the
     * array's length directly, so it needs a non-null array, and each ID is rebuilt with a fresh
     * data load.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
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
        Log.d("MySPDayView", "On Enabled Called");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,
                MySPDayView.class));

        update(context, AppWidgetManager.getInstance(context), ids);
    }

    @Override
    public void onDisabled(Context context) {


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Data: " + intent.getDataString());
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Context: " + context.getPackageName());
        if (intent.hasExtra(DAY_VIEW_WIDGET_IDS_KEY)) {
            Log.d("MySPDayView", "Has IDs");
            int[] ids = intent.getExtras().getIntArray(DAY_VIEW_WIDGET_IDS_KEY);
            update(context, AppWidgetManager.getInstance(context), ids);
        } else {
            super.onReceive(context, intent);
        }
    }
}
