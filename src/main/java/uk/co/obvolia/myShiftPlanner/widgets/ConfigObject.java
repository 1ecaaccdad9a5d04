/*
 * Holds six user settings read from the top level of the calendar data file, all kept as strings
 * exactly as passed in; getConfigData cuts the first day of the week to three characters before
 * building it.
 */
package uk.co.obvolia.myshiftplanner.widgets;

public class ConfigObject {
        public String firstDayOfWeek;
        public String displayLabel;
        public String showWeekNumbers;
        public String showTimeIn24Hours;
        public String overTimeColour;
        public String holidayColour;

        public ConfigObject(String firstDayOfWeek, String displayLabel, String showWeekNumbers, String showTimeIn24Hours, String overTimeColour, String holidayColour) {
            this.firstDayOfWeek = firstDayOfWeek;
            this.displayLabel = displayLabel;
            this.showWeekNumbers = showWeekNumbers;
            this.showTimeIn24Hours = showTimeIn24Hours;
            this.overTimeColour = overTimeColour;
            this.holidayColour  = holidayColour;
        }
}
