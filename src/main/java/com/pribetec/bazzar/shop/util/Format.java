package com.pribetec.bazzar.shop.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting shared by messages and GUIs.
 */
public final class Format {

    private Format() {}

    /**
     * Grouped by thousands with at most two decimals and no trailing zeros, whatever the server's
     * locale: 2.5 → "2.5", 160 → "160", 1234.5 → "1,234.5". Halves round up, so 0.125 → "0.13".
     */
    public static String price(double value) {
        // DecimalFormat is not thread-safe, so each call builds its own and any thread may call
        // this. Locale.ROOT fixes ',' for grouping and '.' for decimals.
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
