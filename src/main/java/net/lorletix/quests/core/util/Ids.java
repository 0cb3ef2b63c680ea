/*
 * Static checks and normalisers that keep config-supplied strings within bounds for path segments,
 * relative paths, file names, internal ids, table prefixes and command arguments. Each method
 * stands alone with no shared state and maps null input to false, null, an empty string or a
 * default instead of throwing.
 */
package net.lorletix.quests.core.util;

import java.util.Locale;

/** Pure identifier and filesystem rules. */
public final class Ids {
    /**
     * Ids longer than this are shortened by id to exactly this length.
     */
    public static final int MAX_ID = 96;

    private Ids() {}

    public static boolean safeSegment(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        return raw.indexOf('/') < 0 && raw.indexOf('\\') < 0 && raw.indexOf(':') < 0
            && raw.indexOf('\0') < 0 && !raw.equals(".") && !raw.equals("..");
    }

    public static boolean safeRelative(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // Backslashes count as separators, so ".." segments written with either slash are caught.
        // A single "." segment is still allowed.
        String value = raw.replace('\\', '/');
        if (value.startsWith("/") || value.contains(":") || value.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : value.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** File names are lowercased and restricted; internal IDs remain case-sensitive. */
    public static String file(String raw) {
        if (raw == null) {
            return null;
        }
        // For example, " My Quest! " becomes "my_quest_". Names made only of '_' and '-' are
        // rejected, and results are cut to 48 characters.
        String value = raw.trim().toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_-]", "_");
        if (value.isBlank() || value.chars().allMatch(c -> c == '_' || c == '-')) {
            return null;
        }
        return value.length() > 48 ? value.substring(0, 48) : value;
    }

    public static boolean isCleanFile(String raw) {
        String cleaned = file(raw);
        // True only when raw is already in final form apart from case. Surrounding spaces,
        // disallowed characters or more than 48 characters all make the cleaned value differ.
        return cleaned != null && cleaned.equals(raw == null ? null : raw.toLowerCase(Locale.ROOT));
    }

    public static String id(String raw) {
        if (raw == null) {
            return null;
        }
        if (raw.length() <= MAX_ID) {
            return raw;
        }
        // The suffix is 1 to 8 hex digits after one '~', so the kept prefix plus suffix is exactly
        // MAX_ID characters.
        String hash = Integer.toHexString(raw.hashCode());
        int keep = MAX_ID - hash.length() - 1;
        return raw.substring(0, keep) + '~' + hash;
    }

    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) {
            return "sq_";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_]", "");
        if (value.isBlank()) {
            return "sq_";
        }
        // A leading digit gets a 't' in front, so "1x" becomes "t1x"; the result is then capped at
        // 16 characters.
        if (Character.isDigit(value.charAt(0))) {
            value = "t" + value;
        }
        return value.length() > 16 ? value.substring(0, 16) : value;
    }

    public static String commandArgument(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return value.length() > 32 ? value.substring(0, 32) : value;
    }
}
