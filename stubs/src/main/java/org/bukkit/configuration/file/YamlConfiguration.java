// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML (SnakeYAML, safe types only). Nested maps become sections; lists are
 * kept as they are (a list of maps stays a list of maps). The leading comment block of a loaded
 * text becomes the header and is written back on save; other comments are not kept.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());
    private static final String COMMENT_PREFIX = "# ";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setSplitLines(false);
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions);
    }

    /**
     * Loads a file. A missing file gives an empty configuration; one that cannot be read or
     * parsed gives an empty configuration too, and the error is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copiesDefaults() {
        return options.copyDefaults();
    }

    @Override
    public String saveToString() {
        String dump = yaml.dump(plain(this));
        if (dump.equals("{}\n")) {
            dump = "";
        }
        return buildHeader() + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException | ClassCastException ex) {
            throw new InvalidConfigurationException(ex);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        String header = parseHeader(contents);
        if (!header.isEmpty()) {
            options.header(header);
        }
        if (input instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (entry.getValue() instanceof Map<?, ?> nested) {
                    createSection(key, nested);
                } else {
                    set(key, entry.getValue());
                }
            }
        }
    }

    /** Turns sections into ordered maps, inside lists too, for the dumper. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                out.put(entry.getKey(), plain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(entry.getKey(), plain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) {
                out.add(plain(item));
            }
            return out;
        }
        return value;
    }

    /** The leading '#' lines of the text, without their '#', up to the first other line. */
    private static String parseHeader(String contents) {
        StringBuilder header = new StringBuilder();
        for (String line : contents.split("\r?\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#")) {
                break;
            }
            String text = trimmed.startsWith(COMMENT_PREFIX) ? trimmed.substring(2) : trimmed.substring(1);
            header.append(text).append('\n');
        }
        int end = header.length();
        while (end > 0 && header.charAt(end - 1) == '\n') {
            end--;
        }
        return header.substring(0, end);
    }

    /** The header as comment lines followed by an empty line; "" without a header. */
    private String buildHeader() {
        String header = options.header();
        if (header == null || header.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) {
            out.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
        }
        return out.append('\n').toString();
    }
}
