package de.rennemex.mlfbase.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecipesHelper {
    // Erste Zahl im Text: ganz ("200"), gemischter Bruch ("1 1/2"), mit Komma/Punkt ("0,5") oder Bruch ("1/2")
    private static final Pattern NUMBER = Pattern.compile("(\\d+)(?:\\s+(\\d+)\\s*/\\s*(\\d+)|[.,](\\d+)|\\s*/\\s*(\\d+))?");

    /**
     * Reads the leading amount of a recipe quantity as a whole number for the shopping list:
     * "200" gives 200, "0,5", "1/2" and "1 1/2" are rounded up (1, 1, 2), a range "2-3" gives its
     * first number. Text without a number ("", "etwas") gives 0, which the shopping list does not show.
     */
    public static int getQuantityFromString(String quantity) {
        Matcher m = NUMBER.matcher(quantity == null ? "" : quantity);
        if (!m.find()) return 0;
        try {
            double value = Double.parseDouble(m.group(1));
            if (m.group(2) != null && Double.parseDouble(m.group(3)) > 0) {
                value += Double.parseDouble(m.group(2)) / Double.parseDouble(m.group(3));
            } else if (m.group(4) != null) {
                value = Double.parseDouble(m.group(1) + "." + m.group(4));
            } else if (m.group(5) != null && Double.parseDouble(m.group(5)) > 0) {
                value = value / Double.parseDouble(m.group(5));
            }
            return (int) Math.min(Math.ceil(value), 9999);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
