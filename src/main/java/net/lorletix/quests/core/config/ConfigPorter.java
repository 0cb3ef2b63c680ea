package net.lorletix.quests.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the files a server already has forward to the defaults shipped in
 * this jar, before anything is loaded.
 *
 * <p>For every bundled resource:</p>
 * <ul>
 *   <li>a file nobody edited (its text is an earlier shipped version) is
 *       replaced by the new shipped version;</li>
 *   <li>settings files ({@code config.yml}, {@code lang/*}, {@code menus/*})
 *       get the keys the shipped copy has and theirs lacks, with the shipped
 *       value and comments, inserted where the shipped copy has them. Values
 *       already there stay; only in {@code config.yml} a value still equal to
 *       an earlier shipped default follows the new default. Retired keys are
 *       commented out under their note;</li>
 *   <li>content files ({@code quests/*}, {@code rewards.yml},
 *       {@code npcs.yml}) are never changed: adding the shipped quests or
 *       bundles back would undo what the server removed. When the shipped
 *       version changed, the report says where to read it.</li>
 * </ul>
 * <p>The shipped original of each resource is kept as
 * {@code .defaults/<resource>}; that copy is also how the next version tells
 * an untouched old default from a value the server chose. {@link #writeReport()}
 * writes {@value #REPORT_FILE} in the data folder listing what changed, and
 * nothing when nothing did.</p>
 *
 * <p>Keys are added by editing the text, so the server's comments, order and
 * quoting stay as they are. The edited text is parsed again and compared with
 * the expected values; if the file's layout could not be followed, the YAML
 * writer saves the expected values instead.</p>
 */
public class ConfigPorter {

    /** The report written by {@link #writeReport()} in the data folder. */
    public static final String REPORT_FILE = "PORTING.txt";

    /** Where the shipped originals are kept, inside the data folder. */
    private static final String DEFAULTS = ".defaults/";

    /** Where the jar would carry earlier shipped versions: {@code .history/<n>/<resource>}, oldest first. */
    private static final String HISTORY = ".history/";
    private static final int HISTORY_LIMIT = 100;

    private final File dataFolder;
    private final String pluginName;
    private final String pluginVersion;
    private final Map<String, String> moved;
    private final Map<String, String> retiredNotes;
    private final Set<String> keep;
    private final Consumer<String> log;

    /** What changed, by resource, in the order the resources were ported. */
    private final Map<String, List<String>> changes = new LinkedHashMap<>();

    /**
     * @param dataFolder    the plugin data folder
     * @param pluginName    shown in the report
     * @param pluginVersion shown in the report
     * @param moved         old key → new key: the server's value is carried to the new key
     * @param retiredNotes  key → note, for keys the plugin no longer reads
     * @param keep          keys whose value is always the server's, even when it equals an old default
     * @param log           receives one line per changed file
     */
    public ConfigPorter(File dataFolder, String pluginName, String pluginVersion, Map<String, String> moved,
            Map<String, String> retiredNotes, Set<String> keep, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.moved = moved == null ? Map.of() : moved;
        this.retiredNotes = retiredNotes == null ? Map.of() : retiredNotes;
        this.keep = keep == null ? Set.of() : keep;
        this.log = log == null ? line -> { } : log;
    }

    /**
     * Earlier shipped versions of a resource, oldest first, read through
     * {@code reader} from {@code .history/<n>/<resource>} for n = 1, 2, …
     * until one is missing. This jar ships no earlier versions, so the list is
     * empty; the {@code .defaults/} copy on disk stands for the version the
     * server ran before.
     */
    public static List<String> history(Function<String, String> reader, String resource) {
        List<String> versions = new ArrayList<>();
        for (int number = 1; number <= HISTORY_LIMIT; number++) {
            String text = reader.apply(HISTORY + number + "/" + resource);
            if (text == null) {
                break;
            }
            versions.add(text);
        }
        return versions;
    }

    /**
     * Brings one resource forward.
     *
     * @param resource    the path inside the data folder and the jar, e.g. {@code lang/en_US.yml}
     * @param bundledText the shipped text, or {@code null} when the jar lacks it (nothing is done)
     * @param history     earlier shipped versions, from {@link #history}
     */
    public void port(String resource, String bundledText, List<String> history) throws IOException {
        if (bundledText == null) {
            return;
        }
        String shipped = normalise(bundledText);
        File target = new File(dataFolder, resource);
        File original = new File(dataFolder, DEFAULTS + resource);
        String previous = original.isFile() ? normalise(read(original)) : null;

        if (target.isFile()) {
            String current = read(target);
            List<String> earlier = new ArrayList<>();
            for (String old : history == null ? List.<String>of() : history) {
                earlier.add(normalise(old));
            }
            if (previous != null) {
                earlier.add(previous);
            }
            String text = normalise(current);
            if (!text.equals(shipped)) {
                if (earlier.contains(text)) {
                    write(target, bundledText);
                    note(resource, "never edited, so it now matches the new shipped version");
                } else if (isSettings(resource)) {
                    merge(resource, target, current, shipped, earlier);
                } else if (previous != null && !previous.equals(shipped)) {
                    note(resource, "the shipped version changed. Your file is kept as it is; the new one is "
                            + DEFAULTS + resource);
                }
            }
        }
        if (!shipped.equals(previous)) {
            write(original, bundledText);
        }
    }

    /** Settings get missing keys; content (quests, rewards, NPC bindings) belongs to the server. */
    private static boolean isSettings(String resource) {
        return resource.equals("config.yml") || resource.startsWith("lang/") || resource.startsWith("menus/");
    }

    // ------------------------------------------------------------ merging

    private void merge(String resource, File target, String current, String shippedText, List<String> earlier)
            throws IOException {
        YamlConfiguration user;
        try {
            user = parse(current);
        } catch (InvalidConfigurationException unreadable) {
            note(resource, "could not be read, so it was left as it is: " + oneLine(unreadable));
            return;
        }
        YamlConfiguration shipped;
        try {
            shipped = parse(shippedText);
        } catch (InvalidConfigurationException broken) {
            throw new IOException("the shipped copy does not parse: " + oneLine(broken), broken);
        }
        List<YamlConfiguration> olds = new ArrayList<>();
        for (String old : earlier) {
            try {
                olds.add(parse(old));
            } catch (InvalidConfigurationException ignored) {
                // An unreadable old copy simply tells nothing.
            }
        }

        List<String> lines = new ArrayList<>();
        YamlConfiguration expected;
        try {
            // A second, independent copy that receives every intended change.
            expected = parse(current);
        } catch (InvalidConfigurationException unexpected) {
            throw new IOException(oneLine(unexpected), unexpected);
        }
        Outline text = new Outline(current);
        Outline source = new Outline(shippedText);
        boolean followed = true;

        // 1. Values still equal to an earlier shipped default follow the new default (config.yml only).
        if (resource.equals("config.yml")) {
            for (String path : shipped.getKeys(true)) {
                Object now = shipped.get(path);
                if (now instanceof ConfigurationSection || keep.contains(path) || !user.contains(path)
                        || user.get(path) instanceof ConfigurationSection) {
                    continue;
                }
                Object theirs = plain(user.get(path));
                if (theirs.equals(plain(now)) || !wasDefault(olds, path, theirs)) {
                    continue;
                }
                expected.set(path, plain(now));
                followed &= text.replace(path, source, path);
                lines.add("~ " + path + ": " + theirs + " -> " + plain(now) + " (the old default, untouched)");
            }
        }

        // 2. Keys the shipped copy has and the file lacks, by their top-most missing key.
        Set<String> roots = new LinkedHashSet<>();
        for (String path : shipped.getKeys(true)) {
            if (roots.stream().anyMatch(root -> path.startsWith(root + "."))) {
                continue;
            }
            String parent = parentOf(path);
            if (!parent.isEmpty() && !(user.get(parent) instanceof ConfigurationSection)) {
                // The server has a plain value where the shipped copy has a section: theirs stays.
                continue;
            }
            if (!user.contains(path)) {
                roots.add(path);
            }
        }
        for (String root : roots) {
            expected.set(root, plain(shipped.get(root)));
            followed &= text.insert(root, source, shipped);
            lines.add("+ " + root + describeAdded(shipped.get(root)));
        }

        // 3. Moved keys carry the server's value to their new place.
        for (Map.Entry<String, String> move : moved.entrySet()) {
            String from = move.getKey();
            String to = move.getValue();
            if (user.contains(from) && shipped.contains(to) && !user.contains(to)) {
                expected.set(to, plain(user.get(from)));
                unset(expected, from);
                followed &= text.replace(to, new Outline(current), from);
                followed &= text.retire(from, from + " is now " + to + "; the value was carried over.");
                lines.add("> " + from + " -> " + to + " (your value was carried over)");
            }
        }

        // 4. Retired keys are commented out under their note.
        for (Map.Entry<String, String> retired : retiredNotes.entrySet()) {
            String key = retired.getKey();
            if (user.contains(key) && !shipped.contains(key) && !moved.containsKey(key)) {
                unset(expected, key);
                followed &= text.retire(key, retired.getValue());
                lines.add("! " + retired.getValue() + " It is now a comment in the file.");
            }
        }

        if (lines.isEmpty()) {
            return;
        }
        String result = text.toString();
        boolean verified = followed;
        if (verified) {
            try {
                verified = plain(parse(result)).equals(plain(expected));
            } catch (InvalidConfigurationException broken) {
                verified = false;
            }
        }
        if (!verified) {
            // The layout could not be followed: the YAML writer saves the expected values instead.
            result = expected.saveToString();
            lines.add("(the file was rewritten by the YAML writer, since its layout could not be followed)");
        }
        write(target, result);
        changes.computeIfAbsent(resource, key -> new ArrayList<>()).addAll(lines);
        log.accept(resource + ": brought forward (" + summary(lines) + "); details in " + REPORT_FILE + ".");
    }

    /** Removes a key, and the sections it leaves empty, as commenting it out does in the text. */
    private static void unset(YamlConfiguration yaml, String path) {
        yaml.set(path, null);
        for (String parent = parentOf(path); !parent.isEmpty(); parent = parentOf(parent)) {
            ConfigurationSection section = yaml.getConfigurationSection(parent);
            if (section == null || !section.getKeys(false).isEmpty()) {
                break;
            }
            yaml.set(parent, null);
        }
    }

    /** Whether some earlier shipped copy had exactly this value at this key. */
    private static boolean wasDefault(List<YamlConfiguration> olds, String path, Object value) {
        for (YamlConfiguration old : olds) {
            if (old.contains(path) && value.equals(plain(old.get(path)))) {
                return true;
            }
        }
        return false;
    }

    private static String describeAdded(Object value) {
        if (value instanceof ConfigurationSection section) {
            int count = section.getKeys(true).size();
            return " (a section of " + count + (count == 1 ? " key)" : " keys)");
        }
        String text = String.valueOf(plain(value));
        return " = " + (text.length() > 60 ? text.substring(0, 57) + "..." : text);
    }

    private static String summary(List<String> lines) {
        int added = 0;
        int updated = 0;
        int other = 0;
        for (String line : lines) {
            switch (line.charAt(0)) {
                case '+' -> added++;
                case '~' -> updated++;
                case '(' -> { }
                default -> other++;
            }
        }
        List<String> parts = new ArrayList<>();
        if (added > 0) parts.add(added + " added");
        if (updated > 0) parts.add(updated + " defaults updated");
        if (other > 0) parts.add(other + " retired or moved");
        return String.join(", ", parts);
    }

    private void note(String resource, String line) {
        changes.computeIfAbsent(resource, key -> new ArrayList<>()).add(line);
        log.accept(resource + ": " + line + ".");
    }

    // ------------------------------------------------------------- report

    /** Writes {@value #REPORT_FILE} when something changed; an older report is left alone otherwise. */
    public void writeReport() throws IOException {
        if (changes.isEmpty()) {
            return;
        }
        StringBuilder report = new StringBuilder();
        report.append(pluginName).append(' ').append(pluginVersion).append(" brought your files forward on ")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append(".\n");
        report.append("Your own values were kept. The files as shipped are in ").append(DEFAULTS)
                .append(" (the plugin does not read them).\n");
        report.append("+ added with the shipped value   ~ old default updated   ! retired   > moved\n");
        for (Map.Entry<String, List<String>> entry : changes.entrySet()) {
            report.append('\n').append(entry.getKey()).append('\n');
            for (String line : entry.getValue()) {
                report.append("  ").append(line).append('\n');
            }
        }
        write(new File(dataFolder, REPORT_FILE), report.toString());
        log.accept("What changed in the configuration is listed in " + REPORT_FILE + ".");
    }

    // -------------------------------------------------------------- helpers

    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    /** Sections become maps and lists are copied, so values compare by content. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, plain(section.get(key)));
            }
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object item : list) {
                copy.add(plain(item));
            }
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return copy;
        }
        // Whole numbers compare by value whatever their boxed type.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return Objects.requireNonNullElse(value, "");
    }

    private static String parentOf(String path) {
        int cut = path.lastIndexOf('.');
        return cut < 0 ? "" : path.substring(0, cut);
    }

    private static String lastOf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static String normalise(String text) {
        String value = text.startsWith("\uFEFF") ? text.substring(1) : text;
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String oneLine(Exception failure) {
        String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        return message.replaceAll("\\s*\\R\\s*", " ").trim();
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Writes through a temporary file, so a failed write never leaves half a file. */
    private static void write(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        File temp = new File(parent, file.getName() + ".tmp");
        Files.writeString(temp.toPath(), text, StandardCharsets.UTF_8);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // -------------------------------------------------------------- outline

    /**
     * The lines of a block-style YAML file with just enough structure to find
     * a key's block by its dotted path. Every edit returns {@code false} when
     * the layout is not one it can follow; the caller then falls back.
     */
    private static final class Outline {

        private final List<String> lines;
        private final String separator;
        private final int rootIndent;

        Outline(String text) {
            String clean = text.startsWith("\uFEFF") ? text.substring(1) : text;
            this.separator = clean.contains("\r\n") ? "\r\n" : "\n";
            this.lines = new ArrayList<>(Arrays.asList(clean.split("\\R", -1)));
            int first = -1;
            for (String line : lines) {
                if (key(line) != null) {
                    first = indent(line);
                    break;
                }
            }
            this.rootIndent = Math.max(0, first);
        }

        @Override
        public String toString() {
            return String.join(separator, lines);
        }

        // --- reading

        static int indent(String line) {
            int count = 0;
            while (count < line.length() && line.charAt(count) == ' ') {
                count++;
            }
            return count;
        }

        static boolean blankOrComment(String line) {
            String trimmed = line.trim();
            return trimmed.isEmpty() || trimmed.startsWith("#");
        }

        static boolean listItem(String line) {
            String trimmed = line.trim();
            return trimmed.equals("-") || trimmed.startsWith("- ");
        }

        /** Where the colon after the key ends, or -1 when the line holds no key. */
        static int colon(String line) {
            int start = indent(line);
            if (start >= line.length() || blankOrComment(line) || listItem(line)) {
                return -1;
            }
            char first = line.charAt(start);
            int from = start;
            if (first == '"' || first == '\'') {
                int close = start + 1;
                while (close < line.length()) {
                    char c = line.charAt(close);
                    if (first == '"' && c == '\\') {
                        close += 2;
                        continue;
                    }
                    if (c == first) {
                        if (first == '\'' && close + 1 < line.length() && line.charAt(close + 1) == '\'') {
                            close += 2;
                            continue;
                        }
                        break;
                    }
                    close++;
                }
                from = close + 1;
            }
            for (int index = from; index < line.length(); index++) {
                char c = line.charAt(index);
                if (c == '#' && index > start && line.charAt(index - 1) == ' ') {
                    return -1;
                }
                if (c == ':' && (index + 1 == line.length() || line.charAt(index + 1) == ' ')) {
                    return index;
                }
            }
            return -1;
        }

        /** The key on this line, unquoted, or {@code null}. */
        static String key(String line) {
            int colon = colon(line);
            if (colon < 0) {
                return null;
            }
            String key = line.substring(indent(line), colon).trim();
            if (key.length() >= 2 && (key.startsWith("\"") && key.endsWith("\"")
                    || key.startsWith("'") && key.endsWith("'"))) {
                key = key.substring(1, key.length() - 1);
                key = key.startsWith("'") ? key : key.replace("''", "'").replace("\\\"", "\"");
            }
            return key;
        }

        /** The value written on the key's own line, without a trailing comment. */
        static String inlineValue(String line) {
            String rest = line.substring(colon(line) + 1).trim();
            if (rest.startsWith("#")) {
                return "";
            }
            int comment = rest.indexOf(" #");
            boolean quoted = rest.startsWith("\"") || rest.startsWith("'");
            return comment >= 0 && !quoted ? rest.substring(0, comment).trim() : rest;
        }

        /** One past the last line that belongs to the block of the key on line {@code start}. */
        int end(int start) {
            int own = start < 0 ? -1 : indent(lines.get(start));
            int last = start;
            for (int index = start + 1; index < lines.size(); index++) {
                String line = lines.get(index);
                if (blankOrComment(line)) {
                    continue;
                }
                int depth = indent(line);
                if (depth > own || (depth == own && listItem(line))) {
                    last = index;
                    continue;
                }
                break;
            }
            return last + 1;
        }

        /** The indent of the keys inside a block, or -1 when it has none. */
        int childIndent(int start, int end) {
            if (start < 0) {
                return rootIndent;
            }
            int own = indent(lines.get(start));
            for (int index = start + 1; index < end; index++) {
                String line = lines.get(index);
                if (key(line) != null && indent(line) > own) {
                    return indent(line);
                }
            }
            return -1;
        }

        /** The line of the key at this dotted path, or -1. */
        int find(String path) {
            int start = -1;
            for (String part : path.split("\\.")) {
                int end = start < 0 ? lines.size() : end(start);
                int depth = childIndent(start, end);
                int found = -1;
                for (int index = start + 1; index < end && depth >= 0; index++) {
                    String line = lines.get(index);
                    if (indent(line) == depth && part.equals(key(line))) {
                        found = index;
                        break;
                    }
                }
                if (found < 0) {
                    return -1;
                }
                start = found;
            }
            return start;
        }

        /** The key's line and value lines, re-indented from the key's indent to {@code depth}. */
        List<String> block(int start, int depth, boolean withComments) {
            int from = start;
            if (withComments) {
                while (from > 0 && lines.get(from - 1).trim().startsWith("#")) {
                    from--;
                }
            }
            int shift = depth - indent(lines.get(start));
            List<String> result = new ArrayList<>();
            for (int index = from; index < end(start); index++) {
                result.add(shift(lines.get(index), shift));
            }
            return result;
        }

        static String shift(String line, int by) {
            if (line.isBlank()) {
                return "";
            }
            if (by >= 0) {
                return " ".repeat(by) + line;
            }
            return line.substring(Math.min(-by, indent(line)));
        }

        // --- editing

        /**
         * Adds the shipped block of {@code path} to this file: after the
         * nearest earlier sibling (in the shipped order) the file has, else at
         * the end of the parent's block.
         */
        boolean insert(String path, Outline shippedText, YamlConfiguration shipped) {
            if (find(path) >= 0) {
                // The key is written without a value: the shipped block takes its place.
                return replace(path, shippedText, path);
            }
            int origin = shippedText.find(path);
            if (origin < 0) {
                return false;
            }
            String parent = parentOf(path);
            int parentLine = parent.isEmpty() ? -1 : find(parent);
            if (!parent.isEmpty()) {
                if (parentLine < 0) {
                    return false;
                }
                String inline = inlineValue(lines.get(parentLine));
                if (inline.equals("{}")) {
                    String line = lines.get(parentLine);
                    lines.set(parentLine, line.substring(0, colon(line) + 1));
                } else if (!inline.isEmpty()) {
                    return false;
                }
            }
            int parentEnd = parentLine < 0 ? lines.size() : end(parentLine);
            int depth = childIndent(parentLine, parentEnd);
            if (depth < 0) {
                int shippedParent = parent.isEmpty() ? -1 : shippedText.find(parent);
                int step = shippedParent < 0 ? 2
                        : indent(shippedText.lines.get(origin)) - indent(shippedText.lines.get(shippedParent));
                depth = indent(lines.get(parentLine)) + Math.max(1, step);
            }

            // After the nearest earlier sibling this file has, else before the nearest later one.
            int at = -1;
            boolean before = false;
            ConfigurationSection siblings = parent.isEmpty() ? shipped : shipped.getConfigurationSection(parent);
            if (siblings != null) {
                List<String> order = new ArrayList<>(siblings.getKeys(false));
                int own = order.indexOf(lastOf(path));
                for (int index = own - 1; index >= 0 && at < 0; index--) {
                    int sibling = find(parent.isEmpty() ? order.get(index) : parent + "." + order.get(index));
                    if (sibling >= 0) {
                        at = end(sibling);
                    }
                }
                for (int index = own + 1; index < order.size() && at < 0; index++) {
                    int sibling = find(parent.isEmpty() ? order.get(index) : parent + "." + order.get(index));
                    if (sibling >= 0) {
                        // Above the sibling's own comments.
                        at = sibling;
                        while (at > parentLine + 1 && lines.get(at - 1).trim().startsWith("#")) {
                            at--;
                        }
                        before = true;
                    }
                }
            }
            if (at < 0) {
                at = parentLine < 0 ? contentEnd() : parentEnd;
            }
            // Comments indented deeper than the new key still belong to the block before it.
            for (int index = at; index < lines.size() && !before; index++) {
                String line = lines.get(index);
                if (!blankOrComment(line) || (!line.isBlank() && indent(line) <= depth)) {
                    break;
                }
                if (!line.isBlank()) {
                    at = index + 1;
                }
            }

            List<String> block = shippedText.block(origin, depth, true);
            // Top-level blocks are kept apart by an empty line, as in the shipped file.
            if (depth == rootIndent && before) {
                block.add("");
            } else if (depth == rootIndent && at > 0 && !lines.get(at - 1).isBlank()) {
                block.add(0, "");
            }
            lines.addAll(at, block);
            return true;
        }

        /** One past the last non-empty line of the file. */
        private int contentEnd() {
            int last = lines.size();
            while (last > 0 && lines.get(last - 1).isBlank()) {
                last--;
            }
            return last;
        }

        /** Replaces the value of {@code path} with the value of {@code from} in {@code source}. */
        boolean replace(String path, Outline source, String from) {
            int start = find(path);
            int origin = source.find(from);
            if (start < 0 || origin < 0) {
                return false;
            }
            String line = lines.get(start);
            int depth = indent(line);
            List<String> value = source.block(origin, depth, false);
            String sourceLine = value.get(0);
            value.set(0, line.substring(0, colon(line) + 1) + sourceLine.substring(colon(sourceLine) + 1));
            int end = end(start);
            for (int index = end - 1; index >= start; index--) {
                lines.remove(index);
            }
            lines.addAll(start, value);
            return true;
        }

        /** Comments out the block of {@code path} under a note. */
        boolean retire(String path, String note) {
            int start = find(path);
            if (start < 0) {
                return false;
            }
            int depth = indent(lines.get(start));
            int end = end(start);
            for (int index = start; index < end; index++) {
                String line = lines.get(index);
                if (!line.isBlank()) {
                    int at = Math.min(depth, indent(line));
                    lines.set(index, line.substring(0, at) + "# " + line.substring(at));
                }
            }
            lines.add(start, " ".repeat(depth) + "# " + note);
            return true;
        }
    }
}
