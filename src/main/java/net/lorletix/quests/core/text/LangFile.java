package net.lorletix.quests.core.text;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One loaded language file.
 *
 * <p>Nested keys flatten to dotted paths ({@code gui.main-menu.title}); every
 * entry is an {@link Entry} holding its text plus the delivery metadata
 * (channel, sound, cooldown).</p>
 *
 * <h3>Value forms</h3>
 * <ul>
 *   <li>a plain string or list — a chat message:
 *       {@code plugin.reloaded: '&aPlugin reloaded.'}</li>
 *   <li>a map with {@code text} (or {@code lines}) plus optional delivery keys:
 *       {@code channel}, {@code cooldown} ({@link TimeUtil} form, e.g. {@code 5s}),
 *       {@code sound}, {@code volume}, {@code pitch}.</li>
 * </ul>
 * The top-level {@code meta} and {@code config-version} keys are not entries;
 * other unknown keys in a map entry are ignored.
 */
public final class LangFile {

    /**
     * One message.
     *
     * @param text          the MiniMessage source (lines joined by {@code \n})
     * @param channel       preferred delivery channel name
     * @param sound         sound name, or null
     * @param volume        sound volume
     * @param pitch         sound pitch
     * @param cooldownMillis per-player repeat window; 0 = none
     * @param lines         the source lines when authored as a list (null otherwise)
     */
    public record Entry(String text, String channel, String sound, float volume,
                        float pitch, long cooldownMillis, List<String> lines) {

        static Entry of(String text) {
            // Plain-string defaults: CHAT channel, no sound, volume and pitch of 1, no cooldown,
            // and not multiline.
            return new Entry(text, "CHAT", null, 1f, 1f, 0L, null);
        }

        /** Whether this entry was authored as a non-empty list of lines. */
        public boolean multiline() {
            return lines != null && !lines.isEmpty();
        }
    }

    private final String tag;
    private final String displayName;
    private final Locale locale;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** Loads a language file from disk. */
    public LangFile(File file) {
        this(file.getName(), YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Parses language-file text.
     *
     * @param fileName  the file name ({@code cs.yml}) for error messages and the default tag
     * @param yamlText  the raw file contents
     * @throws IllegalArgumentException naming the file when the YAML cannot be parsed
     */
    public static LangFile fromText(String fileName, String yamlText) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // Null text is loaded as an empty file, which gives no entries and a tag from the file
            // name.
            yaml.loadFromString(yamlText == null ? "" : yamlText);
        } catch (Exception invalid) {
            throw new IllegalArgumentException(fileName + ": " + invalid.getMessage(), invalid);
        }
        return new LangFile(fileName, yaml);
    }

    private LangFile(String fileName, YamlConfiguration yaml) {
        // A tag taken from the file name drops .yml, so cs.yml gives cs. meta.locale overrides it,
        // and meta.name defaults to the tag.
        String fileTag = fileName.endsWith(".yml")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        this.tag = yaml.getString("meta.locale", fileTag);
        this.displayName = yaml.getString("meta.name", tag);
        this.locale = toLocale(tag);
        flatten(yaml, "");
    }

    private void flatten(ConfigurationSection section, String prefix) {
        for (String key : section.getKeys(false)) {
            // Only the top-level meta and config-version keys are skipped. Nested keys with those
            // names are kept as entries.
            if (prefix.isEmpty() && (key.equals("meta") || key.equals("config-version"))) continue;
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                // A map counts as an entry only if it has text or a list of lines. A map holding only
                // channel or sound, or a plain "lines" key such as editor.rew.lines, is flattened.
                if (child.contains("text") || child.isList("lines")) {
                    entries.put(path, richEntry(child));
                } else {
                    flatten(child, path);
                }
            } else if (value instanceof List<?> list) {
                // List items go through String.valueOf, so numbers become text and a null item
                // becomes "null".
                List<String> lines = list.stream().map(String::valueOf).toList();
                entries.put(path, new Entry(String.join("\n", lines), "CHAT", null, 1f, 1f, 0L, lines));
            } else if (value != null) {
                entries.put(path, Entry.of(String.valueOf(value)));
            }
        }
    }

    private Entry richEntry(ConfigurationSection section) {
        // A missing cooldown reads as "0". A cooldown TimeUtil cannot parse (null) also gives 0,
        // meaning no cooldown.
        Duration cooldown = TimeUtil.parse(section.getString("cooldown", "0"));
        List<String> lines = section.contains("lines") ? section.getStringList("lines") : null;
        // text wins when both text and lines are present. lines is still stored, so multiline()
        // reports true even then.
        String text = section.getString("text", lines == null ? "" : String.join("\n", lines));
        return new Entry(text, section.getString("channel", "CHAT"),
                section.getString("sound"),
                (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0),
                cooldown == null ? 0L : cooldown.toMillis(),
                lines);
    }

    private static Locale toLocale(String tag) {
        // Splits on '_' or '-' and ignores parts after the second. For example, en_US becomes
        // language en, country US, and de becomes language de.
        String[] parts = tag.split("[_-]");
        return parts.length >= 2 ? Locale.of(parts[0], parts[1]) : Locale.of(parts[0]);
    }

    public String tag() { return tag; }
    public String displayName() { return displayName; }
    public Locale locale() { return locale; }
    public Entry get(String key) { return entries.get(key); }
    public Map<String, Entry> entries() { return entries; }
    public Set<String> keys() { return entries.keySet(); }
    public int size() { return entries.size(); }

    /**
     * The language part of a tag: {@code PT_br} → {@code PT}. A tag with no
     * {@code _}/{@code -} separator comes back unchanged; null gives an empty string.
     */
    public static String languageOf(String tag) {
        if (tag == null) return "";
        // '-' is used only when there is no '_'. For example, pt-BR_x gives pt-BR, and pt-BR gives
        // pt.
        int cut = tag.indexOf('_');
        if (cut < 0) cut = tag.indexOf('-');
        return cut < 0 ? tag : tag.substring(0, cut);
    }
}
