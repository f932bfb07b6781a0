package de.rennemex.mlfbase.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecipesHelper {
    // Erste Zahl im Text, optional mit Nachkommastellen ("1,5") oder als Bruch ("1/2")
    private static final Pattern NUMBER = Pattern.compile("(\\d+)(?:[.,](\\d+)|\\s*/\\s*(\\d+))?");

    /**
     * Reads the leading amount of a recipe quantity as a whole number for the shopping list:
     * "200" gives 200, "1,5" and "1/2" are rounded up (2, 1), a range "2-3" gives its first number.
     * Text without a number ("", "etwas") gives 0, which the shopping list does not show.
     */
    public static int getQuantityFromString(String quantity) {
        if (quantity == null) return 0;
        Matcher m = NUMBER.matcher(quantity);
        if (!m.find()) return 0;
        try {
            double value = Double.parseDouble(m.group(1) + (m.group(2) != null ? "." + m.group(2) : ""));
            if (m.group(3) != null && Double.parseDouble(m.group(3)) > 0) {
                value = value / Double.parseDouble(m.group(3));
            }
            return (int) Math.min(Math.ceil(value), 9999);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
