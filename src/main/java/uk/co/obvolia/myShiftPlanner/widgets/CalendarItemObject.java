/*
 * Holds one calendar entry for a date and slot index: its shift label and code, colours, tags,
 * comments, up to two working periods and two overtime periods, public holiday details, and
 * display settings copied from the user config. The constructor sets every field except the three
 * second* fields, which stay null until getDataForDate in HelperMethods merges a date's second
 * entry into the first. Both getters rebuild their text from the stored time strings on each call
 * instead of caching it.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import java.util.ArrayList;

public class CalendarItemObject {
    public String number;
    public String date;
    /**
     * Slot of the entry within its date; the lookup code treats 0 as the first shift and 1 as the
     * second.
     */
    public int index;
    public String colour;
    public String shiftType;
    public String code;
    /**
     * Kept by reference, so the merge in getDataForDate appends to the very list that was passed
     * in here.
     */
    public ArrayList<String> tags;
    public ArrayList<Integer> customTags;
    public String comments;
    public String startTime;
    public String finishTime;
    public String startTime2;
    public String finishTime2;
    public boolean   isSplitShift;
    public boolean isPublicHoliday;
    public String publicHolidayName;
    public String holidayColor;
    public String displayLabel;
    public String overtimeColour;
    /**
     * Text supplied with the data as it came, separate from the string getTimeDescription builds
     * from the start and finish times.
     */
    public String timeDescription;
    public String textColour;
    /**
     * These three are set only on merged entries; secondColour also gets the first entry's colour
     * when there is no second entry.
     */
    public String secondTimeDescription;
    public String secondColour;
    public String secondOvertimeDescription;
    public boolean hasOvertime1;
    public String  overtimeFinishTime1;
    public String overtimeStartTime1;
    public boolean hasOvertime2;
    public String overtimeStartTime2;
    public String  overtimeFinishTime2;


    /**
     * index is an Integer that is unboxed when it is stored, so passing null throws
     * NullPointerException.
     */
    public CalendarItemObject(String number, String date, Integer index,
                              String colour, String shiftType, String code,
                              ArrayList<String> tags, ArrayList<Integer> customTags,
                              String comments, String startTime, String finishTime,
                              String startTime2, String finishTime2, boolean isSplitShift,
                              boolean hasOvertime1, String overtimeStartTime1, String overtimeFinishTime1,
                              boolean hasOvertime2, String overtimeStartTime2, String overtimeFinishTime2,
                              boolean isPublicHoliday, String publicHolidayName, String displayLabel,
                              String timeDescription, String textColour,
                              String holidayColor, String overtimeColour)
    {
        this.number = number;
        this.date = date;
        this.index = index;
        this.colour = colour;
        this.shiftType = shiftType;
        this.code = code;
        this.tags = tags;
        this.customTags = customTags;
        this.comments = comments;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.startTime2 = startTime2;
        this.finishTime2 = finishTime2;
        this.isSplitShift = isSplitShift;
        this.isPublicHoliday = isPublicHoliday;
        this.publicHolidayName = publicHolidayName;
        this.displayLabel = displayLabel;
        this.timeDescription = timeDescription;
        this.textColour = textColour;
        this.holidayColor = holidayColor;
        this.overtimeColour = overtimeColour;
        this.hasOvertime1 = hasOvertime1;
        this.overtimeFinishTime1 = overtimeFinishTime1;
        this.overtimeStartTime1 = overtimeStartTime1;
        this.hasOvertime2 = hasOvertime2;
        this.overtimeStartTime2 = overtimeStartTime2;
        this.overtimeFinishTime2 = overtimeFinishTime2;

    }

    /**
     * Builds "start - finish", for example "09:00 - 17:00"; a split shift adds the second period,
     * giving "09:00 - 12:00 & 14:00 - 18:00".
     */
    public String getTimeDescription() {
        if (this.isSplitShift) {
            return this.startTime + " - " + this.finishTime + " & " + this.startTime2 + " - " + this.finishTime2;
        } else {
            return this.startTime + " - " + this.finishTime;
        }
    }

    /**
     * Joins the overtime periods that are flagged, for example "18:00 - 20:00 & 21:00 - 22:00";
     * with no flags set it returns an empty string.
     */
    public String getOvertimeDescription() {
        String osstr = "";
        if(this.hasOvertime1) {
            osstr = this.overtimeStartTime1 + " - " + this.overtimeFinishTime1;
        }
        if(this.hasOvertime2) {
            // osstr is still the empty literal only when the first period was skipped, so the
            // separator appears only between two periods.
            if(osstr != "")
                osstr += " & ";
            osstr += this.overtimeStartTime2 + " - " + this.overtimeFinishTime2;
        }
        return osstr;
    }
}
