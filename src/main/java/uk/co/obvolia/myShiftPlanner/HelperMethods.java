/*
 * Loads monthcaldata.json from the app's files directory and turns its "data" array into
 * CalendarItemObject items and its top-level settings into a ConfigObject, which is kept in the
 * shared config field. getThreeDayCalendarData is the public entry point: it loads every item,
 * then for seven days from today merges each date's shifts at index 0 and index 1 into one item.
 * Missing optional fields become "" or false. IO and JSON failures are logged and give back the
 * items built so far.
 */
package uk.co.obvolia.myShiftPlanner;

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
     * Overwritten by each successful getConfigData call, including the one made inside
     * getCalendarData.
     */
    public ConfigObject config;

    /**
     * Returns false for a missing key, for a JSON null, or for a value that getBoolean cannot
     * convert, because the thrown JSONException is caught.
     */
    private boolean getBoolean(JSONObject myJSONObject, String field){
        try {
            if (myJSONObject.has(field) && !myJSONObject.isNull(field))
                return myJSONObject.getBoolean(field);
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns "" for a missing key, for a JSON null, or when getString throws, so callers can
     * compare with "" without null checks.
     */
    private String getString(JSONObject myJSONObject, String field){
        try {
            if (myJSONObject.has(field) && !myJSONObject.isNull(field))
                return myJSONObject.getString(field);
            else
                return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns an empty list if the file is missing or unparsable. A failure partway through the
     * array returns only the items already added, in array order.
     */
    public ArrayList<CalendarItemObject> getCalendarData(Context myContext) {
        ArrayList<CalendarItemObject> data = new ArrayList<CalendarItemObject>();
        try {
            File calData = new File(myContext.getFilesDir(), "monthcaldata.json");
            InputStream is = new FileInputStream(calData);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The bytes are decoded as UTF-8 before parsing.
            String json = new String(buffer, "UTF-8");
            JSONObject rootObject = new JSONObject(json);

            // getJSONArray throws when "data" is absent, which lands in the JSONException catch
            // and gives an empty list.
            JSONArray myJSONArray = rootObject.getJSONArray("data"); // get data
            // Reads the same file again for the settings. The label and colours below are copied
            // from it into every item, so without settings no item is built.
            config = getConfigData(myContext);
            if (config == null)
                return data;

            if (myJSONArray != null) {
                int len = myJSONArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject myJSONObject = myJSONArray.getJSONObject(i);
                    ArrayList<String> Tags = new ArrayList<>();
                    ArrayList<Integer> CustomTags = new ArrayList<>();

                    // The same settings value is copied into every item, like the holiday and
                    // overtime colours below.
                    final String displayLabel = config.displayLabel;

                    final String Number = getString(myJSONObject, "Number");
                    final String Date = getString(myJSONObject, "Date");
                    // Index is required. A missing one throws JSONException, which drops this
                    // element and every later one. Missing Tags or CustomTags give no icons.
                    final int Index = myJSONObject.getInt("Index");
                    final String Colour = getString(myJSONObject, "Colour");
                    final String ShiftType = getString(myJSONObject, "ShiftType");
                    final String Code = getString(myJSONObject, "Code");

                    JSONArray myTagsJSONArray = myJSONObject.optJSONArray("Tags");
                    if (myTagsJSONArray!= null) {
                        int tagsLen = myTagsJSONArray.length();
                        for (int t = 0; t < tagsLen; t++)
                        {
                            // Each tag is stored as text through toString, so a numeric tag 5
                            // becomes "5".
                            Tags.add(myTagsJSONArray.get(t).toString());
                        }
                    }

                    JSONArray myCustomTagsJSONArray = myJSONObject.optJSONArray("CustomTags");
                    if (myCustomTagsJSONArray!= null) {
                        int tagsLen = myCustomTagsJSONArray.length();
                        for (int t = 0; t < tagsLen; t++)
                        {
                            // Values are parsed as text, so 3 and "3" both give 3. A value such as
                            // "3.5" throws NumberFormatException, which neither catch below
                            // handles, so it leaves the method.
                            CustomTags.add(Integer.parseInt(myCustomTagsJSONArray.get(t).toString()));
                        }
                    }

                    final String Comments = getString(myJSONObject, "Comments");
                    final String StartTime = getString(myJSONObject, "StartTime");
                    final String FinishTime = getString(myJSONObject, "FinishTime");
                    final String StartTime2 = getString(myJSONObject, "StartTime2");
                    final String FinishTime2 = getString(myJSONObject, "FinishTime2");
                    final boolean IsSplitShift = getBoolean(myJSONObject, "IsSplitShift");
                    final boolean HasOvertime1 = getBoolean(myJSONObject, "HasOvertime1");
                    final String OvertimeStartTime1 = getString(myJSONObject, "OvertimeStartTime1");
                    final String OvertimeFinishTime1 = getString(myJSONObject, "OvertimeFinishTime1");
                    final boolean HasOvertime2 = getBoolean(myJSONObject, "HasOvertime2");
                    final String OvertimeStartTime2 = getString(myJSONObject, "OvertimeStartTime2");
                    final String OvertimeFinishTime2 = getString(myJSONObject, "OvertimeFinishTime2");
                    final boolean IsPublicHoliday = getBoolean(myJSONObject, "IsPublicHoliday");
                    final String PublicHolidayName = getString(myJSONObject, "PublicHolidayName");
                    final String TimeDescription = getString(myJSONObject, "TimeDescription");
                    final String TextColour = getString(myJSONObject, "TextColour");
                    final String HolidayColor = config.holidayColour;
                    final String OvertimeColour = config.overTimeColour;

                    // Only the exact string "#000000" is replaced with white. Other spellings such
                    // as "#000" pass through unchanged.
                    final String checkedColor = Colour.equals("#000000") ? "#FFFFFF" : Colour;

                    String newCode = "";
                    // Code becomes "OFF" only when Code is empty and ShiftType is empty or "off"
                    // in any letter case. Code "" with ShiftType "Off" gives "OFF", while Code ""
                    // with ShiftType "Early" keeps "".
                    if (Code.equals("") && (ShiftType.isEmpty() || ShiftType.toLowerCase().equals("off"))){
                        newCode = "OFF";
                    } else
                        newCode = Code;

                    // The arguments follow the constructor's parameter order exactly. Swapping any
                    // of the adjacent String arguments would compile but misplace the data.
                    data.add(new CalendarItemObject(Number, Date, Index, checkedColor, ShiftType, newCode, Tags, CustomTags, Comments, StartTime, FinishTime, StartTime2, FinishTime2, IsSplitShift, HasOvertime1, OvertimeStartTime1, OvertimeFinishTime1, HasOvertime2, OvertimeStartTime2, OvertimeFinishTime2, IsPublicHoliday, PublicHolidayName, displayLabel, TimeDescription, TextColour, HolidayColor, OvertimeColour));
                }
            }
        } catch (IOException ex) {
            // FileNotFoundException is an IOException, so a missing file ends here and returns
            // whatever data holds.
            Log.e("MySPWidgets","GetCalendarData() missing file (in catch)");
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Reads the file a second time and requires FirstDayOfWeek, DisplayLabel, ShowWeekNumbers,
     * ShowTimeIn24Hrs, OvertimeColour and HolidayColour. If any is missing, JSONException skips
     * the assignment. HasProPack is optional and defaults to false. debugMode keeps its default of
     * false, because the seven-argument constructor is used.
     */
    public ConfigObject getConfigData(Context myContext)
    {
        try {
            File calData = new File(myContext.getFilesDir(), "monthcaldata.json");
            InputStream is = new FileInputStream(calData);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject myJSONObject = new JSONObject(json);

            boolean hasProPack = false;
            if (myJSONObject.has("HasProPack"))
            {
                hasProPack = myJSONObject.getBoolean("HasProPack");
            }

            // Keeps the first three characters, e.g. "Monday" becomes "Mon". A value shorter than
            // three characters throws StringIndexOutOfBoundsException, which is not caught here.
            String firstDayOfWeek = myJSONObject.getString("FirstDayOfWeek").substring(0,3);
            String displayLabel = myJSONObject.getString("DisplayLabel");
            String showWeekNumbers = myJSONObject.getString("ShowWeekNumbers");
            String showTimeIn24Hours = myJSONObject.getString("ShowTimeIn24Hrs");
            String overTimeColour = myJSONObject.getString("OvertimeColour");
            String holidayColour = myJSONObject.getString("HolidayColour");

            config = new ConfigObject(hasProPack,
                    firstDayOfWeek,
                    displayLabel,
                    showWeekNumbers,
                    showTimeIn24Hours,
                    overTimeColour,
                    holidayColour);

        } catch (IOException ex) {
            Log.e("MySPWidgets","GetConfigData() missing file (in catch)");
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a failure this returns the config from an earlier successful call, or null if
        // there was none.
        return config;
    }

    /**
     * Matches by formatting the date as yyyy-MM-dd in the default time zone and comparing it
     * exactly with item.date. A linear scan returns the first match, so later duplicates for the
     * same date and index are never returned.
     */
    private CalendarItemObject getDataForDateAndIndex(ArrayList<CalendarItemObject> data, Date date, int index)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String cDate =  simpleDateFormat.format(date);

        for (int i = 0; i < data.size(); i++)
        {
            CalendarItemObject item = data.get(i);
            // check date and index (index 0 is the first shift of the day, index 1 the second)
            if (item.date.equals(cDate) && item.index == index)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * With no shift at index 0 but one at index 1, the second shift is returned unchanged, so
     * secondColour and the text colour check are skipped. With neither shift, it returns null.
     * Otherwise it returns a new item built from the first shift, with the second merged in.
     */
    private CalendarItemObject getDataForDate(Date date, ArrayList<CalendarItemObject> calendarData){
        CalendarItemObject firstShift = getDataForDateAndIndex(calendarData, date, 0);
        CalendarItemObject secondShift = getDataForDateAndIndex(calendarData, date, 1);

        if (firstShift == null && secondShift != null)
        {
            return secondShift;
        } else if (firstShift == null && secondShift == null){
            return null;
        } else {
            // Black text on a black or "#010101" background is switched to white. For example,
            // textColour "#000000" on colour "#010101" gives "#FFFFFF". Any other pair keeps
            // textColour.
            String checkedTextColour = firstShift.textColour.equals("#000000") && (firstShift.colour.equals("#010101") || firstShift.colour.equals("#000000")) ? "#FFFFFF" : firstShift.textColour;
            // The copy shares the first shift's tags and customTags lists, so the additions below
            // also grow the lists of the item stored in calendarData.
            CalendarItemObject myCalendarObject = new CalendarItemObject(firstShift.number,
                    firstShift.date, firstShift.index, firstShift.colour,
                    firstShift.shiftType, firstShift.code, firstShift.tags, firstShift.customTags,
                    firstShift.comments, firstShift.startTime, firstShift.finishTime,
                    firstShift.startTime2, firstShift.finishTime2, firstShift.isSplitShift,
                    firstShift.hasOvertime1, firstShift.overtimeStartTime1,
                            firstShift.overtimeFinishTime1, firstShift.hasOvertime2, firstShift.overtimeStartTime2,
                            firstShift.overtimeFinishTime2, firstShift.isPublicHoliday, firstShift.publicHolidayName,
                            firstShift.displayLabel, firstShift.timeDescription,
                            checkedTextColour, firstShift.holidayColor, firstShift.overtimeColour);

            // Defaults to the first shift's colour, so an item with one shift still has
            // secondColour set.
            myCalendarObject.secondColour = myCalendarObject.colour;

            if (secondShift != null)
            {
                // set time description to include second shift too
                myCalendarObject.timeDescription = myCalendarObject.timeDescription+" & "+secondShift.timeDescription;

                // add second shift to first shift
                myCalendarObject.shiftType += "\n"+secondShift.shiftType;

                // add second shift code to first shift
                myCalendarObject.code += "\n"+secondShift.code;

                // Built from the second shift's time fields, not from its stored timeDescription.
                myCalendarObject.secondTimeDescription = secondShift.getTimeDescription();
                myCalendarObject.secondColour = secondShift.colour;

                // Without second-shift overtime, secondOvertimeDescription stays null.
                if (secondShift.hasOvertime1 || secondShift.hasOvertime2)
                {
                    myCalendarObject.secondOvertimeDescription = secondShift.getOvertimeDescription();
                }

                for (int i = 0; i < secondShift.tags.size(); i++)
                {
                    myCalendarObject.tags.add(secondShift.tags.get(i));
                }

                for (int i = 0; i < secondShift.customTags.size(); i++)
                {
                    myCalendarObject.customTags.add(secondShift.customTags.get(i));
                }
            }

            return myCalendarObject;
        }
    }

    /**
     * Returns seven entries, one per day from today, when at least three items load. Otherwise it
     * returns an empty list.
     */
    public ArrayList<CalendarItemObject> getThreeDayCalendarData(Context myContext) {
        ArrayList<CalendarItemObject> allData = getCalendarData(myContext);
        ArrayList<CalendarItemObject> weekData = new ArrayList<CalendarItemObject>();
        // A file with fewer than three items in total gives an empty list, even if today has a
        // shift.
        if (allData.size() >= 3) {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();

            // collect seven days starting today
            for (int i = 0; i < 7; i++) {
                CalendarItemObject nextObject = getDataForDate(date, allData);
                // A day without any shift adds null, so callers must expect null slots. Positions
                // in the list follow day order.
                weekData.add(nextObject);

                // Calendar.add rolls over month and year ends, so the seven days stay consecutive.
                cal.setTime(date);
                cal.add(Calendar.DATE, 1);
                date = cal.getTime();
            }
        }
        return weekData;
    }
}
