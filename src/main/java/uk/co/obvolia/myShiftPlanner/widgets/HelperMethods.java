/*
 * Turns the app's monthcaldata.json file into widget data. getCalendarData reads the file and
 * converts each object of its data array into a CalendarItemObject. It also calls getConfigData,
 * which reads and parses the same file again for the top-level settings and stores them in the
 * config field. getThreeDayCalendarData builds on that list, looking up today and the next two
 * days and merging each date's index-0 and index-1 entries through getDataForDate. IO and JSON
 * errors are logged and swallowed, so callers get an empty or partial list, or the last stored
 * config, rather than an exception.
 */
package uk.co.obvolia.myshiftplanner.widgets;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {
    /**
     * Written only by a successful getConfigData and kept between calls; a failed read returns
     * whatever an earlier read left here, or null if none has succeeded.
     */
    public ConfigObject config;

    // JSONObject helper methods
    private boolean getBoolean(JSONObject obj, String propName) {
        // Returns false when the key is missing, holds JSON null, or cannot be read as a boolean,
        // because the exception is discarded.
        boolean result = false;
        try {
            if (obj.has(propName) && !obj.isNull(propName)) {
                result = obj.getBoolean(propName);
            }
        }catch(Exception e) {}

        return result;
    }

    /**
     * Same fallback as getBoolean, with an empty string as the default, so callers can use equals
     * and isEmpty without null checks.
     */
    private String getString(JSONObject obj, String propName) {
        String result = "";
        try {
            if (obj.has(propName) && !obj.isNull(propName)) {
                result = obj.getString(propName);
            }
        }catch(Exception e) {}

        return result;
    }
    //------------------------------------------------

    public ArrayList<CalendarItemObject> getCalendarData(Context context) {
        // Returns items in the order of the data array. A JSONException partway through ends the
        // loop, but the entries already added are still returned, because both catches fall
        // through to the final return.
        ArrayList<CalendarItemObject> items = new ArrayList<>();
        try {
            File file = new File(context.getFilesDir(), "monthcaldata.json");

            if (file == null) {
                Log.e("MySPWidgets", "GetCalendarData() missing file (return items)");
                return items;
            }
            //Read text from file
            InputStream is = new FileInputStream(file);
            // The buffer is sized from the byte count the stream reports as available and is
            // decoded as UTF-8 before parsing.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonFull = new String(buffer, "UTF-8");

            JSONObject jObjFull = new JSONObject(jsonFull);
            JSONArray  arrData  = jObjFull.getJSONArray("data");

            // Reads and parses the same file a second time. The resulting config supplies the
            // label and colours that are copied into every entry, so without it none is built.
            config = getConfigData(context);
            // getConfigData hands back the field's earlier value when its read fails, so this is
            // null only when no config has ever been read on this instance.
            if (config == null)
                return items;

            if (arrData != null) {
                for (int i = 0; i < arrData.length(); i++) {
                    JSONObject current = arrData.getJSONObject(i);
                    ArrayList<String> arrTags = new ArrayList<>();
                    ArrayList<Integer> arrTagsCustom = new ArrayList<>();

                    // Config data items
                    String displayLabel = config.displayLabel;

                    String number = getString(current, "Number");
                    String date = getString(current, "Date");
                    // Index is read strictly: a missing or non-numeric value throws JSONException,
                    // which stops the loop and keeps only the earlier items.
                    int index = current.getInt("Index");
                    String colour = getString(current, "Colour");
                    String shiftType = getString(current, "ShiftType");
                    String code = getString(current, "Code");
                    // We have to TRY fetching the array
                    JSONArray arrTmp = current.optJSONArray("Tags");
                    // optJSONArray gives null when the key is absent or is not an array; in that
                    // case the item keeps an empty tags list rather than null.
                    if(arrTmp != null)
                    {
                        for (int x = 0, count = arrTmp.length(); x < count; x++) {
                            // Each element is stored as its text, so a number 5 becomes "5".
                            arrTags.add(arrTmp.get(x).toString());
                        }
                    }
                    // We have to TRY fetching the array
                    JSONArray arrTmpCt = current.optJSONArray("CustomTags");
                    if(arrTmpCt != null)
                    {
                        for (int x = 0, count = arrTmpCt.length(); x < count; x++) {
                            // Elements may be numbers or numeric strings; both go through their
                            // text and Integer.parseInt.
                            arrTagsCustom.add(Integer.parseInt(arrTmpCt.get(x).toString()));
                        }
                    }
                    String comments = getString(current, "Comments");
                    String startTime = getString(current, "StartTime");
                    String finishTime = getString(current, "FinishTime");
                    String startTime2 = getString(current, "StartTime2");
                    String finishTime2 = getString(current, "FinishTime2");
                    boolean isSplitShift = getBoolean(current, "IsSplitShift");
                    boolean hasOvertime1 = getBoolean(current, "HasOvertime1");
                    String overtimeStartTime1 = getString(current, "OvertimeStartTime1");
                    String overtimeFinishTime1 = getString(current, "OvertimeFinishTime1");
                    boolean hasOvertime2 = getBoolean(current, "HasOvertime2");
                    String overtimeStartTime2 = getString(current, "OvertimeStartTime2");
                    String overtimeFinishTime2 = getString(current, "OvertimeFinishTime2");
                    boolean isPublicHoliday =  getBoolean(current, "IsPublicHoliday");
                    String publicHolidayName = getString(current, "PublicHolidayName");
                    String timeDesc = getString(current, "TimeDescription");
                    String textColour = getString(current, "TextColour");

                    // The holiday and overtime colours, like the display label, come from config
                    // and are the same for every item.
                    String holidayColor = config.holidayColour;
                    String overtimeColour = config.overTimeColour;

                    // replace black with white
                    if (colour.equals("#000000"))
                        colour = "#FFFFFF";

                    // Set code to OFF if there is no code and the shift type is empty or "off"
                    if (code.equals("") && (shiftType.isEmpty() || shiftType.toLowerCase().equals("off"))) {
                        // Only a code that is exactly empty is replaced. For example, code "" with
                        // shift type "Off" becomes "OFF", while code "" with shift type "Early"
                        // stays "".
                        code = "OFF";
                    }

                    items.add(new CalendarItemObject(number, date, index,
                                                     colour, shiftType, code,
                                                     arrTags, arrTagsCustom, comments,
                                                     startTime, finishTime, startTime2, finishTime2, isSplitShift,
                                                     hasOvertime1, overtimeStartTime1, overtimeFinishTime1,
                                                     hasOvertime2, overtimeStartTime2, overtimeFinishTime2,
                                                     isPublicHoliday, publicHolidayName, displayLabel, timeDesc, textColour,
                                                     holidayColor, overtimeColour));
                }
            }
        } catch (IOException e) {
            // On either failure the method still returns the items list, which may be empty or
            // partly filled.
            Log.e("MySPWidgets", "GetCalendarData() missing file (in catch)");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Reads the top-level keys of the same file that getCalendarData parses, then stores and
     * returns the result through the config field.
     */
    public ConfigObject getConfigData(Context context) {
        try {
            File file = new File(context.getFilesDir(), "monthcaldata.json");

            if (file == null) {
                Log.e("MySPWidgets", "getConfigData() missing file (returning null)");
                return null;
            }
            //Read text from file
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonFull = new String(buffer, "UTF-8");

            // Each getString call below throws JSONException when its key is missing, so one
            // absent setting skips building a new config and leaves the field as it was.
            JSONObject jObjFull = new JSONObject(jsonFull);

            // User CONFIG data items
            String firstDayOfWeek = jObjFull.getString("FirstDayOfWeek");
            // Keeps the first three characters, so "Monday" becomes "Mon". A value shorter than
            // three characters throws StringIndexOutOfBoundsException, which neither catch
            // handles.
            firstDayOfWeek = firstDayOfWeek.substring(0, 3);
            String displayLabel = jObjFull.getString("DisplayLabel");
            String showWeekNumbers = jObjFull.getString("ShowWeekNumbers");
            String showTimeIn24Hours = jObjFull.getString("ShowTimeIn24Hrs");
            String overtimeColour = jObjFull.getString("OvertimeColour");
            String holidayColour = jObjFull.getString("HolidayColour");

            config = new ConfigObject(firstDayOfWeek, displayLabel, showWeekNumbers, showTimeIn24Hours, overtimeColour, holidayColour);

        } catch (IOException e) {
            Log.e("MySPWidgets", "GetConfigData() missing file (in catch)");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns the field rather than a local, so after an error the caller gets the previous
        // config or null.
        return config;
    }

    /**
     * Matching compares text: the date is formatted as yyyy-MM-dd in the default time zone and
     * must equal the item's date string exactly, including zero padding. The first item matching
     * both date and index wins, and null is returned when none does.
     */
    private CalendarItemObject getDataForDateAndIndex(ArrayList<CalendarItemObject> calendarData, Date date, int index) {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        CalendarItemObject res = null;

        for (int i = 0; i < calendarData.size(); i++) {
            CalendarItemObject curr = calendarData.get(i);
            if (curr.date.equals(dateStr)) {
                if (curr.index == index) {
                    res = curr;
                    break;
                }
            }
        }

        return res;
    }

    // Merges the items with index 0 and 1 for the date; null if there are none
    private CalendarItemObject getDataForDate(Date date, ArrayList<CalendarItemObject> calendarData) {
        // There are three cases. With only an index-1 entry, that object is returned as it is,
        // without copying. With neither entry, the result is null. Otherwise a copy of the index-0
        // entry is built and the second entry's details are merged into it.
        CalendarItemObject res;

        CalendarItemObject firstShift = getDataForDateAndIndex(calendarData, date, 0);
        CalendarItemObject secondShift = getDataForDateAndIndex(calendarData, date, 1);

        if (firstShift == null && secondShift != null) {
            res = secondShift;
        } else {
            if (firstShift == null && secondShift == null) {
                res = null;
            } else {
                res = new CalendarItemObject(firstShift.number,
                                             firstShift.date,
                                             firstShift.index,
                                             firstShift.colour,
                                             firstShift.shiftType,
                                             firstShift.code,
                                             firstShift.tags,
                                             firstShift.customTags,
                                             firstShift.comments,
                                             firstShift.startTime,
                                             firstShift.finishTime,
                                             firstShift.startTime2,
                                             firstShift.finishTime2,
                                             firstShift.isSplitShift,
                                             firstShift.hasOvertime1, firstShift.overtimeStartTime1, firstShift.overtimeFinishTime1,
                                             firstShift.hasOvertime2, firstShift.overtimeStartTime2, firstShift.overtimeFinishTime2,
                                             firstShift.isPublicHoliday,
                                             firstShift.publicHolidayName,
                                             firstShift.displayLabel,
                                             firstShift.timeDescription,
                                             firstShift.textColour,
                                             firstShift.holidayColor,
                                             firstShift.overtimeColour);
                // A day with a single shift ends up with both colours the same.
                res.secondColour = res.colour;
                if (secondShift != null) {
                    // The supplied descriptions are joined with " & ", and shift types and codes
                    // with a newline, for example "Early" and "Late" give "Early\nLate".
                    res.timeDescription = res.timeDescription + " & " + secondShift.timeDescription;
                    res.shiftType = res.shiftType + "\n" + secondShift.shiftType;
                    res.code = res.code + "\n" + secondShift.code;
                    // Unlike timeDescription, this is built from the second entry's start and
                    // finish times.
                    res.secondTimeDescription = secondShift.getTimeDescription();
                    res.secondColour = secondShift.colour;
                    // Left null when the second entry has no overtime flagged.
                    if(secondShift.hasOvertime1 || secondShift.hasOvertime2)
                        res.secondOvertimeDescription = secondShift.getOvertimeDescription();
                    // Add tags
                    for(int tagsNum = 0; tagsNum < secondShift.tags.size(); ++tagsNum) {
                        // The copy holds the same list objects as the index-0 entry, so these
                        // appends also change that entry's lists inside calendarData.
                        res.tags.add(secondShift.tags.get(tagsNum));
                    }
                    // Add CustomTags
                    for(int tagsNum = 0; tagsNum < secondShift.customTags.size(); ++tagsNum) {
                        res.customTags.add(secondShift.customTags.get(tagsNum));
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns an empty list when the file yields fewer than three items in total, counting items
     * rather than distinct days. Otherwise it returns exactly three entries, for today and the
     * next two days, and any of them may be null when that date has no item.
     */
    public ArrayList<CalendarItemObject> getThreeDayCalendarData(Context context) {
        ArrayList<CalendarItemObject> calendarData = getCalendarData(context);
        ArrayList<CalendarItemObject> toReturn = new ArrayList<>();

        if (calendarData.size() < 3) {
            toReturn = new ArrayList<>();
        } else {
            // Starts from the current moment; only the formatted day matters for matching.
            Date prevScheduleDate = new Date();
            Calendar cal = Calendar.getInstance();

            for (int i = 0; i < 3; i++) {
                toReturn.add(getDataForDate(prevScheduleDate, calendarData));
                cal.setTime(prevScheduleDate);
                // Calendar.add moves the date forward across month and year ends, so the last day
                // of a month is followed by the first of the next.
                cal.add(Calendar.DATE, 1); //+1 day
                //update prevScheduleDate after setting it on calendar
                prevScheduleDate = cal.getTime();
            }
        }

        return toReturn;
    }
}
