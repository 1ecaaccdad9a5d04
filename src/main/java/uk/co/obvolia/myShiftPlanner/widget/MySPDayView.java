/*
 * A home-screen widget provider that shows today's shift or shifts, the date and notes. An update
 * broadcast, or the custom auto-update action, leads to updateAppWidget for every placed instance.
 * updateAppWidget loads the items, stores today's index 0 and 1 entries in today0/today1, then
 * calls updateData. updateData builds the RemoteViews from those two fields through updateTags,
 * setShiftType and colour settings. The periodic refresh is scheduled through WidgetNotification
 * on enable and on platform updates, and cleared when the widget is disabled or the last instance
 * is deleted. When data can't be loaded, a separate error layout is shown.
 */
package uk.co.obvolia.myShiftPlanner.widget;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import uk.co.obvolia.myShiftPlanner.CalendarItemObject;
import uk.co.obvolia.myShiftPlanner.ConfigObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MySPDayView extends AppWidgetProvider {
    /**
     * The action that the scheduled refresh delivers; onReceive compares against it to choose the
     * redraw-only path.
     */
    public static final String ACTION_AUTO_UPDATE = "uk.co.obvolia.myShiftPlanner.MySPDayView.AUTO_UPDATE";
    private HelperMethods helper = null;
    /**
     * Today's first (index 0) and second (index 1) shift. updateAppWidget assigns them, and
     * updateData, updateTags and setShiftType read them, so they must run after it.
     */
    public CalendarItemObject today0 = null;
    public CalendarItemObject today1 = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Data: " + intent.getDataString());
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Context: " + context.getPackageName());

        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled.
        super.onReceive(context, intent);

        // The auto-update action only redraws. The platform update action also schedules the
        // refresh again, with the debug flag taken from the config.
        if (intent.getAction() != null && intent.getAction().equals(ACTION_AUTO_UPDATE)) {
            helper = new HelperMethods();
            onUpdate(context);
        }
        else if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            helper = new HelperMethods();
            ConfigObject config = getConfig(context);
            WidgetNotification.scheduleWidgetUpdate(context, this.getClass(), ACTION_AUTO_UPDATE, config != null && config.debugMode);
            onUpdate(context);
        }
    }

    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects every placed instance of this provider so all of them are redrawn. The fresh
        // helper discards any cached config, so settings are read from the file again.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
        helper = new HelperMethods();
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        helper = new HelperMethods();
        ConfigObject config = getConfig(context);
        WidgetNotification.scheduleWidgetUpdate(context, this.getClass(), ACTION_AUTO_UPDATE, config != null && config.debugMode);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // The refresh stays while other instances remain.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, this.getClass())).length == 0)
            WidgetNotification.clearWidgetUpdate(context, this.getClass(), ACTION_AUTO_UPDATE);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        WidgetNotification.clearWidgetUpdate(context, this.getClass(), ACTION_AUTO_UPDATE);
    }

    ConfigObject getConfig(Context context) {
        // Created on demand so config lookups work even when no broadcast path has set the helper.
        if (helper == null)
            helper = new HelperMethods();
        return helper.getConfig(context);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (helper == null)
            helper = new HelperMethods();

        // null and an empty list both mean the file or its config couldn't be used; both show the
        // error layout.
        List<CalendarItemObject> calendarData = helper.getCalendarData(context);

        if (calendarData == null || calendarData.isEmpty()) {
            Log.e("MySPDayView Widget", "Unable to load monthcaldata.json");
            displayDataError(context, appWidgetManager, appWidgetId);
            return;
        }

        String day = "";
        String dayNumber = "";
        String month = "";

        // day, dayNumber and month come from the current time, not from the item, and are only set
        // when at least one item exists. "EEEE" with the UK locale gives an English weekday name.
        // A later item with the same date and index overwrites an earlier match.
        for(int i=0; i<calendarData.size(); i++) {
            CalendarItemObject obj = calendarData.get(i);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.UK);
            SimpleDateFormat dateNumFormat = new SimpleDateFormat("dd", Locale.US);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
            Date date = new Date();
            String formatToday = dateFormat.format(date);
            day = dayFormat.format(date);
            dayNumber = dateNumFormat.format(date);
            month = monthFormat.format(date);

            Log.d("MySPDayView Widget", "formatToday = " + formatToday + "  & obj.date = " + obj.date);

            if (formatToday.equals(obj.date) && obj.index == 0)
                today0 = obj;
            if (formatToday.equals(obj.date) && obj.index == 1)
                today1 = obj;
        }

        // Only the first shift is required; a day that has just an index 1 item shows the error
        // layout.
        if (today0 == null) {
            Log.e("MySPDayView Widget", "Today object is null");
            displayDataError(context, appWidgetManager, appWidgetId);
            return;
        }

        ConfigObject config = getConfig(context);
        updateData(context, appWidgetManager, appWidgetId, day, dayNumber, month, config != null && config.debugMode);
    }

    public void displayDataError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e("MySPDayView", "displayErrorData() called");

        // Tapping the error view opens the app's activity when its class can be resolved by name;
        // otherwise the view is shown without a tap action.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_error_view);

        PendingIntent pendingIntent = null;
        try {
            Class<?> c = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");
            Intent myIntent = new Intent(context.getApplicationContext(), c);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_IMMUTABLE; recent Android versions require a mutability
            // flag on every PendingIntent.
            pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

            widgetView.setOnClickPendingIntent(R.id.widget_error_view, pendingIntent);

        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    public void updateData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String day, String dayNumber, String month, boolean showDebugInfo) {
        // Construct the RemoteViews object
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.mysp_day_view);

    //Set activity intent
        PendingIntent pendingIntent = null;
        try {
            Class<?> c = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");
            Intent myIntent = new Intent(context.getApplicationContext(), c);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

            widgetView.setOnClickPendingIntent(R.id.mysp_day_view_widget_layout, pendingIntent);

        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        //Hide icons until tags are known
        widgetView.setViewVisibility(R.id.msp_day_view_icons, View.GONE);
        // Runs before the colours are set, and both calls read today0 and today1. updateTags makes
        // the icons visible only when there is something to draw.
        updateTags(widgetView, context);
        setShiftType(widgetView);

        String textColour = today0.textColour;
        if (textColour.equals("#000000") && (today0.colour.equals("#010101") || today0.colour.equals("#000000"))) {
            textColour = "#FFFFFF";
        }

        //Set day
        widgetView.setTextViewText(R.id.msp_day_view_day, day);
        // Color.parseColor throws IllegalArgumentException for an empty or malformed string, so
        // TextColour and Colour must hold valid colour values.
        widgetView.setTextColor(R.id.msp_day_view_day, Color.parseColor(textColour));
        widgetView.setInt(R.id.msp_day_view_day,"setBackgroundColor", Color.parseColor(today0.colour));

        //Set day number
        widgetView.setTextViewText(R.id.msp_day_view_dateNumber, dayNumber);
        widgetView.setTextColor(R.id.msp_day_view_dateNumber, Color.parseColor(textColour));

        //Set month
        widgetView.setTextViewText(R.id.msp_day_view_today, month);
        widgetView.setTextColor(R.id.msp_day_view_today, Color.parseColor(textColour));

        // With a second shift, the month strip takes that shift's colour, so the widget shows two
        // colours.
        if (today1 != null)
            widgetView.setInt(R.id.msp_day_view_today,"setBackgroundColor", Color.parseColor(today1.colour));
        else
            widgetView.setInt(R.id.msp_day_view_today,"setBackgroundColor", Color.parseColor(today0.colour));

        String currentTime = HelperMethods.getNowAsString();

        String notesText = today0.comments;
        // In debug mode the refresh time is added under the notes, which shows when the widget
        // last redrew.
        if (showDebugInfo) {
            notesText = notesText.concat("\n").concat(currentTime);
        }

        widgetView.setTextViewText(R.id.msp_day_view_notes_textview, notesText);
        widgetView.setTextColor(R.id.msp_day_view_notes_textview, Color.parseColor("#ffffff"));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    /**
     * Treats the value as typographic points (1/72 inch) using the screen's xdpi. For example, 7
     * pt at 320 xdpi gives 7 × 320 / 72 ≈ 31.1 px.
     */
    public float adjustedPXTextSize(Context context, float textsize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        textsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, textsize, dm);
        return textsize;
    }

    /**
     * Draws the tag glyphs in white, using an icon font from the assets, onto a bitmap 6 px wider
     * than the measured text and 62 px high. For example, with width 106, text bounds 100 × 30 and
     * density 2: x = 6/6 = 1 and y = 92/5 = 18 (integer division), so the text is drawn at (2,
     * 32).
     */
    public Bitmap buildTagsBitmap(Context context, String tags) {
        Resources resources = context.getResources();

        float scale = resources.getDisplayMetrics().density;

        Typeface tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Font Awesome 6 Free.ttf");
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(resources.getColor(R.color.white));
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(adjustedPXTextSize(context,7));

        float textWidth = textPaint.measureText(tags);
        textWidth = textWidth+6;

        Rect bounds = new Rect();

        Bitmap bitmap = Bitmap.createBitmap((int) textWidth, 62, Bitmap.Config.ARGB_8888);
        textPaint.getTextBounds(tags, 0, tags.length(), bounds);

        int x = (bitmap.getWidth() - bounds.width())/6;
        int y = (bitmap.getHeight() + bounds.height())/5;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(tags, x * scale, (y-2) * scale, textPaint);

        return bitmap;
    }

    /**
     * Known tags are matched case-insensitively and each adds a space plus one glyph; unknown tags
     * are skipped. Custom tags are cast from int to char, which keeps only the low 16 bits of each
     * value.
     */
    private String getTagsString(CalendarItemObject obj) {
        StringBuilder tags = new StringBuilder();
        for (int ti = 0; ti < obj.tags.size(); ti++) {
            final String item = obj.tags.get(ti).toLowerCase();

            if (item.equals("holiday") || item.equals("halfdayhol"))
                tags.append(" \uF072"); //holiday

            if (item.equals("overtime"))
                tags.append(" \uF017"); //overtime

            if (item.equals("swap"))
                tags.append(" \uF0EC"); //swapped

            if (item.equals("training"))
                tags.append(" \uF0DB"); //training

            if (item.equals("payday"))
                tags.append(" p"); //payday

            if (item.equals("oncall"))
                tags.append(" \uF095"); //on call
        }
        for (int ti = 0; ti < obj.customTags.size(); ti++) {
            final String item = Character.toString((char) obj.customTags.get(ti).intValue());

            tags.append(" ");
            tags.append(item);
        }

        return tags.toString();
    }

    /**
     * Combines today0's tags, then today1's, then today0's public-holiday mark. With nothing to
     * show it returns early and the icons stay hidden.
     */
    public void updateTags(RemoteViews widget, Context context) {
        String tags = "";
        if (today0 != null)
            tags = getTagsString(today0);

        if (today1 != null) {
            tags += getTagsString(today1);
        }

        if (today0 != null && today0.isPublicHoliday) {
            tags += " \uF0FD"; //public holiday
        }

        if (tags.isEmpty())
            return;

        widget.setViewVisibility(R.id.msp_day_view_icons, View.VISIBLE);

        widget.setImageViewBitmap(R.id.msp_day_view_icons, buildTagsBitmap(context, tags));
    }

    /**
     * A shift whose type is exactly "Holiday" shows its type in place of a code and adds no times.
     * For example, codes "E" and "N" with times "06:00-14:00" and "22:00-06:00" give "E\nN" and
     * "06:00-14:00 & 22:00-06:00".
     */
    public void setShiftType(RemoteViews widget) {
        String code = "";
        String shiftTimes = "";
        String overtime = "";
        if (today0 != null) {
            if (!today0.shiftType.equals("Holiday")) {
                if (today0.code != null)
                    code = today0.code;
                shiftTimes = today0.getTimeDescription();
                if (today0.hasOvertime1 || today0.hasOvertime2)
                    overtime = today0.getOvertimeDescription();
            } else {
                code = today0.shiftType;
            }
        }

        if (today1 != null) {
            if (!today1.shiftType.equals("Holiday")) {
                if (today1.code != null)
                    code = code + "\n" + today1.code;
                if (today1.getTimeDescription() != null)
                    shiftTimes = (shiftTimes.isEmpty() ? "" : shiftTimes + " & ") + today1.getTimeDescription();
            } else {
                code = code + "\n" + today1.shiftType;
            }
            // Unlike today0, today1's overtime is added even when its shift type is "Holiday".
            if (today1.hasOvertime1 || today1.hasOvertime2)
                overtime = (Objects.equals(overtime, "") ? overtime : overtime + " & ") + today1.getOvertimeDescription();
        }

        // Overtime goes on its own line, e.g. "06:00-14:00\n+O/T: 14:00-16:00".
        if (!overtime.isEmpty())
            shiftTimes += "\n+O/T: " + overtime;

        widget.setTextViewText(R.id.msp_day_view_shiftType, code);
        widget.setTextViewText(R.id.msp_day_view_shiftTimes1, shiftTimes);
    }
}
