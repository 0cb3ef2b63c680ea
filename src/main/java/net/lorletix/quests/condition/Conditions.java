/*
 * Turns configuration lines such as "level: >=20" or "!world: nether" into Condition objects and
 * evaluates lists of them against a player and an optional location. parse splits each line at its
 * first colon into a lower-cased head and a body, strips any negation prefix, and hands both to
 * build, which picks one nested record per head; negated results are wrapped in Negated. Each
 * record reads live state through QuestsCore services or the Bukkit API at test time, so nothing
 * is cached between evaluations. all and firstUnmet walk a parsed list in order and stop at the
 * first condition that fails or throws.
 */
package net.lorletix.quests.condition;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Parses the condition syntax into {@link Condition}s, one string per
 * line, every one an implicit AND (prefix a line with {@code not-} or {@code !} to negate it).
 *
 * <pre>
 * permission: foo.bar      world: world      biome: plains,desert
 * y: 60..200               level: >=20       island-level: >=5
 * weather: rain            time: 12000..18000
 * quest-done: starter      money: >=1000     region: spawn,market
 * placeholder: %player_world%=world         papi: ...
 * date: 2024-04-20..2024-05-01  chance: 50  premium: true
 * scmd: ...                not-permission: vanish.true
 * </pre>
 */
public final class Conditions {

    private Conditions() {
    }

    /**
     * Lines that are blank or whose head is unknown come back null from the single-line parse and
     * are skipped, so the result can be shorter than the input; a null list gives an empty,
     * mutable list.
     */
    public static List<Condition> parse(QuestsCore core, List<String> lines, String describe) {
        List<Condition> out = new ArrayList<>();
        if (lines == null) {
            return out;
        }
        for (String line : lines) {
            Condition condition = parse(core, line, describe);
            if (condition != null) {
                out.add(condition);
            }
        }
        return out;
    }

