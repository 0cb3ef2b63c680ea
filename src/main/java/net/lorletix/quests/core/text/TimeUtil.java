/*
 * Static helpers that turn config text into durations, dates, zones, weekdays and times, work out
 * reset periods, and render durations for display. Period names are first folded by normalise into
 * DAILY, WEEKLY, MONTHLY, YEARLY or NEVER. cycleKey then names the period a moment falls in, and
 * cycleEnd gives the moment that period ends. Both shift the day by the same reset-time rule, so
 * the key changes at the moment cycleEnd reports. The zone-taking overloads read the clock and
 * delegate to the LocalDateTime variants, which take the time as an argument. Unreadable input
 * yields null, 0 or a supplied fallback instead of an exception.
 */
package net.lorletix.quests.core.text;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * Parsing, formatting, and resets.
 */
public final class TimeUtil {

    private TimeUtil() {}

    /**
     * Parses shorthand such as {@code 10s}, {@code 5m}, {@code 2h30m},
     * {@code 1d12h}. Bare numbers are seconds. {@code null} when it cannot
     * be read.
     */
    public static Duration parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (value.isEmpty()) {
            return null;
        }
        // A string made only of digits is read whole as seconds, so "90" gives 90 seconds.
        if (value.chars().allMatch(Character::isDigit)) {
            return Duration.ofSeconds(Long.parseLong(value));
        }

