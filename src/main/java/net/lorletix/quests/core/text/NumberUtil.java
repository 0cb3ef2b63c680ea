package net.lorletix.quests.core.text;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Amount parsing, percentages, locale number formatting and the progress bar.
 */
public final class NumberUtil {

    /** Static helpers only; the class is never instantiated. */
    private NumberUtil() {}

    /**
     * Reads a whole, non-negative amount such as {@code 64}, {@code 1_000},
     * {@code 5k}, {@code 1.5m} or {@code 2b} (k = thousand, m = million,
     * b = billion, any letter case). A decimal point is accepted only before a
     * suffix, and only when the result is whole; commas are never read, so
     * {@code 2,5} is left to the caller's own decimal reading.
     *
     * @return the amount, or {@code fallback} when the text is not such an amount
     */
    public static Long parseAmount(String text, Long fallback) {
        if (text == null) {
            return fallback;
        }
        // Underscores group digits as in Java literals: "1_000" is 1000.
        String value = text.trim().replace("_", "").toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return fallback;
        }
        long multiplier = switch (value.charAt(value.length() - 1)) {
            case 'k' -> 1_000L;
            case 'm' -> 1_000_000L;
            case 'b' -> 1_000_000_000L;
            default -> 1L;
        };
        String number = multiplier == 1L ? value : value.substring(0, value.length() - 1);
        // Digits with at most one point, and the point only together with a suffix.
        if (number.isEmpty() || !number.matches("\\d+(\\.\\d+)?|\\.\\d+")
                || (multiplier == 1L && number.indexOf('.') >= 0)) {
            return fallback;
        }
        try {
            BigDecimal amount = new BigDecimal(number).multiply(BigDecimal.valueOf(multiplier));
            // "1.2345k" is 1234.5, not a whole amount.
            return amount.stripTrailingZeros().scale() > 0 ? fallback : Long.valueOf(amount.longValueExact());
        } catch (ArithmeticException | NumberFormatException tooLarge) {
            return fallback;
        }
    }

    /**
     * A ratio as a whole percentage from 0 to 100. Rounds down, so 99.9 % shows
     * as 99 until the goal is really reached; ratios above 1 show 100.
     */
    public static int percent(double ratio) {
        if (Double.isNaN(ratio) || ratio <= 0) {
            return 0;
        }
        if (ratio >= 1) {
            return 100;
        }
        return (int) Math.floor(ratio * 100);
    }

    /** A number with the digit grouping of the locale, e.g. 12,500 or 12.500. */
    public static String format(long value, Locale locale) {
        // NumberFormat is not thread-safe, so each call gets its own instance.
        return NumberFormat.getIntegerInstance(locale == null ? Locale.ENGLISH : locale).format(value);
    }

    /**
     * A MiniMessage progress bar: {@code length} symbols, the reached part
     * made of {@code full} in green, the rest of {@code empty} in gray. The
     * symbols may carry their own MiniMessage colours, which win over these.
     * The ratio is clamped to 0..1 and rounded down like {@link #percent}.
     */
    public static String bar(double ratio, int length, String full, String empty) {
        int size = Math.max(1, length);
        double clamped = Double.isNaN(ratio) ? 0 : Math.max(0, Math.min(1, ratio));
        int filled = clamped >= 1 ? size : (int) Math.floor(clamped * size);
        StringBuilder bar = new StringBuilder();
        if (filled > 0) {
            bar.append("<green>").append(repeat(full, filled)).append("</green>");
        }
        if (filled < size) {
            bar.append("<gray>").append(repeat(empty, size - filled)).append("</gray>");
        }
        return bar.toString();
    }

    private static String repeat(String symbol, int times) {
        return (symbol == null || symbol.isEmpty() ? "|" : symbol).repeat(times);
    }
}
