package net.lorletix.quests.core.config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorletix.quests.core.text.TimeUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One {@code .yml} file, loaded at construction, with typed getters that
 * fall back to the given default whenever a value is missing or of the wrong
 * kind.
 *
 * <p>A file that does not parse is kept as an empty configuration and
 * reported through {@link #problems()}; nothing is thrown. Changes made with
 * {@link #set} stay in memory until {@link #save()}.</p>
 */
public class ConfigFile {

    private static final Logger LOG = Logger.getLogger("ShadowQuests");

    private final String id;
    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    /**
     * @param id   the id the file is registered under, e.g. {@code quests/daily.yml}
     * @param file the file on disk; a missing file reads as empty
     */
    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        load();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException unreadable) {
            problems.add(id + " does not parse and is read as empty: " + oneLine(unreadable));
        }
    }

    /** The parser's message on one line; it often spans several with a pointer to the column. */
    private static String oneLine(Exception failure) {
        String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        String flat = message.replaceAll("\\s*\\R\\s*", " ").trim();
        return flat.length() > 400 ? flat.substring(0, 400) + "..." : flat;
    }

    public String id() {
        return id;
    }

    /** What went wrong while loading (empty when the file parsed). */
    public List<String> problems() {
        return problems;
    }

    /** The section at {@code path}, or {@code null} when there is none. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    /** A scalar as text; sections and lists give the default. */
    public String getString(String path, String def) {
        Object value = yaml.get(path);
        if (value == null || value instanceof ConfigurationSection || value instanceof List<?>) {
            return def;
        }
        return String.valueOf(value);
    }

    /** {@code true/false}, also written as {@code yes/no} or {@code on/off}. */
    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String text) {
            switch (text.trim().toLowerCase(Locale.ROOT)) {
                case "true", "yes", "on" -> { return true; }
                case "false", "no", "off" -> { return false; }
                default -> { return def; }
            }
        }
        return def;
    }

    public int getInt(String path, int def) {
        long value = getLong(path, def);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** Like {@link #getInt(String, int)}, kept within {@code min..max}. */
    public int getInt(String path, int def, int min, int max) {
        return Math.max(min, Math.min(max, getInt(path, def)));
    }

    /** A whole number; a decimal value is cut to its whole part, text that is not a number gives the default. */
    public long getLong(String path, long def) {
        Object value = yaml.get(path);
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException notANumber) {
                return def;
            }
        }
        return def;
    }

    /**
     * A duration in milliseconds, written in the {@link TimeUtil#parse} form
     * ({@code 30s}, {@code 5m}, {@code 1h30m}; a bare number is seconds).
     */
    public long getMillis(String path, long defMillis) {
        Object value = yaml.get(path);
        if (value == null || value instanceof ConfigurationSection || value instanceof List<?>) {
            return defMillis;
        }
        Duration duration = TimeUtil.parse(String.valueOf(value));
        return duration == null ? defMillis : duration.toMillis();
    }

    /** A list of texts; a single value reads as a list of one, anything else as an empty list. */
    public List<String> getStringList(String path) {
        Object value = yaml.get(path);
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
        } else if (value != null && !(value instanceof ConfigurationSection)) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** A material by name ({@code DIAMOND}, {@code minecraft:diamond}); unknown names give the default. */
    public Material getMaterial(String path, Material def) {
        String name = getString(path, null);
        if (name == null || name.isBlank()) {
            return def;
        }
        Material material = Material.matchMaterial(name.trim());
        return material == null ? def : material;
    }

    /** Sets a value in memory; {@code null} removes the key. Nothing is written until {@link #save()}. */
    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    /** Writes the current content to the file. A failure is logged and recorded, never thrown. */
    public void save() {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("could not create folder " + parent);
            }
            yaml.save(file);
        } catch (IOException | RuntimeException unwritable) {
            String problem = "Could not save " + id + ": " + oneLine(unwritable);
            problems.add(problem);
            LOG.log(Level.WARNING, problem);
        }
    }
}
