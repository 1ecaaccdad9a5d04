package uk.co.obvolia.myShiftPlanner;

/**
 * Settings from the top level of monthcaldata.json. Apart from hasProPack and debugMode, the
 * values are kept as the raw JSON strings.
 */
public class ConfigObject {
    public boolean hasProPack;
    /**
     * Holds the first three characters of the stored day name, e.g. "Mon".
     */
    public String firstDayOfWeek;
    public String displayLabel;
    public String showWeekNumbers;
    public String showTimeIn24Hours;
    public String overTimeColour;
    public String holidayColour;
    /**
     * The file's optional "DebugMode" flag, read by the later day widget in widget/.
     */
    public boolean debugMode;

    public ConfigObject(boolean hasProPack,
                        String firstDayOfWeek,
                        String displayLabel,
                        String showWeekNumbers,
                        String showTimeIn24Hours,
                        String overTimeColour,
                        String holidayColour)
    {
        this.hasProPack = hasProPack;
        this.firstDayOfWeek = firstDayOfWeek;
        this.displayLabel = displayLabel;
        this.showWeekNumbers = showWeekNumbers;
        this.showTimeIn24Hours = showTimeIn24Hours;
        this.overTimeColour = overTimeColour;
        this.holidayColour = holidayColour;
    }

    public ConfigObject(boolean hasProPack,
                        String firstDayOfWeek,
                        String displayLabel,
                        String showWeekNumbers,
                        String showTimeIn24Hours,
                        String overTimeColour,
                        String holidayColour,
                        boolean debugMode)
    {
        this(hasProPack, firstDayOfWeek, displayLabel, showWeekNumbers, showTimeIn24Hours, overTimeColour, holidayColour);
        this.debugMode = debugMode;
    }
}
