/*
 * Stand-in for the retail server's formatting utilities (stubs/).
 */
package ru.vallera.util;

import java.math.BigDecimal;

public class FormatUtil {

    /**
     * @param value an amount in minor units (kopecks)
     * @return the amount with two decimals, such as "150.00" for 15000
     */
    public static String formatCurrency(long value) {
        return BigDecimal.valueOf(value, 2).toPlainString();
    }
}