    /**
     * Only the first colon splits the line, so a body may contain further colons; a line with no
     * colon gets an empty body. For "!World: nether" the head becomes "world", the inner condition
     * keeps "World: nether" as its raw text, and the caller gets Negated whose raw is "not-World:
     * nether". The describe text only labels the warning logged for an unknown head.
     */
    public static Condition parse(QuestsCore core, String line, String describe) {
        if (line == null || line.isBlank()) {
            return null;
        }
        String raw = line.trim();

        int colon = raw.indexOf(':');
        String head = (colon < 0 ? raw : raw.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        String body = colon < 0 ? "" : raw.substring(colon + 1).trim();

        boolean negate = false;
        if (head.startsWith("not-") || head.startsWith("!")) {
            negate = true;
            // A "!" prefix is one character and "not-" is four, which is why the same two lengths
            // are cut from raw below.
            head = head.startsWith("!") ? head.substring(1) : head.substring(4);
        }

        // The inner condition keeps the line without its prefix; Negated adds "not-" back.
        Condition condition = build(head, body, negate ? raw.substring(raw.startsWith("!") ? 1 : 4) : raw);
        if (condition == null) {
            core.logger().warning("[condition] " + describe + ": unknown requirement '" + raw + "'. It will be ignored.");
            return null;
        }
        return negate ? new Negated(condition) : condition;
    }

    private static Condition build(String head, String body, String raw) {
        // Several heads are aliases of one record. Returning null for an unknown head is what
        // makes parse log a warning and drop the line.
        return switch (head) {
            case "permission", "perm" -> new Permission(raw, body);
            case "world" -> new InWorld(raw, split(body));
            case "gamemode", "mode" -> new InGameMode(raw, split(body));
            case "biome" -> new InBiome(raw, split(body));
            case "region" -> new InRegion(raw, split(body));
            case "y", "height" -> new Range(raw, body, Range.Target.HEIGHT);
            case "time" -> new Range(raw, body, Range.Target.TIME);
            case "weather" -> new InWeather(raw, body);
            case "level" -> new Comparison(raw, body, Comparison.Source.LEVEL);
            case "money", "balance" -> new Comparison(raw, body, Comparison.Source.MONEY);
            case "island-level" -> new Comparison(raw, body, Comparison.Source.ISLAND_LEVEL);
            case "playtime" -> new Comparison(raw, body, Comparison.Source.PLAYTIME);
            case "online" -> new Comparison(raw, body, Comparison.Source.ONLINE);
            case "quests-completed" -> new Comparison(raw, body, Comparison.Source.QUESTS_DONE);
            case "quest-done", "quest" -> new QuestDone(raw, body);
            // Any body other than "false" in any case, including an empty one, asks for premium to
            // be active.
            case "premium" -> new IsPremium(raw, !body.equalsIgnoreCase("false"));
            case "placeholder", "papi" -> new PlaceholderCheck(raw, body);
            case "date" -> new DateRange(raw, body);
            case "chance" -> new Chance(raw, body);
            case "scmd", "shadowcommand", "script" -> new ScriptCheck(raw, body);
            default -> null;
        };
    }

    /**
     * Splits a comma list and drops empty pieces, so "plains, ,desert" yields [plains, desert]. A
     * blank body gives an empty list, and the list-based records then never match.
     */
    private static List<String> split(String body) {
        if (body == null || body.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : body.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /**
     * Evaluate every condition as an AND. A condition that throws is treated as
     * unmet and reported.
     */
    public static boolean all(QuestsCore core, List<Condition> conditions, Player player, Location where) {
        // An empty or null list counts as met, so something with no requirements is always
        // allowed.
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        for (Condition condition : conditions) {
            try {
                // Evaluation stops at the first failure, so later conditions, including a Chance
                // draw, are not tested once an earlier one fails.
                if (!condition.test(core, player, where)) {
                    return false;
                }
            } catch (Exception ex) {
                // Unlike firstUnmet, this path sends the exception to the error reporter before
                // treating the condition as unmet.
                core.errors().report(ex, "condition " + condition.raw());
                return false;
            }
        }
        return true;
    }

    /**
     * The first condition that is not met (or that throws), or null when they all are.
     */
    public static Condition firstUnmet(QuestsCore core, List<Condition> conditions, Player player, Location where) {
        // Mirrors all but returns the failing condition itself, whose messageKey and placeholders
        // a caller can use to explain the refusal; exceptions are not reported here.
        if (conditions == null) {
            return null;
        }
        for (Condition condition : conditions) {
            try {
                if (!condition.test(core, player, where)) {
                    return condition;
                }
            } catch (Exception ex) {
                return condition;
            }
        }
        return null;
    }

    /* --------- inverter ---------- */

    record Negated(Condition inner) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // Pure inversion, so a condition that fails because the player or location is missing
            // passes when negated, for example "not-permission: x" with a null player is true.
            return !inner.test(core, player, where);
        }

        @Override
        public String messageKey() {
            return "condition.not";
        }

        @Override
        public Object[] placeholders() {
            // Reuses the inner line as the "what" value so the message can show the requirement
            // that must not hold.
            return new Object[]{"what", inner.raw()};
        }

        @Override
        public String raw() {
            return "not-" + inner.raw();
        }
    }

    /* --------- implementations ---------- */

    record Permission(String raw, String node) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // A null player fails rather than throwing.
            return player != null && player.hasPermission(node);
        }

