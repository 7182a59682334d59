/*
 * Stand-in for the retail server's lenient parsers (stubs/): a value that is null or does not
 * parse gives the default.
 */
package ru.vallera.setretailx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseMethods {

    /**
     * @param time a time of day as HH:mm:ss
     * @return that time on 1 January 1970, or the default
     */
    public static Date parseTimeString2DateWithDefault(String time, Date defaultValue) {
        if (time == null) {
            return defaultValue;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            format.setLenient(false);
            return format.parse(time.trim());
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    public static int parseString2IntegerWithDef(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
