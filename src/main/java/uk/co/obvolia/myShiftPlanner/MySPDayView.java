/*
 * Drives a home-screen widget that shows today's shift from the calendar data returned by
 * HelperMethods. For each widget id, updateAppWidget reloads the whole item list and picks today's
 * first and second entries into today0 and today1. It then either pushes an error layout or hands
 * off to updateData. updateData fills the day layout by calling updateTags, which renders tag
 * glyphs into a bitmap through buildUpdate, and setShiftType; both read the today0 and today1
 * fields set just before. Refreshes arrive through onUpdate, onEnabled or a broadcast carrying
 * widget ids under DAY_VIEW_WIDGET_IDS_KEY, and every path goes through update.
 */
package uk.co.obvolia.myShiftPlanner;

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
     * Extra name for an int array of widget ids; onReceive refreshes exactly those ids when an
     * intent carries it.
     */
    public static final String DAY_VIEW_WIDGET_IDS_KEY ="myspdayviewids";

    private List<CalendarItemObject> calendarItems = new ArrayList<>();
    /**
     * Today's entry with index 0. updateData, updateTags and setShiftType read it without taking
     * it as a parameter, so it must be assigned before they run.
     */
    public CalendarItemObject today0;
    /**
     * Today's entry with index 1, if any; every reader treats null as a day with a single entry.
     */
    public CalendarItemObject today1;

    String iconString = "";


    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Reloaded for every widget id, so each widget reflects the data as read at its own
        // update.
        calendarItems = new HelperMethods().getCalendarData(context);

        // A null or an empty list both mean nothing could be read, and the widget gets the error
        // layout instead.
        if(calendarItems == null || calendarItems.size() == 0) {
            // file load error
            Log.e("MySPDayView Widget", "Unable to load monthcaldata.json");
            displayDataError(context, appWidgetManager, appWidgetId);
        } else {

            String dayName = "";
            String dateNumber = "";
            String todayStr = "";

            // Every item is checked, so if several items share today's date and index, the last
            // one wins.
            for (int i = 0; i < calendarItems.size(); i++) {

                CalendarItemObject obj = calendarItems.get(i);

                SimpleDateFormat formatDateStr = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat formatDate = new SimpleDateFormat("EEEE");
                SimpleDateFormat formatDateNumber = new SimpleDateFormat("dd");
                SimpleDateFormat formatMonth = new SimpleDateFormat("MMMM");
                Date todaysDate;

                todaysDate = new Date();

                // The current date is formatted as yyyy-MM-dd, so it matches obj.date only when
                // the data uses the same text form. The three label strings come from the same
                // date and are identical on every pass.
                String formatToday = formatDateStr.format(todaysDate);
                dayName = formatDate.format(todaysDate);
                dateNumber = formatDateNumber.format(todaysDate);
                todayStr = formatMonth.format(todaysDate);

                Log.d("MySPDayView Widget", "formatToday = " + formatToday + "  & obj.date = " + obj.date.toString());

                // An item counts as today's only when its date text matches and its index is 0 or
                // 1; items with any other index are ignored.
                if (formatToday.equals(obj.date) && obj.index == 0) {
                    today0 = obj;
                }

                if (formatToday.equals(obj.date) && obj.index == 1) {
                    today1 = obj;
                }
            }

            // Only the first entry is required; a day that has just a second entry is shown as an
            // error.
            if (today0 == null) {
                // empty data
                Log.e("MySPDayView Widget", "Today object is null");
                displayDataError(context, appWidgetManager, appWidgetId);
            } else {
                updateData(context, appWidgetManager, appWidgetId, dayName, dateNumber, todayStr );
            }
        }

    }

    public void displayDataError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        Log.e("MySPDayView", "displayErrorData() called");
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_view);
        try {
            // The activity class is looked up by name at run time; if it cannot be found, the
            // layout is still pushed, just without a tap action.
            Class cls = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

            Intent launchIntent = new Intent(context.getApplicationContext(), cls);
            // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a widget rather than
            // from an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with an equal intent yields the same PendingIntent each time, so
            // repeated updates reuse it rather than creating new ones.
            PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.widget_error_view, pi);
        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }


    public void updateData(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                           String dayName, String dateNumber, String todayStr) {

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mysp_day_view);
        try {
            Class cls = Class.forName("com.embarcadero.firemonkey.FMXNativeActivity");

            Intent launchIntent = new Intent(context.getApplicationContext(), cls);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.mysp_day_view_widget_layout, pi);
        } catch (ClassNotFoundException e) {
            Log.e("MySPDayView", "Class not found com.embarcadero.firemonkey.FMXNativeActivity");
            e.printStackTrace();
        }

        // hide icons until tags are known
        remoteViews.setViewVisibility(R.id.msp_day_view_icons,View.GONE);

        // update tags
        updateTags(remoteViews, context);

        // update shift-type text
        setShiftType(remoteViews);

        // Colour strings go straight to Color.parseColor, which throws on text it cannot parse, so
        // both colour fields must hold a valid colour such as #RRGGBB.
        String textColour = today0.textColour;

        // if text colour = black and background = black, make text white (as cant see black on black)
        if(textColour.equals("#000000")
        && (today0.colour.equals("#010101") || today0.colour.equals("#000000"))) {
            // Example: textColour #000000 on colour #010101 becomes #FFFFFF; any other pairing
            // keeps the stored text colour.
            textColour = "#FFFFFF";
        }

        remoteViews.setTextViewText(R.id.msp_day_view_day, dayName);
        remoteViews.setTextColor(R.id.msp_day_view_day, Color.parseColor(textColour));
        // The day name's background always takes the first entry's colour.
        remoteViews.setInt(R.id.msp_day_view_day, "setBackgroundColor",Color.parseColor(today0.colour));

        remoteViews.setTextViewText(R.id.msp_day_view_dateNumber, dateNumber);
        remoteViews.setTextColor(R.id.msp_day_view_dateNumber, Color.parseColor(textColour));

        remoteViews.setTextViewText(R.id.msp_day_view_today, todayStr);
        remoteViews.setTextColor(R.id.msp_day_view_today, Color.parseColor(textColour));
        // With a second entry, the month label takes that entry's colour, so a two-entry day shows
        // both colours; otherwise the first entry's colour is reused.
        if(today1 != null) {
            remoteViews.setInt(R.id.msp_day_view_today, "setBackgroundColor",Color.parseColor(today1.colour));
        } else {
            remoteViews.setInt(R.id.msp_day_view_today, "setBackgroundColor",Color.parseColor(today0.colour));
        }

        remoteViews.setTextViewText(R.id.msp_day_view_notes_textview, today0.comments);
        // Notes are always drawn in white, regardless of the text colour chosen above.
        remoteViews.setTextColor(R.id.msp_day_view_notes_textview, Color.parseColor("#ffffff"));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

  /**
   * Renders the glyph string in the asset font as white 33 px text into a bitmap exactly as wide
   * as the measured text and 45 px high. The drawing origin is a fraction of the bitmap size,
   * scaled by screen density. Example: a measured width of 120, with bounds 108 wide and 30 high
   * at density 2, gives xPos (120-108)/6 = 2 and yPos (45+30)/5 = 15, so the text is drawn at (4,
   * 30). Callers pass only non-empty strings, because a zero-width bitmap would make
   * Bitmap.createBitmap throw.
   */
  public Bitmap buildUpdate(Context context, String iconmask) {
    Bitmap myBitmap;
    Resources res = context.getResources();
    float density = res.getDisplayMetrics().density;
    Typeface iconfont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "internal/Font Awesome 6 Free.ttf");

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(res.getColor(R.color.white));
    textPaint.setTypeface(iconfont);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextSize(33);

    float wth = textPaint.measureText(iconmask);

    Rect textBounds = new Rect();
    myBitmap  = Bitmap.createBitmap((int) wth, 45, Bitmap.Config.ARGB_8888);
    textPaint.getTextBounds(iconmask, 0, iconmask.length(), textBounds);

    int xPos = (myBitmap.getWidth() - textBounds.width()) / (6);
    int yPos = ((myBitmap.getHeight() + textBounds.height()) / (5));
    Canvas canvas = new Canvas(myBitmap);
    canvas.drawText(iconmask, (xPos * density), (yPos * density), textPaint );

    return myBitmap;
  }

    /**
     * Builds one space-prefixed glyph per recognised tag, matched case-insensitively, in the order
     * the tags are stored; unknown tags add nothing. Each custom tag is an integer cast to a
     * single char, so only its low 16 bits are drawn. An item with no recognised or custom tags
     * yields an empty string.
     */
    private String getTagsString(CalendarItemObject obj) {
        StringBuilder iConsToShow = new StringBuilder();

        for (int j = 0; j < obj.tags.size(); j++) {

            String tag = obj.tags.get(j);
            tag = tag.toLowerCase();


            // Each list element is checked on its own, so a repeated tag adds its glyph once per
            // occurrence.
            if (tag.equals("holiday") || tag.equals("halfdayhol")) {
                iConsToShow.append(" " + "\uf072");
            }

            if (tag.equals("overtime")) {
                iConsToShow.append(" " + "\uf017");
            }

            if (tag.equals("swap")) {
                iConsToShow.append(" " + "\uf0ec");
            }

            if (tag.equals("training")) {
                iConsToShow.append(" " + "\uf0db");
            }

            if (tag.equals("payday")) {
                iConsToShow.append(" " + "\uf288");
            }

            if (tag.equals("oncall")) {
                iConsToShow.append(" " + "\uf095");
            }
        }

        for (int j = 0; j < obj.customTags.size(); j++) {

            iConsToShow.append(" " + Character.toString((char) obj.customTags.get(j).intValue()));
        }

        return iConsToShow.toString();
    }

    /**
     * Joins the glyphs of the first entry, then of the second, then a public-holiday glyph if the
     * first entry is flagged as one; the combined string is rendered as a single bitmap.
     */
    public void updateTags(RemoteViews remoteViews, Context context) {
        String iConsToShow = "";

        if(today0 != null) {
            iConsToShow = getTagsString(today0);
        }

        if(today1 != null) {
            iConsToShow += getTagsString(today1);
        }

        if(today0 != null && today0.isPublicHoliday) {
            iConsToShow += " \uF0FD";
        }

        // With no glyphs, nothing is drawn and the icon view stays hidden, as updateData left it.
        if(iConsToShow.length() > 0) {
            remoteViews.setViewVisibility(R.id.msp_day_view_icons,View.VISIBLE);
            Bitmap bm = buildUpdate(context, iConsToShow);
            remoteViews.setImageViewBitmap(R.id.msp_day_view_icons, bm);
        }
    }

    /**
     * Composes the shift lines from both entries. Codes, or the shift type on a Holiday, are
     * stacked one per line; times are joined with " & "; and overtime from both entries is added
     * on a new line after "+O/T: ". Example: codes E and N with times A and B give "E\nN" and "A &
     * B".
     */
    public void setShiftType(RemoteViews remoteViews) {
        String shiftTypeStr = "";
        String timeDescriptionStr = "";
        String otStr = "";


        // first shift
        if(today0 != null) {

            // A Holiday first entry contributes only its shift type, without times or overtime.
            if(!today0.shiftType.equals("Holiday")) {
                if(today0.code != null) {
                    shiftTypeStr = today0.code;

                }
                timeDescriptionStr = today0.getTimeDescription();

                if(today0.hasOvertime1 || today0.hasOvertime2) {
                    otStr = today0.getOvertimeDescription();
                }
            } else {
                // is a holiday on first shift
                shiftTypeStr = today0.shiftType;
            }
        }


        // second shift
        if(today1 != null) {

            // Without a first entry, the second code still gets a leading newline, so it shows on
            // the second line.
            if(!today1.shiftType.equals("Holiday")) {

                if(today1.code != null) {

                    shiftTypeStr = shiftTypeStr  + "\n" + today1.code;
                }
                // The " & " joiner is added only when the first entry produced a time description.
                if(today1.getTimeDescription() != null)
                    timeDescriptionStr = (timeDescriptionStr.isEmpty() ? "" : timeDescriptionStr + " & ") + today1.getTimeDescription();
            } else {
                // is a holiday on second shift

                shiftTypeStr = shiftTypeStr + "\n" + today1.shiftType;
            }

            // Unlike the first entry, the second entry's overtime is added even when its shift
            // type is Holiday.
            if(today1.hasOvertime1 || today1.hasOvertime2) {
                if(otStr != "")
                    otStr += " & ";
                otStr += today1.getOvertimeDescription();
            }
        }

        String timeDescriptionWithOt = timeDescriptionStr;
        if(otStr.length() > 0)
            timeDescriptionWithOt += "\n+O/T: " + otStr;


        remoteViews.setTextViewText(R.id.msp_day_view_shiftType, shiftTypeStr );
        remoteViews.setTextViewText(R.id.msp_day_view_shiftTimes1, timeDescriptionWithOt );

    }


    /**
     * Refreshes each id in turn, then lets the base class finish the update callback.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        update(context, appWidgetManager, appWidgetIds);

    }

    /**
     * Runs when the first instance is added; it queries every id registered for this provider and
     * refreshes them all at once.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d("MySPDayView", "On Enabled Called");
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, MySPDayView.class));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        update(context, appWidgetManager, allWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * An intent carrying the ids extra is handled here directly. Anything else, including the
     * system's standard widget broadcasts, goes to the base class, which dispatches them to
     * onUpdate and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Data: " + intent.getDataString());
        Log.w("MySPDayView", "OnReceive(" + intent.getAction() + "): Context: " + context.getPackageName());

        if(intent.hasExtra(DAY_VIEW_WIDGET_IDS_KEY)) {
            Log.d("MySPDayView", "Has IDs");
            // getExtras() is non-null here because hasExtra just found the key; the ids come from
            // the sender rather than from AppWidgetManager.
            int[] appWidgetIds = intent.getExtras().getIntArray(DAY_VIEW_WIDGET_IDS_KEY);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            update(context, appWidgetManager, appWidgetIds);
        } else {
            // now call super
            super.onReceive(context, intent);
        }

    }
}
