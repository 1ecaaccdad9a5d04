/*
 * Loads the widget's shift calendar from the app's JSON file in internal storage and turns it into
 * CalendarItemObject lists. getConfig caches a ConfigObject in the public field, so the file's
 * settings are parsed once per instance. getCalendarData calls getConfig before building items,
 * because each item copies the display label and holiday and overtime colours from that config.
 * getThreeDayCalendarData builds on getCalendarData and getDataForDate to give one merged entry
 * per day, combining the index 0 and index 1 shifts found for that date.
 */
package uk.co.obvolia.myShiftPlanner.widget;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import uk.co.obvolia.myShiftPlanner.CalendarItemObject;
import uk.co.obvolia.myShiftPlanner.ConfigObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {

    /**
     * Shared cache, filled by getConfig/getConfigData and read inside getCalendarData's loop. Once
     * it is non-null, getConfig never reads the file again, so a new instance is needed to pick up
     * changed settings.
     */
    public ConfigObject config = null;

    /**
     * Uses Date.toString(), so the text is in the default time zone with the fixed weekday, month,
     * day, time, zone and year layout, not a locale format.
     */
    public static String getNowAsString() {
        Calendar calendar = Calendar.getInstance();

        Date time = calendar.getTime();

        return time.toString();
    }

    /**
     * Gives false when the key is absent or JSON null, and when the value can't be read as a
     * boolean, so callers never need to handle an exception.
     */
    private boolean getBoolean(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                if (!json.isNull(key)) {
                    return json.getBoolean(key);
                }
            }
        } catch(Exception e)
        {
            return false;
        }
        return false;
    }

    /**
     * Gives "" rather than null for an absent or JSON-null key, so callers can use equals() and
     * isEmpty() without null checks.
     */
    private String getString(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                if (!json.isNull(key)) {
                    return json.getString(key);
                }
            }
        } catch(Exception e)
        {
            return "";
        }
        return "";
    }

    /**
     * Reads line by line with the platform default charset and adds "\n" after each line, so CRLF
     * endings become LF and non-empty output always ends in a newline. Closing the reader also
     * closes the stream; the caller's finally then closes it again.
     */
    private String convertStreamToStringForPreO(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns null only when the pre-API-26 read fails. A missing file, a missing config or no
     * "data" key gives an empty list. A JSONException part-way through the loop keeps the items
     * already added.
     */
    public ArrayList<CalendarItemObject> getCalendarData(Context context) {
        ArrayList<CalendarItemObject> calendarData = new ArrayList<CalendarItemObject>();
        try {
            File file = new File(context.getFilesDir(), "monthcaldata.json");

            String strJSON = "";
            // On API 26+ the buffer is sized from available() and decoded as UTF-8. Older versions
            // use the line reader. A missing file throws an IOException on either path, which is
            // caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                InputStream inputStream = Files.newInputStream(file.toPath());
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                strJSON = new String(buffer, StandardCharsets.UTF_8);
            }
            else {
                InputStream inputStream = new FileInputStream(file);
                try {
                    strJSON = convertStreamToStringForPreO(inputStream);
                } catch (Exception e) {
                    Log.e("MySPWidgets", "getCalendarData() exception opening monthcaldata file");
                    e.printStackTrace();
                    strJSON = null;
                } finally {
                    inputStream.close();
                }
            }
            if (strJSON == null)
                return null;

            // A malformed document throws a JSONException here, so the result is an empty list.
            JSONObject json = new JSONObject(strJSON);

            // Config must be loaded before the loop because every item takes displayLabel and
            // colours from it. If it is not cached yet, the same file is read a second time.
            // Without it no item is built.
            config = getConfig(context);
            if (config == null)
                return calendarData;

            if (json.has("data")) {
                JSONArray arrData = json.getJSONArray("data");

                for (int di = 0; di<arrData.length(); di++) {
                    JSONObject dataObject = arrData.getJSONObject(di);

                    ArrayList<String> tags = new ArrayList<String>();
                    ArrayList<Integer> custom_tags = new ArrayList<Integer>();
                    String number = "";
                    String displayLabel = config.displayLabel;
                    String date = "";
                    String colour = "";
                    String textColour = "";
                    int index = -1;
                    String shiftType = "";
                    String code = "";
                    String timeDescription = "";
                    String holidayName = "";
                    boolean isPublicHoliday = false;

                    number = getString(dataObject, "Number");
                    date = getString(dataObject, "Date");
                    // getInt throws when "Index" is missing or not numeric, which ends the loop.
                    // Later lookups treat index 0 as a day's first shift and index 1 as its
                    // second.
                    index = dataObject.getInt("Index");
                    colour = getString(dataObject, "Colour");
                    shiftType = getString(dataObject, "ShiftType");
                    code = getString(dataObject, "Code");

                    if (dataObject.has("Tags")) {
                        JSONArray tagsJson = dataObject.getJSONArray("Tags");
                        final int numberOfItemsInArray = tagsJson.length();

                        for (int ti = 0; ti < numberOfItemsInArray; ti++) {
                            tags.add(tagsJson.get(ti).toString());
                        }
                    }

                    if (dataObject.has("CustomTags")) {
                        JSONArray tagsJson = dataObject.getJSONArray("CustomTags");
                        int numberOfItemsInArray = tagsJson.length();
                        for (int i = 0; i < numberOfItemsInArray; i++) {
                            // Each custom tag must be an integer or numeric string. A
                            // NumberFormatException is not among the caught exception types, so it
                            // leaves this method.
                            custom_tags.add(Integer.parseInt(tagsJson.get(i).toString()));
                        }
                    }

                    String comments = getString(dataObject, "Comments");

                    String startTimeStr = getString(dataObject, "StartTime");
                    String endTimeStr = getString(dataObject, "FinishTime");

                    String startTime2Str = getString(dataObject, "StartTime2");
                    String endTime2Str = getString(dataObject, "FinishTime2");
                    boolean isSplitShift = getBoolean(dataObject, "IsSplitShift");

                    boolean hasOvertime1 = getBoolean(dataObject, "HasOvertime1");
                    String overtimeStart1 = getString(dataObject, "OvertimeStartTime1");
                    String overtimeFinish1 = getString(dataObject, "OvertimeFinishTime1");

                    boolean hasOvertime2 = getBoolean(dataObject, "HasOvertime2");
                    String overtimeStart2 = getString(dataObject, "OvertimeStartTime2");
                    String overtimeFinish2 = getString(dataObject, "OvertimeFinishTime2");

                    isPublicHoliday = getBoolean(dataObject, "IsPublicHoliday");
                    holidayName = getString(dataObject, "PublicHolidayName");
                    timeDescription = getString(dataObject, "TimeDescription");
                    textColour = getString(dataObject, "TextColour");
                    String holidayColor = config.holidayColour;
                    String overtimeColour = config.overTimeColour;

                    // Only the exact string "#000000" is changed to white; "#010101" and every
                    // other value passes through unchanged.
                    if (colour.equals("#000000"))
                        colour = "#FFFFFF";

                    // For example, code "" with shiftType "Off" becomes "OFF", while code "" with
                    // shiftType "Early" stays empty.
                    if (code.isEmpty() && (shiftType.isEmpty() || shiftType.equalsIgnoreCase("off")))
                        code = "OFF";

                    CalendarItemObject tmpObj = new CalendarItemObject(number, date, index, colour, shiftType,
                            code, tags, custom_tags,
                            comments, startTimeStr, endTimeStr,
                            startTime2Str, endTime2Str, isSplitShift,
                            hasOvertime1, overtimeStart1, overtimeFinish1, hasOvertime2, overtimeStart2, overtimeFinish2,
                            isPublicHoliday, holidayName, displayLabel, timeDescription,
                            textColour, holidayColor, overtimeColour);
                    calendarData.add(tmpObj);
                }
            }
        } catch (IOException e) {
            Log.e("MySPWidgets", "GetCalendarData() missing file (in catch)");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return calendarData;
    }

    /**
     * Reads the file only on the first call, or after earlier reads left the field null.
     */
    public ConfigObject getConfig(Context context) {
        if (config == null)
            config = getConfigData(context);

        return config;
    }

    /**
     * Reads the same file as getCalendarData but only its top-level settings keys. On an
     * IOException or JSONException the field is left as it was, so the result is the previous
     * config, or null on a first call.
     */
    public ConfigObject getConfigData(Context context) {
        try {
            File file = new File(context.getFilesDir(), "monthcaldata.json");

            String strJSON = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                InputStream inputStream = Files.newInputStream(file.toPath());
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                strJSON = new String(buffer, StandardCharsets.UTF_8);
            }
            else {
                InputStream inputStream = new FileInputStream(file);
                try {
                    strJSON = convertStreamToStringForPreO(inputStream);
                } catch (Exception e) {
                    Log.e("MySPWidgets", "getConfigData() exception opening monthcaldata file");
                    e.printStackTrace();
                    strJSON = null;
                } finally {
                    inputStream.close();
                }
            }
            if (strJSON == null)
                return config = new ConfigObject(false, "mon", "Shift Name", "false", "true", "#EF5350", "#FF7043", false);

            JSONObject json = new JSONObject(strJSON);

            // Only HasProPack and DebugMode are optional and default to false. Every other key
            // must be present, or getString throws a JSONException.
            boolean hasProPack = json.has("HasProPack") && json.getBoolean("HasProPack");
            // Keeps the first three characters, e.g. "Monday" becomes "Mon". A value shorter than
            // three characters throws StringIndexOutOfBoundsException, which is not caught here.
            String startDayOfWeek = json.getString("FirstDayOfWeek").substring(0, 3);
            String displayLabel = json.getString("DisplayLabel");
            String showWeekNumbers = json.getString("ShowWeekNumbers");
            String showTimeIn24Hrs = json.getString("ShowTimeIn24Hrs");
            String overTimeColour = json.getString("OvertimeColour");
            String holidayColor = json.getString("HolidayColour");
            boolean debugMode = json.has("DebugMode") && json.getBoolean("DebugMode");
            config = new ConfigObject(hasProPack, startDayOfWeek, displayLabel, showWeekNumbers, showTimeIn24Hrs, overTimeColour, holidayColor, debugMode);
        } catch (IOException e) {
            Log.e("MySPWidgets", "GetConfigData() missing file (in catch)");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Compares items by formatting the date as yyyy-MM-dd in the US locale, so item dates must use
     * that exact form. The linear scan returns the first match.
     */
    private CalendarItemObject getDataForDateAndIndex(ArrayList<CalendarItemObject> data, Date date, int index) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = dateFormat.format(date);

        for(int i=0; i<data.size(); i++) {
            CalendarItemObject obj = data.get(i);

            if (obj.date.equals(today) && obj.index == index)
                return obj;
        }
        return null;
    }

    private CalendarItemObject getDataForDate(Date date, ArrayList<CalendarItemObject> data) {
        // When only the second shift exists, it is returned as stored: the text colour isn't
        // adjusted and secondColour isn't set.
        CalendarItemObject firstShift = getDataForDateAndIndex(data, date, 0);
        CalendarItemObject secondShift = getDataForDateAndIndex(data, date, 1);

        if (firstShift == null) {
            if (secondShift != null)
                return secondShift;
            else
                return null;
        }

        String textColour = firstShift.textColour;
        // Black text on a black or "#010101" background is switched to white so it stays readable.
        if (textColour.equals("#000000") && (firstShift.colour.equals("#010101") || firstShift.colour.equals("#000000"))) {
            textColour = "#FFFFFF";
        }

        CalendarItemObject obj = new CalendarItemObject(firstShift.number, firstShift.date, firstShift.index, firstShift.colour, firstShift.shiftType, firstShift.code,
                firstShift.tags, firstShift.customTags, firstShift.comments, firstShift.startTime, firstShift.finishTime, firstShift.startTime2, firstShift.finishTime2, firstShift.isSplitShift,
                firstShift.hasOvertime1, firstShift.overtimeStartTime1, firstShift.overtimeFinishTime1, firstShift.hasOvertime2, firstShift.overtimeStartTime2, firstShift.overtimeFinishTime2,
                firstShift.isPublicHoliday, firstShift.publicHolidayName, firstShift.displayLabel, firstShift.timeDescription, textColour, firstShift.holidayColor, firstShift.overtimeColour);
        // A single-shift day uses the same colour for both halves.
        obj.secondColour = obj.colour;

        if (secondShift != null) {
            // For example, "07:00-15:00" and "19:00-23:00" become "07:00-15:00 & 19:00-23:00".
            // shiftType and code are joined by a newline instead.
            obj.timeDescription = obj.timeDescription + " & " + secondShift.timeDescription;
            obj.shiftType = obj.shiftType + "\n" + secondShift.shiftType;
            obj.code = obj.code + "\n" + secondShift.code;
            obj.secondTimeDescription = secondShift.getTimeDescription();
            obj.secondColour = secondShift.colour;
            if (secondShift.hasOvertime1 || secondShift.hasOvertime2)
                obj.secondOvertimeDescription = secondShift.getOvertimeDescription();

            // Appends to the tag lists held by the new object, so its tags include both shifts'.
            obj.tags.addAll(secondShift.tags);
            obj.customTags.addAll(secondShift.customTags);
        }

        return obj;
    }

    // Returns one merged entry per day for the next 7 days, starting today
    public ArrayList<CalendarItemObject> getThreeDayCalendarData(Context context) {
        ArrayList<CalendarItemObject> data = getCalendarData(context);
        ArrayList<CalendarItemObject> days = new ArrayList<>();
        // Fewer than three parsed items gives an empty list. Otherwise there are always seven
        // entries, with null for days that have no item.
        if (data == null || data.size() < 3)
            return new ArrayList<CalendarItemObject>();

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        for(int i=0; i<7; i++) {
            days.add(getDataForDate(date, data));

            cal.setTime(date);
            // Calendar.add(DATE) steps one local calendar day, including across month ends.
            cal.add(Calendar.DATE, 1);
            date = cal.getTime();
        }

        return days;
    }
}