        @Override
        public String messageKey() {
            return "condition.permission";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"perm", node};
        }
    }

    record InWorld(String raw, List<String> worlds) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // An explicit location takes precedence over where the player stands; the player is
            // only a fallback.
            Location at = where != null ? where : (player == null ? null : player.getLocation());
            if (at == null || at.getWorld() == null) {
                return false;
            }
            // World names are compared ignoring case, so "World_Nether" in the config matches
            // "world_nether".
            String name = at.getWorld().getName();
            for (String world : worlds) {
                if (world.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String messageKey() {
            return "condition.world";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"world", String.join(", ", worlds)};
        }
    }

    record InGameMode(String raw, List<String> modes) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            if (player == null) {
                return false;
            }
            GameMode current = player.getGameMode();
            for (String mode : modes) {
                // Config values are matched against the enum constant name ignoring case, so
                // "survival" matches SURVIVAL.
                if (mode.equalsIgnoreCase(current.name())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String messageKey() {
            return "condition.gamemode";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"gamemode", String.join(", ", modes)};
        }
    }

    record InBiome(String raw, List<String> biomes) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            Location at = where != null ? where : (player == null ? null : player.getLocation());
            if (at == null) {
                return false;
            }
            try {
                // The key part of the biome's namespaced key is the bare name, e.g. "plains", so
                // config values are written without a namespace.
                String biome = at.getBlock().getBiome().getKey().getKey();
                for (String wanted : biomes) {
                    if (wanted.equalsIgnoreCase(biome)) {
                        return true;
                    }
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override
        public String messageKey() {
            return "condition.biome";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"biome", String.join(", ", biomes)};
        }
    }

    /**
     * A player matches when they stand in any region whose id (lower-cased) is on the list.
     */
    record InRegion(String raw, List<String> regions) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            Location at = where != null ? where : (player == null ? null : player.getLocation());
            if (at == null) {
                return false;
            }
            // The wanted set is rebuilt from the configured ids on every test; ids returned by the
            // region service are looked up as given, without lower-casing.
            Set<String> wanted = new HashSet<>();
            for (String id : regions) {
                wanted.add(id.toLowerCase(Locale.ROOT));
            }
            for (String region : core.regions().regionsAt(at)) {
                if (wanted.contains(region)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String messageKey() {
            return "condition.region";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"region", String.join(", ", regions)};
        }
    }

    /** A numeric range read off either the player's height or the world time. */
    record Range(String raw, String value, Target target) implements Condition {
        enum Target {HEIGHT, TIME}

        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // Bounds are re-parsed on each call; a body that does not form a range makes the
            // condition pass rather than fail.
            double[] bounds = bounds(value);
            if (bounds == null) {
                return true;
            }
            double number;
            Location at = where != null ? where : (player == null ? null : player.getLocation());
            if (target == Target.HEIGHT) {
                if (at == null) {
                    return false;
                }
                number = at.getY();
            } else {
                if (at == null || at.getWorld() == null) {
                    return false;
                }
                // World time is the tick count within the day, so "time: 12000..18000" selects
                // part of the day-night cycle rather than real clock time.
                number = at.getWorld().getTime();
            }
            // Both ends are inclusive: with bounds 60..200 a Y of exactly 200.0 passes.
            return number >= bounds[0] && number <= bounds[1];
        }

        /**
         * Turns "a..b" or "a-b" into a sorted pair, or returns null when there is no separator or
         * a side is not a number. Example "-64..0" becomes "-64-0"; the search starts after the
         * leading minus, finds the dash at index 3, and yields [-64, 0]. "200..60" is swapped to
         * [60, 200]; "100" alone returns null.
         */
        static double[] bounds(String text) {
            String trimmed = text.replace("..", "-").trim();
            // A leading minus belongs to a negative lower bound, not the separator.
            int dash = trimmed.indexOf('-', trimmed.startsWith("-") ? 1 : 0);
            if (dash < 0) {
                return null;
            }
            try {
                double low = Double.parseDouble(trimmed.substring(0, dash).trim());
                double high = Double.parseDouble(trimmed.substring(dash + 1).trim());
                return low <= high ? new double[]{low, high} : new double[]{high, low};
            } catch (NumberFormatException garbage) {
                return null;
            }
        }

        @Override
        public String messageKey() {
            return target == Target.HEIGHT ? "condition.height" : "condition.time";
        }

        @Override
        public Object[] placeholders() {
            double[] bounds = bounds(value);
            if (bounds == null) {
                return new Object[0];
            }
            // Casting to long truncates, so a bound of 60.5 is shown as 60; an unparsable range
            // gives no placeholders at all.
            return new Object[]{"min", String.valueOf((long) bounds[0]), "max", String.valueOf((long) bounds[1])};
        }
    }

    record InWeather(String raw, String weather) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            Location at = where != null ? where : (player == null ? null : player.getLocation());
            if (at == null || at.getWorld() == null) {
                return false;
            }
            boolean raining = at.getWorld().hasStorm();
            // Each weather keyword has three accepted spellings; any other value does not restrict
            // the condition and passes.
            return switch (weather.toLowerCase(Locale.ROOT)) {
                case "rain", "storm", "pioggia" -> raining;
                case "clear", "sun", "sereno" -> !raining;
                default -> true;
            };
        }

        @Override
        public String messageKey() {
            return "condition.weather";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"weather", weather};
        }
    }

    /** A live value compared to a number, everything read off live server state. */
    record Comparison(String raw, String value, Source source) implements Condition {
        enum Source {LEVEL, MONEY, ISLAND_LEVEL, PLAYTIME, ONLINE, QUESTS_DONE}

        /**
         * Two-character operators come before their one-character prefixes so ">=" is not read as
         * ">" followed by "=5".
         */
        private static final String[] OPERATORS = {">=", "<=", "!=", "==", ">", "<", "="};

        /**
         * The first matching operator wins and "==" is folded into "="; text with no leading
         * operator means at least, so "20" behaves like ">=20".
         */
        static String operatorOf(String text) {
            String trimmed = text == null ? "" : text.trim();
            for (String operator : OPERATORS) {
                if (trimmed.startsWith(operator)) {
                    return operator.equals("==") ? "=" : operator;
                }
            }
            return ">=";
        }

        /**
         * Strips the same leading operator and accepts a comma decimal separator, so "<= 1,5"
         * gives 1.5. Unparsable text yields NaN, which test treats as pass.
         */
        static double numberOf(String text) {
            String trimmed = text == null ? "" : text.trim();
            for (String operator : OPERATORS) {
                if (trimmed.startsWith(operator)) {
                    trimmed = trimmed.substring(operator.length()).trim();
                    break;
                }
            }
            try {
                return Double.parseDouble(trimmed.replace(',', '.'));
            } catch (NumberFormatException nan) {
                return Double.NaN;
            }
        }

        /**
         * An unrecognised operator falls back to at-least; operatorOf never produces one, so this
         * only guards direct calls.
         */
        static boolean compare(double current, String operator, double wanted) {
            return switch (operator) {
                case ">" -> current > wanted;
                case "<" -> current < wanted;
                case ">=" -> current >= wanted;
                case "<=" -> current <= wanted;
                case "=" -> current == wanted;
                case "!=" -> current != wanted;
                default -> current >= wanted;
            };
        }

        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            double wanted = numberOf(value);
            if (Double.isNaN(wanted)) {
                // A value with no readable number does not restrict the condition and passes.
                return true;
            }
            String operator = operatorOf(value);
            double current = switch (source) {
                // A missing player reads as 0 for every per-player source, so "<=5" can still pass
                // without a player; ONLINE needs no player.
                case LEVEL -> player == null ? 0 : player.getLevel();
                case MONEY -> player == null ? 0 : core.economy().balance(player.getUniqueId());
                case ISLAND_LEVEL -> player == null ? 0 : core.skyblock().islandLevel(player.getUniqueId());
                // The statistic is divided by 20 and then by 60, so 72000 yields 60.0 and
                // "playtime: >=60" compares against that figure.
                case PLAYTIME -> player == null ? 0 : player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20.0 / 60.0;
                case ONLINE -> Bukkit.getOnlinePlayers().size();
                case QUESTS_DONE -> player == null ? 0 : core.quests().completedEver(player.getUniqueId());
            };
            return compare(current, operator, wanted);
        }

        @Override
        public String messageKey() {
            // Derives the key from the source name, so ISLAND_LEVEL maps to
            // "condition.island-level" and QUESTS_DONE to "condition.quests-done".
            return "condition." + source.name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"value", value};
        }
    }

    record QuestDone(String raw, String questId) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            return player != null && core.quests().hasCompleted(player.getUniqueId(), questId);
        }

        @Override
        public String messageKey() {
            return "condition.quest-done";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"quest", questId};
        }
    }

    record IsPremium(String raw, boolean wanted) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // Ignores the player and location entirely; the result depends only on the license
            // state and the wanted flag.
            return core.licenses().isPremium() == wanted;
        }

        @Override
        public String messageKey() {
            return "condition.premium";
        }
    }

    /** PlaceholderAPI value compared with an operator, or just required to resolve non-blank. */
    record PlaceholderCheck(String raw, String expression) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            if (player == null) {
                return false;
            }
            // The whole expression, operator and right-hand side included, is resolved first, so
            // the split happens on the resolved text.
            String resolved = core.placeholders().resolve(player, expression);

            // The first operator found after the start splits the resolved text into both sides.
            String operator = null;
            // Operators are tried in list order, not by position, and one at index 0 is skipped.
            // Example: "%player_world%=world" resolving to "world=world" finds no ">=", "<=",
            // "!=", "==", ">" or "<", then "=" at index 5, and compares "world" with "world".
            for (String candidate : new String[]{">=", "<=", "!=", "==", ">", "<", "="}) {
                int at = resolved.indexOf(candidate);
                if (at > 0) {
                    operator = candidate;
                    String left = resolved.substring(0, at).trim();
                    String right = resolved.substring(at + candidate.length()).trim();
                    return compare(left, right, candidate);
                }
            }
            // With no operator the condition only requires the placeholder to resolve to something
            // non-blank.
            return operator == null && !resolved.isBlank();
        }

        private static boolean compare(String left, String right, String operator) {
            try {
                // Both sides must parse as numbers, with comma decimals accepted, for a numeric
                // comparison; otherwise the catch falls back to text.
                double a = Double.parseDouble(left.replace(',', '.'));
                double b = Double.parseDouble(right.replace(',', '.'));
                return switch (operator) {
                    case ">" -> a > b;
                    case "<" -> a < b;
                    case ">=" -> a >= b;
                    case "<=" -> a <= b;
                    case "=", "==" -> a == b;
                    case "!=" -> a != b;
                    default -> a >= b;
                };
            } catch (NumberFormatException notNumbers) {
                // In the text fallback every operator except "!=" means case-insensitive equality,
                // so ">" between two words acts like "=".
                boolean equal = left.equalsIgnoreCase(right);
                return operator.equals("!=") ? !equal : equal;
            }
        }

        @Override
        public String messageKey() {
            return "condition.placeholder";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"what", expression};
        }
    }

    /** {@code yyyy-MM-dd..yyyy-MM-dd}, or a single date for one exact day; malformed values pass. */
    record DateRange(String raw, String value) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            // ".." is swapped for "|" before splitting because ISO dates themselves contain
            // dashes, which rules out splitting on a dash.
            String trimmed = value.replace("..", "|").trim();
            int sep = trimmed.indexOf('|');
            // Today is taken in the configured zone, so near midnight the answer follows that zone
            // rather than the server's default.
            LocalDate today = LocalDate.now(core.settings().zone());
            try {
                if (sep < 0) {
                    LocalDate exact = LocalDate.parse(trimmed);
                    return today.equals(exact);
                }
                LocalDate from = LocalDate.parse(trimmed.substring(0, sep).trim());
                LocalDate to = LocalDate.parse(trimmed.substring(sep + 1).trim());
                // Both ends are inclusive: "2024-04-20..2024-05-01" passes on the 20th and on the
                // 1st.
                return !today.isBefore(from) && !today.isAfter(to);
            } catch (Exception malformed) {
                // Any parse failure makes the condition pass rather than block.
                return true;
            }
        }

        @Override
        public String messageKey() {
            return "condition.date";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"what", value};
        }
    }

    /** Random gate, re-drawn every time it is tested. */
    record Chance(String raw, String value) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            try {
                // A percent sign and comma decimals are tolerated, so "12,5%" reads as 12.5.
                double percent = Double.parseDouble(value.replace("%", "").replace(',', '.').trim());
                // nextDouble is in [0, 1), so "chance: 0" never passes, "chance: 100" always
                // passes and "chance: 25" passes about a quarter of the time. A non-number passes.
                return ThreadLocalRandom.current().nextDouble() * 100.0 < percent;
            } catch (NumberFormatException notANumber) {
                return true;
            }
        }

        @Override
        public String messageKey() {
            return "condition.chance";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"what", value};
        }
    }

    record ScriptCheck(String raw, String expression) implements Condition {
        @Override
        public boolean test(QuestsCore core, Player player, Location where) {
            if (player == null) {
                return false;
            }
            // The bridge may return null; that is treated as met, so only an explicit false
            // blocks.
            Boolean answer = core.commandBridge().test(player, expression);
            return answer == null || answer;
        }

        @Override
        public String messageKey() {
            return "condition.script";
        }

        @Override
        public Object[] placeholders() {
            return new Object[]{"what", expression};
        }
    }
}
