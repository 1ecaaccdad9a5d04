/*
 * Supplies the rows of the three-day list widget, one per calendar item from HelperMethods'
 * three-day data. The data is loaded on creation and reloaded whenever the provider signals a data
 * change. getViewAt parses each item's date into day name, day number and month labels, renders
 * its tags as a glyph bitmap through updateTags and buildUpdate, and writes its shift text through
 * setShiftType. The day, dateNumber and todayStr fields carry the labels between those steps and
 * keep the last parsed values from one row to the next.
 */
package uk.co.obvolia.myShiftPlanner;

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

    Context context;
    private String iconString = "";

    /**
     * Reassigned on each successful date parse; if parsing fails, the row shows the labels left
     * over from the previous row.
     */
    private String day = "";
    private String dateNumber = "";
    private String todayStr = "";


    private List<CalendarItemObject> threeDayData = new ArrayList<>();


    public MySPThreeDayViewAdapter(Context context) {
        this.context = context;
    }

    // TODO: Need to check if json has been updated
    @Override
    public void onCreate() {
        // Load threeday json - this gets rebuilt when the app parses the month view
       
        threeDayData = new HelperMethods().getThreeDayCalendarData(context);
    }

    @Override
    public void onDataSetChanged() {
        // reload data on change to json file
        threeDayData = new HelperMethods().getThreeDayCalendarData(context);
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public int getCount() {
        // One row per item; an empty list gives an empty widget list.
        return threeDayData.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Construct the RemoteViews object
        CalendarItemObject object = threeDayData.get(position);

        // A fresh RemoteViews per row, so settings from other rows never carry over.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mysp_three_day_view_list_item);

        iconString = "";
        // Hidden first because updateTags only makes the icon view visible when it has glyphs.
        remoteViews.setViewVisibility(R.id.msp_three_day_view_icons,View.GONE);

        SimpleDateFormat formatDate = new SimpleDateFormat("EEEE");
        SimpleDateFormat formatDateNumber = new SimpleDateFormat("dd");
        SimpleDateFormat formatMonth = new SimpleDateFormat("MMMM");
        Date todayDate;



        // A null item yields the bare layout with only the icons hidden.
        if(object != null) {

            SimpleDateFormat formatDateStr = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // The item's date must be in yyyy-MM-dd form, or parsing throws and the labels are
                // not updated. The names produced come from the formatters' default locale.
                todayDate =  formatDateStr.parse(object.date);

                day = formatDate.format(todayDate);
                dateNumber= formatDateNumber.format(todayDate);
                todayStr = formatMonth.format(todayDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }


            // UI Construction


            // sets the intent
            Intent onItemHit = new Intent();
            // fills in the provider's pending intent template on click
            remoteViews.setOnClickFillInIntent(R.id.mysp_three_day_view_list_item, onItemHit);

            // build the tags string and update bitmap
            updateTags(remoteViews, object, context);

            // set the shift type data
            setShiftType(remoteViews, object);

            // set text labels
            remoteViews.setTextViewText(R.id.msp_three_day_view_day, day );
            // All colour fields go through Color.parseColor, which throws on text it cannot parse.
            // Unlike the single-day widget, no black-on-black correction is made here.
            remoteViews.setTextColor(R.id.msp_three_day_view_day, Color.parseColor(object.textColour));
            remoteViews.setInt(R.id.msp_three_day_view_day, "setBackgroundColor",Color.parseColor(object.colour));

            remoteViews.setTextViewText(R.id.msp_three_day_view_dateNumber, dateNumber );
            remoteViews.setTextColor(R.id.msp_three_day_view_dateNumber, Color.parseColor(object.textColour));

            remoteViews.setTextViewText(R.id.msp_three_day_view_today, todayStr );
            // The month label uses secondColour as its background, while the day label uses
            // colour.
            remoteViews.setInt(R.id.msp_three_day_view_today, "setBackgroundColor",Color.parseColor(object.secondColour));

            remoteViews.setTextColor(R.id.msp_three_day_view_today, Color.parseColor(object.textColour));

            // set notes (if any)
            if(!object.comments.isEmpty()) {
                // comments must be non-null for the isEmpty check above; non-empty notes are shown
                // as given, and an empty string falls back to the No Notes text.
                remoteViews.setTextViewText(R.id.msp_three_day_view_notes_textview, object.comments );
            } else {
                remoteViews.setTextViewText(R.id.msp_three_day_view_notes_textview, "No Notes" );
            }
            remoteViews.setTextColor(R.id.msp_three_day_view_notes_textview, Color.parseColor("#ffffff"));


        }
        return remoteViews;
    }


    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same layout, so one view type suffices.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Uses the same rendering as the single-day widget: white 33 px glyphs in the asset font, on a
     * bitmap as wide as the measured text and 45 px high, drawn from a density-scaled origin.
     * Example: width 120 with bounds 108 by 30 at density 2 gives an origin of (4, 30). Left
     * alignment makes the x coordinate the start of the text. The string must be non-empty, since
     * a zero-width bitmap cannot be created.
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
        textPaint.setTextAlign(Paint.Align.LEFT);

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
     * Maps lowercased tag names to space-prefixed glyphs in stored order, then appends each custom
     * tag integer cast to a single char; unknown tags add nothing. There is no public-holiday
     * glyph here. When the result is empty, the icon view stays hidden, as getViewAt left it.
     */
    public void updateTags(RemoteViews remoteViews, CalendarItemObject obj, Context context) {

        String iConsToShow = "";
        StringBuilder iConsToShow2 = new StringBuilder();

        // add tags
        for (int j = 0; j < obj.tags.size(); j++) {

            String tag = obj.tags.get(j);
            tag = tag.toLowerCase();

            if (tag.equals("holiday") || tag.equals("halfdayhol")) {
                iConsToShow2.append(" " + "\uf072");
            }

            if (tag.equals("overtime")) {
                iConsToShow2.append(" " + "\uf017");
            }

            if (tag.equals("swap")) {
                iConsToShow2.append(" " + "\uf0ec");
            }

            if (tag.equals("training")) {
                iConsToShow2.append(" " + "\uf0db");
            }

            if (tag.equals("payday")) {
                iConsToShow2.append(" " + "\uf288");
            }

            if (tag.equals("oncall")) {
                iConsToShow2.append(" " + "\uf095");
            }
        }

        // add custom tags
        for (int j = 0; j < obj.customTags.size(); j++) {
            iConsToShow2.append(" " + Character.toString((char) obj.customTags.get(j).intValue()));
        }

        iConsToShow = iConsToShow2.toString();

        if(iConsToShow.length() > 0) {
            // update image view
            remoteViews.setViewVisibility(R.id.msp_three_day_view_icons,View.VISIBLE);
            Bitmap bm = buildUpdate(context, iConsToShow);
            remoteViews.setImageViewBitmap(R.id.msp_three_day_view_icons, bm);
        }

    }

    /**
     * Builds the times line from the item's own description plus secondTimeDescription, then
     * appends overtime from both descriptions on a new line. Null or empty second descriptions are
     * skipped. Example: times A and B with overtime C and D give "A  &  B\n+O/T: C & D".
     */
    public void setShiftType(RemoteViews remoteViews, CalendarItemObject obj) {
        if(obj == null)
            return;

        String timeDescriptionStr = obj.getTimeDescription();

        if (!"".equals(obj.secondTimeDescription) && obj.secondTimeDescription != null) {
            timeDescriptionStr = timeDescriptionStr + "  &  " + obj.secondTimeDescription;
        }

        String otStr = obj.getOvertimeDescription();
        if (!"".equals(obj.secondOvertimeDescription) && obj.secondOvertimeDescription != null) {

            // The " & " joiner goes in only when the first overtime text is non-empty.
            if(!otStr.isEmpty())
                otStr += " & ";
            otStr += obj.secondOvertimeDescription;
        }

        if(!otStr.isEmpty())
            timeDescriptionStr = timeDescriptionStr + "\n+O/T: " + otStr;

        // A Holiday item shows only its shift type; the times view is not set for it.
        if(!obj.shiftType.equals("Holiday")) {
            // not a holiday on first shift

            remoteViews.setTextViewText(R.id.msp_three_day_view_shiftType, obj.code );
            remoteViews.setTextViewText(R.id.msp_three_day_view_shiftTimes1, timeDescriptionStr );

        } else {
            // is a holiday on first shift
            remoteViews.setTextViewText(R.id.msp_three_day_view_shiftType, obj.shiftType );

        }

    }


}
