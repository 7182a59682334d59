/*
 * Stand-in for the retail server's locale factory (stubs/).
 */
package ru.vallera.util;

import java.util.Locale;

public class LocaleFactory {

    /**
     * @param locale a locale name such as "ru_RU" or "en"
     */
    public static Locale getLocale(String locale) {
        String[] parts = (locale == null ? "" : locale).split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