        // Digits build up in number until a unit letter multiplies them into millis. For example,
        // "2h30m" gives 2 × 3,600,000 + 30 × 60,000 = 9,000,000 ms.
        long millis = 0;
        long number = 0;
        boolean sawDigit = false;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                sawDigit = true;
                continue;
            }
            // A unit letter with no digits before it, as in "h5" or "5hh", makes the whole text
            // unreadable.
            if (!sawDigit) {
                return null;
            }
            // "ms" must be tried before "m" or the millisecond part is lost.
            long unit;
            if (c == 'm' && index + 1 < value.length() && value.charAt(index + 1) == 's') {
                unit = 1;
                // Skips the 's' so it is not read a second time as a seconds unit; "500ms" gives
                // 500 ms.
                index++;
            } else {
                unit = switch (c) {
                    case 's' -> 1_000L;
                    case 'm' -> 60_000L;
                    case 'h' -> 3_600_000L;
                    case 'd' -> 86_400_000L;
                    case 'w' -> 7 * 86_400_000L;
                    default -> -1L;
                };
            }
            // Any letter other than s, m, h, d, w or the pair ms rejects the whole text.
            if (unit < 0) {
                return null;
            }
            millis += number * unit;
            number = 0;
            sawDigit = false;
        }
        // Trailing digits with no unit count as seconds, so "1m30" gives 60,000 + 30,000 = 90,000
        // ms.
        if (sawDigit) {
            millis += number * 1_000;
        }
        return Duration.ofMillis(millis);
    }

    /**
     * Parses an absolute date/time in local calendar coordinates.
     */
    public static LocalDateTime parseDate(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Either a space or 'T' may separate date and time: the text is normalised to a space for
        // the length checks, then back to 'T' for the patterns.
        String value = text.trim().replace('T', ' ');
        try {
            // Length picks the shape. Up to 10 characters is a bare date at midnight, up to 16
            // adds hours and minutes, and anything longer must carry seconds. Any parse failure
            // returns null.
            if (value.length() <= 10) {
                return LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
            }
            if (value.length() <= 16) {
                return LocalDateTime.parse(value.replace(' ', 'T'), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
            }
            return LocalDateTime.parse(value.replace(' ', 'T'), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Converts local calendar coordinates to epoch milliseconds in the given zone, using the
     * system zone when the zone is null. A null date gives 0, the value that cycleEndMillis and
     * date treat as none.
     */
    public static long toMillis(LocalDateTime date, ZoneId zone) {
        if (date == null) {
            return 0L;
        }
        return date.atZone(zone == null ? ZoneId.systemDefault() : zone)
            .toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------------
    // Periods
    // ---------------------------------------------------------------------

    /** A timezone id, tolerating {@code system} and anything invalid. */
    public static ZoneId zone(String id) {
        // Null, blank, "system" (any case) and any id that ZoneId.of rejects all fall back to the
        // JVM default zone.
        if (id == null || id.isBlank() || id.equalsIgnoreCase("system")) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(id.trim());
        } catch (Exception exception) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Stable identity of the period {@code now} belongs to.
     */
    public static String cycleKey(String period, ZoneId zone, LocalTime resetAt,
        DayOfWeek weekStart) {
        return cycleKey(period, LocalDateTime.now(zone == null ? ZoneId.systemDefault() : zone),
            resetAt, weekStart);
    }

    /** Deterministic variant taking an explicit local time. */
    public static String cycleKey(String period, LocalDateTime now, LocalTime resetAt, DayOfWeek weekStart) {
        // A null reset time means the period turns over at midnight.
        LocalTime reset = resetAt == null ? LocalTime.MIDNIGHT : resetAt;
        // A reset at 05:00 makes 04:59 belong to the previous day.
        LocalDate effective = now.toLocalTime().isBefore(reset)
            ? now.toLocalDate().minusDays(1) : now.toLocalDate();

        // DAILY keys are the ISO date, WEEKLY the week-based year plus "-W" and a two-digit week,
        // MONTHLY the year and two-digit month, and YEARLY the year. Every non-repeating period
        // shares the constant "once".
        return switch (normalise(period)) {
            case "DAILY" -> effective.toString();
            case "WEEKLY" -> {
                // Weeks start on weekStart (Monday when null), and week 1 is the first week with
                // at least four days in the new year. Days at a year edge can therefore carry the
                // neighbouring year's number.
                var fields = WeekFields.of(weekStart == null ? DayOfWeek.MONDAY : weekStart, 4);
                yield effective.get(fields.weekBasedYear()) + "-W"
                    + String.format("%02d", effective.get(fields.weekOfWeekBasedYear()));
            }
            case "MONTHLY" -> String.format("%04d-%02d",
                effective.getYear(), effective.getMonthValue());
            case "YEARLY" -> String.valueOf(effective.getYear());
            default -> "once";
        };
    }

    /**
     * When the current period next resets (epoch millis), or 0 when it never does.
     */
    public static long cycleEndMillis(String period, ZoneId zone, LocalTime resetAt, DayOfWeek weekStart) {
        // The same resolved zone is used both to read now and to convert the end back to millis,
        // so the two agree.
        ZoneId resolvedZone = zone == null ? ZoneId.systemDefault() : zone;
        LocalDateTime end = cycleEnd(period, LocalDateTime.now(resolvedZone), resetAt, weekStart);
        // 0 stands for a period that never ends, which date renders as "-".
        return end == null ? 0L : toMillis(end, resolvedZone);
    }

    /** Deterministic variant of {@link #cycleEndMillis}. {@code null} means the period never repeats. */
    public static LocalDateTime cycleEnd(String period, LocalDateTime now, LocalTime resetAt, DayOfWeek weekStart) {
        // effective is the date of the next reset: today while the reset time has not yet passed,
        // otherwise tomorrow. At exactly the reset time it is already tomorrow.
        LocalTime reset = resetAt == null ? LocalTime.MIDNIGHT : resetAt;
        LocalDate effective = now.toLocalTime().isBefore(reset)
            ? now.toLocalDate() : now.toLocalDate().plusDays(1);

        return switch (normalise(period)) {
            case "DAILY" -> effective.atTime(reset);
            case "WEEKLY" -> {
                DayOfWeek start = weekStart == null ? DayOfWeek.MONDAY : weekStart;
                LocalDate date = effective;
                // Walks forward at most six days to the first weekStart on or after effective. For
                // example, with weekStart Monday, reset at midnight and now Monday 10:00,
                // effective is Tuesday and the end falls on the following Monday.
                while (date.getDayOfWeek() != start) {
                    date = date.plusDays(1);
                }
                yield date.atTime(reset);
            }
            // The day before is the day cycleKey names, so the month or year is the current one.
            case "MONTHLY" -> effective.minusDays(1).withDayOfMonth(1).plusMonths(1).atTime(reset);
            case "YEARLY" -> effective.minusDays(1).withDayOfYear(1).plusYears(1).atTime(reset);
            // NEVER and every unknown name yield null, which cycleEndMillis turns into 0.
            default -> null;
        };
    }

    /**
     * Accepts the same aliases as normalise plus NEVER and NONE. This lets callers tell a
     * deliberate one-off from an unrecognised name, which normalise also maps to NEVER.
     */
    public static boolean isKnownPeriod(String period) {
        if (period == null) {
            return false;
        }
        return switch (period.trim().toUpperCase(Locale.ROOT)) {
            case "DAILY", "DAY", "WEEKLY", "WEEK", "MONTHLY", "MONTH",
                "YEARLY", "YEAR", "ANNUAL", "NEVER", "NONE" -> true;
            default -> false;
        };
    }

    public static boolean repeats(String period) {
        return switch (normalise(period)) {
            case "DAILY", "WEEKLY", "MONTHLY", "YEARLY" -> true;
            default -> false;
        };
    }

    /**
     * Case and surrounding spaces are ignored; null and every unrecognised name become NEVER.
     */
    public static String normalise(String period) {
        if (period == null) {
            return "NEVER";
        }
        return switch (period.trim().toUpperCase(Locale.ROOT)) {
            case "DAILY", "DAY" -> "DAILY";
            case "WEEKLY", "WEEK" -> "WEEKLY";
            case "MONTHLY", "MONTH" -> "MONTHLY";
            case "YEARLY", "YEAR", "ANNUAL" -> "YEARLY";
            default -> "NEVER";
        };
    }

    /** Calendar-day key using the same local reset rule as every other period. */
    public static String dayKey(ZoneId zone, LocalTime resetAt) {
        // A daily key does not depend on the week start, so Monday only fills the argument.
        return cycleKey("DAILY", zone, resetAt, DayOfWeek.MONDAY);
    }

    // ---------------------------------------------------------------------
    // Formatting
    // ---------------------------------------------------------------------

    /**
     * Renders a duration such as {@code 5s}, {@code 1h 2m} or {@code 1d 3h}.
     * Hours are shown below a week, minutes only below a day, and seconds only
     * when nothing larger is shown. Unit names come from the messages when present.
     */
    public static String format(Duration duration, MessageService messages, String localeTag) {
        // Null and negative durations render as zero, and getSeconds drops any sub-second part.
        Duration value = duration == null || duration.isNegative()
            ? Duration.ZERO : duration;
        long total = value.getSeconds();
        // Splits total seconds into units. For example, 90,061 s is 1 day, 1 hour, 1 minute and 1
        // second, which renders as "1d 1h" because minutes are hidden once days are shown.
        long days = total / 86_400;
        long hours = total % 86_400 / 3_600;
        long minutes = total % 3_600 / 60;
        long seconds = total % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            append(text, days, word(messages, localeTag, "day"));
        }
        // Hours are dropped from a week upward, so 8 days 3 hours renders as just "8d".
        if (hours > 0 && days < 7) {
            append(text, hours, word(messages, localeTag, "hour"));
        }
        if (minutes > 0 && days == 0) {
            append(text, minutes, word(messages, localeTag, "minute"));
        }
        // Seconds appear only when nothing larger did, so 3,600 s gives "1h" and 0 gives "0s".
        if (text.isEmpty()) {
            append(text, Math.max(seconds, 0), word(messages, localeTag, "second"));
        }
        return text.toString();
    }

    /**
     * Parts are separated by one space, and each number is glued to its unit word, as in "1h 2m".
     */
    private static void append(StringBuilder text, long value, String unit) {
        if (!text.isEmpty()) {
            text.append(' ');
        }
        text.append(value).append(unit);
    }

    /**
     * Looks up common.time.<unit> for the locale. When there are no messages or no entry, it falls
     * back to the unit's first letter: d, h, m or s.
     */
    private static String word(MessageService messages, String localeTag, String unit) {
        String key = "common.time." + unit;
        String raw = messages == null ? null : messages.rawOrNull(localeTag, key);
        return raw == null ? unit.substring(0, 1) : raw;
    }

    /** Fixed English shorthand for contexts without a player or messages. */
    public static String compact(Duration duration) {
        if (duration == null || duration.isNegative()) {
            return "0s";
        }
        // Shows at most the two largest units and truncates the rest: 90,061 s gives "1d 1h",
        // 3,725 s gives "1h 2m", and 125 s gives "2m 5s".
        long total = duration.getSeconds();
        if (total >= 86_400) {
            return total / 86_400 + "d " + (total % 86_400) / 3_600 + "h";
        }
        if (total >= 3_600) {
            return total / 3_600 + "h " + (total % 3_600) / 60 + "m";
        }
        if (total >= 60) {
            return total / 60 + "m " + total % 60 + "s";
        }
        return total + "s";
    }

    /** {@code 4h 12m} until the instant, or {@code 0s} once it has arrived. */
    public static String until(long epochMillis) {
        // Reads the wall clock on every call. A remainder under one second reaches compact as zero
        // whole seconds and also renders "0s".
        long remaining = epochMillis - System.currentTimeMillis();
        return remaining <= 0 ? "0s" : compact(Duration.ofMillis(remaining));
    }

    public static String date(long epochMillis, ZoneId zone, Locale locale) {
        // Zero or negative millis, such as the no-end value from cycleEndMillis, render as "-".
        if (epochMillis <= 0) {
            return "-";
        }
        // Renders day/month/year and 24-hour time in the given zone, using the English locale and
        // the system zone when those are null.
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", locale == null
                ? Locale.ENGLISH : locale)
            .withZone(zone == null ? ZoneId.systemDefault() : zone)
            .format(Instant.ofEpochMilli(epochMillis));
    }

    public static DayOfWeek dayOfWeek(String name, DayOfWeek fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            // Matches enum names in any case, such as "monday"; abbreviations like "mon" fail and
            // return the fallback.
            return DayOfWeek.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            return fallback;
        }
    }

    public static LocalTime time(String value, LocalTime fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            String text = value.trim();
            // Only the first five characters are parsed, so "05:00:30" reads as 05:00. Text
            // shorter than five characters makes substring throw, which returns the fallback.
            return LocalTime.parse(text.length() == 5 ? text : text.substring(0, 5));
        } catch (Exception exception) {
            return fallback;
        }
    }
}
