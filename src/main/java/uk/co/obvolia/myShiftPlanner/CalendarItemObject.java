/*
 * Holds one shift entry for a date and index, as read from the JSON data, in public mutable
 * fields. Two methods build display text from the stored times. The constructor fills every field
 * except secondTimeDescription, secondOvertimeDescription and secondColour, which stay null until
 * HelperMethods sets them when it merges a day's second shift into a copy of its first.
 */
package uk.co.obvolia.myShiftPlanner;

import java.util.ArrayList;

public class CalendarItemObject {
    public String number;
    public String date;
    public int index;
    public String colour;
    public String shiftType;
    public String code;
    /**
     * The constructor keeps the list reference it is given, so any object holding the same list
     * sees tags added through another.
     */
    public ArrayList<String> tags;
    public ArrayList<Integer> customTags;
    public String comments;
    public String startTime;
    public String finishTime;
    public String startTime2;
    public String finishTime2;
    /**
     * When true, getTimeDescription also uses startTime2 and finishTime2.
     */
    public boolean isSplitShift;
    public boolean hasOvertime1;
    public String overtimeStartTime1;
    public String overtimeFinishTime1;
    public boolean hasOvertime2;
    public String overtimeStartTime2;
    public String overtimeFinishTime2;
    public boolean isPublicHoliday;
    public String publicHolidayName;
    public String displayLabel;
    /**
     * Text taken as stored, kept apart from getTimeDescription(), which rebuilds a description
     * from the start and finish fields.
     */
    public String timeDescription;
    public String textColour;
    public String holidayColor;
    public String overtimeColour;
    /**
     * Null unless HelperMethods merges a second shift into this item.
     */
    public String secondTimeDescription;
    public String secondOvertimeDescription;
    /**
     * Null after construction. Set to this item's own colour, or the second shift's colour, only
     * on merged copies.
     */
    public String secondColour;

    /**
     * Joins the stored strings without parsing them. For example, "09:00" and "17:00" give "09:00
     * - 17:00", and a split shift with "18:00" and "22:00" adds " & 18:00 - 22:00". Empty times
     * give " - ".
     */
    public String getTimeDescription() {
        if (isSplitShift) {
            return startTime + " - " + finishTime + " & " + startTime2 + " - " + finishTime2;
        } else {
            return (startTime + " - " + finishTime);
        }
    }

    /**
     * Returns "" when neither flag is set. The " & " separator is added only when both overtime
     * periods are present, e.g. "06:00 - 08:00 & 18:00 - 20:00".
     */
    public String getOvertimeDescription() {
        String Result = "";
        if (hasOvertime1) {
            Result = overtimeStartTime1 + " - " + overtimeFinishTime1;
        }
        if (hasOvertime2) {
            if (!Result.equals(""))
                Result = Result + " & ";

            Result = Result + overtimeStartTime2 + " - " + overtimeFinishTime2;
        }
        return Result;
    }

    /**
     * index is unboxed on assignment, so a null Integer throws NullPointerException.
     */
    public CalendarItemObject(
            String number,
            String date,
            Integer index,
            String colour,
            String shiftType,
            String code,
            ArrayList<String> tags,
            ArrayList<Integer> customTags,
            String comments,
            String startTime,
            String finishTime,
            String startTime2,
            String finishTime2,
            boolean isSplitShift,
            boolean hasOvertime1,
            String overtimeStartTime1,
            String overtimeFinishTime1,
            boolean hasOvertime2,
            String overtimeStartTime2,
            String overtimeFinishTime2,
            boolean isPublicHoliday,
            String publicHolidayName,
            String displayLabel,
            String timeDescription,
            String textColour,
            String holidayColor,
            String overtimeColour) {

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
        this.overtimeStartTime1 = overtimeStartTime1;
        this.overtimeFinishTime1 = overtimeFinishTime1;
        this.hasOvertime2 = hasOvertime2;
        this.overtimeStartTime2 = overtimeStartTime2;
        this.overtimeFinishTime2 = overtimeFinishTime2;
    }
}
