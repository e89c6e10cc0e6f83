/*
 * Formats integers as English ordinals and amounts as short strings with K, M or B suffixes.
 */
package com.lanravo.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberUtils {

    public static String ordinal(int i) {
        String[] sufixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // Numbers ending in 11, 12 or 13 take "th" whatever their last digit: 112 gives 112th,
        // while 22 gives 22nd.
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];

        }
    }

    public static String formatTicketz(double value) {
        String s = "";

        DecimalFormat myFormatter = new DecimalFormat("#.##");
        // DOWN truncates rather than rounds, so 1.999 formats as 1.99.
        myFormatter.setRoundingMode(RoundingMode.DOWN);

        String formattedValue = "";
        String suffix = "";

        if (value < 0) {
            formattedValue += "-";
            value *= -1.0D;
        }

        if (value >= 1e9d) {
            value /= 1e9d;
            suffix = "B";
        } else if (value >= 1e6d) {
            value /= 1e6d;
            suffix = "M";
        } else if (value >= 1e3d) {
            value /= 1e3d;
            suffix = "K";
        }

        s = myFormatter.format(value);

        // Caps the digits shown. 12345 becomes 12.345, formatted as 12.34 and cut to 12.3, giving
        // 12.3K. 123456 gives 123.45, cut at the dot to 123K.
        if (s.length() > 4) {
            int j = s.indexOf(".");

            if (j != -1) {
                if (j < 3) {
                    s = s.substring(0, j + (4 - j));
                } else {
                    s = s.substring(0, j);
                }
            }

        }
        formattedValue = formattedValue + s + suffix;

        return formattedValue;
    }
}
