/*
 * Builds the rows of the three-day widget list for the collection host. The host calls onCreate
 * and onDataSetChanged to load the items, getCount for the number of rows and getViewAt for each
 * row. Every row shows one item's weekday, day number and month parsed from its own date, plus its
 * shift code and times, notes and an icon strip drawn as a bitmap. Rows carry an empty fill-in
 * intent, so taps use the provider's broadcast template.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MySPThreeDayViewAdapter implements RemoteViewsService.RemoteViewsFactory {

    private String iconString = "";
    /**
     * day, dayNumber and month persist between rows: when a row's date fails to parse, it shows
     * whatever the previous row set, or empty text for the first row.
     */
    private String day = "";
    private String dayNumber = "";
    private String month = "";
    /**
     * Replaced wholesale on each load; getCount and getViewAt both read from it, so they see the
     * same list between reloads.
     */
    private List<CalendarItemObject> threeDayData = new ArrayList<CalendarItemObject>();
    Context context;

    public MySPThreeDayViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        threeDayData = new HelperMethods().getThreeDayCalendarData(context);
    }

    @Override
    public void onDataSetChanged() {
        // Runs after the provider calls notifyAppWidgetViewDataChanged, so changed calendar data
        // reaches the rows.
        threeDayData = new HelperMethods().getThreeDayCalendarData(context);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return threeDayData.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position comes from the host and lies between 0 and getCount() - 1 for the current list.
        CalendarItemObject obj = threeDayData.get(position);
        RemoteViews updateViews = new RemoteViews(this.context.getPackageName(), R.layout.mysp_three_day_view_list_item);
        iconString = "";

        // Hidden by default; updateTags shows it only when the item has at least one tag glyph.
        updateViews.setViewVisibility(R.id.msp_three_day_view_icons, View.GONE);

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat dateNumFormat = new SimpleDateFormat("dd");
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");

        if (obj != null) {
            Date dateObj = null;
            try {
                // Here the date parts come from the item's own yyyy-MM-dd date, so each row labels
                // its own day.
                dateObj = new SimpleDateFormat("yyyy-MM-dd").parse(obj.date);
                day = dayFormat.format(dateObj);
                dayNumber = dateNumFormat.format(dateObj);
                month = monthFormat.format(dateObj);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            Intent fillInIntent = new Intent();
            // The empty fill-in intent adds no extras, but the row needs it in order to trigger
            // the provider's click template.
            updateViews.setOnClickFillInIntent(R.id.mysp_three_day_view_list_item, fillInIntent);

            updateTags(updateViews, obj, context);

            setShiftType(updateViews, obj);

            updateViews.setTextViewText(R.id.msp_three_day_view_day, day);    // Day Name
            updateViews.setTextColor(R.id.msp_three_day_view_day, Color.parseColor(obj.textColour));
            updateViews.setInt(R.id.msp_three_day_view_day, "setBackgroundColor", Color.parseColor(obj.colour));

            updateViews.setTextViewText(R.id.msp_three_day_view_dateNumber, dayNumber);   // Day Number
            updateViews.setTextColor(R.id.msp_three_day_view_dateNumber, Color.parseColor(obj.textColour));

            updateViews.setTextViewText(R.id.msp_three_day_view_today, month);    // Month
            // The month label uses the item's secondColour, so a row can show a second colour.
            // secondColour, colour and textColour must all be strings that Color.parseColor
            // accepts.
            updateViews.setInt(R.id.msp_three_day_view_today, "setBackgroundColor", Color.parseColor(obj.secondColour));
            updateViews.setTextColor(R.id.msp_three_day_view_today, Color.parseColor(obj.textColour));

            updateViews.setTextViewText(R.id.msp_three_day_view_notes_textview,
                    (obj.comments != null) ? obj.comments : "No Notes");

            updateViews.setTextColor(R.id.msp_three_day_view_notes_textview, Color.parseColor("#ffffff"));
        }

        return updateViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view while rows are built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, and hasStableIds declares them stable, so after a reload a position
        // may hold a different day under the same ID.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Same rasterising as the day widget, with left alignment set explicitly. Worked example: at
     * width 100, bounds 90 by 25 and density 3.0, x = 1 and y = 14, so the text starts at (3, 42).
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
        paint.setTextAlign(Paint.Align.LEFT);

        float textWidth = paint.measureText(text);
        Rect bounds = new Rect();
        int maxheight = 45;

        Bitmap myBitmap = Bitmap.createBitmap((int) (textWidth), maxheight, Bitmap.Config.ARGB_8888);
        paint.getTextBounds(text, 0, text.length(), bounds);

        int x = (myBitmap.getWidth() - bounds.width()) / 6;
        int y = (myBitmap.getHeight() + bounds.height()) / 5;

        Canvas canvas = new Canvas(myBitmap);
        canvas.drawText(text, x * scale, y * scale, paint);

        return myBitmap;
    }

    /**
     * Builds the row's glyph string from known tags, matched case-insensitively with unknown ones
     * ignored, and from custom code points narrowed to one char each. It draws the string only
     * when non-empty, since an empty string would mean a zero-width bitmap.
     */
    public void updateTags(RemoteViews views, CalendarItemObject obj, Context context) {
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

        for (int c = 0; c < obj.customTags.size(); c++) {
            sb.append(" " + Character.toString((char) obj.customTags.get(c).intValue()));
        }

        String icons = sb.toString();
        if (icons.length() > 0) {
            views.setViewVisibility(R.id.msp_three_day_view_icons, View.VISIBLE);
            views.setImageViewBitmap(R.id.msp_three_day_view_icons, buildUpdate(context, icons));
        }
    }

    /**
     * Joins the first and second times with "  &  " and the first and second overtime with " & ".
     * Example: times T1 and T2 with only a second overtime O2 give "T1  &  T2", a line break, then
     * "+O/T: O2".
     */
    public void setShiftType(RemoteViews views, CalendarItemObject obj) {
        if (obj != null) {
            String times = obj.getTimeDescription();

            if (!"".equals(obj.secondTimeDescription) && obj.secondTimeDescription != null) {
                times += "  &  " + obj.secondTimeDescription;
            }

            String overtime = obj.getOvertimeDescription();
            if (!"".equals(obj.secondOvertimeDescription) && obj.secondOvertimeDescription != null) {
                // overtime.isEmpty relies on getOvertimeDescription returning a non-null string.
                if (!overtime.isEmpty())
                    overtime += " & ";
                overtime += obj.secondOvertimeDescription;
            }

            if (!overtime.isEmpty()) {
                times += "\n+O/T: " + overtime;
            }

            // For a Holiday item, only the shiftType word is set and the times label keeps its
            // layout text, so the times built above are not shown.
            if (!obj.shiftType.equals("Holiday")) {
                views.setTextViewText(R.id.msp_three_day_view_shiftType, obj.code);
                views.setTextViewText(R.id.msp_three_day_view_shiftTimes1, times);
            } else {
                views.setTextViewText(R.id.msp_three_day_view_shiftType, obj.shiftType);
            }
        }
    }

}
