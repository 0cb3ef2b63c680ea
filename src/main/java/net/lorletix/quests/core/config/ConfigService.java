package net.lorletix.quests.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Owns the plugin's {@code .yml} files: writes the bundled defaults that are
 * missing, brings existing files forward through the {@link ConfigPorter} and
 * loads everything into {@link ConfigFile}s.
 */
public final class ConfigService {

    /** Shipped at the root, and synced by the {@link ConfigPorter}. */
    private static final String[] BUNDLED = {
            "config.yml", "rewards.yml", "npcs.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "menus/quests.yml", "menus/quest.yml", "menus/chains.yml", "menus/editor.yml",
            "quests/examples.yml", "quests/daily.yml", "quests/weekly.yml",
            "quests/monthly.yml", "quests/suite.yml",
            "quests/miner-chain.yml", "quests/builder-chain.yml",
            "quests/warrior-chain.yml", "quests/sea-chain.yml"
    };

    /**
     * Written to disk <b>once</b> and then left alone, under {@code esempi/}.
     *
     * <p>Unlike {@link #BUNDLED}, these are not synced and not loaded, so an
     * entry deleted here stays deleted.</p>
     */
    private static final String[] EXAMPLES = {
            "esempi/it_IT/rewards.yml",
            "esempi/it_IT/quests/examples.yml",
            "esempi/it_IT/quests/daily.yml",
            "esempi/it_IT/quests/weekly.yml",
            "esempi/it_IT/quests/monthly.yml",
            "esempi/it_IT/quests/suite.yml",
            "esempi/it_IT/quests/miner-chain.yml",
            "esempi/it_IT/quests/builder-chain.yml",
            "esempi/it_IT/quests/warrior-chain.yml",
            "esempi/it_IT/quests/sea-chain.yml"
    };

    /** Directories scanned in addition to the bundled root files. */
    private static final String[] SCANNED = {"lang", "menus", "quests"};

    /** Notes about deleted keys, passed to the porter. */
    private static final Map<String, String> RETIRED_NOTES = Map.of(
            "license.public-ip-url", "license.public-ip-url was removed: the public address now comes from the licence service."
    );

    private final Plugin plugin;
    private final File dataFolder;
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    // -------------------------------------------------------------- loading

    public void load() {
        // Clearing both collections first lets load() run again as a reload without stale files or
        // old problems carrying over.
        problems.clear();
        files.clear();

        // Without a data folder nothing can be written or read, so load stops here with one
        // problem and no files, and main() then returns null.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }

        // Missing files are written out first. Everything that already exists
        // is reconciled by the porter below.
        for (String resource : BUNDLED) {
            // Files that already exist are never overwritten here, even when they differ from the
            // bundled copy.
            extractIfMissing(resource);
        }

        // These are examples, not defaults: the plugin never reads them, so
        // once written they are never touched again.
        for (String resource : EXAMPLES) {
            extractOnce(resource);
        }

        // Porting runs after extraction and before loading, so the ConfigFiles below read the
        // updated text.
        portAll();

        // Only bundled files present on disk are registered; a resource missing from both the jar
        // and the folder is simply absent from get().
        for (String resource : BUNDLED) {
            File file = new File(dataFolder, resource);
            if (file.exists()) {
                files.put(resource, new ConfigFile(resource, file));
            }
        }
        for (String folder : SCANNED) {
            // Runs after the bundled loop, and loadFolder uses computeIfAbsent, so ids such as
            // quests/daily.yml keep the instance created above.
            loadFolder(folder);
        }

        // Collect parse problems without aborting; each is reported by file.
        for (ConfigFile file : files.values()) {
            problems.addAll(file.problems());
        }
    }

    private void loadFolder(String folder) {
        File dir = new File(dataFolder, folder);
        // Only direct children ending in .yml, in any letter case, are taken; subfolders are not
        // descended. listFiles returns null when the folder is missing.
        File[] children = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (children == null) {
            return;
        }
        for (File child : children) {
            // The id has the same "folder/name.yml" form as the BUNDLED entries; without that,
            // bundled files would be registered twice.
            String id = folder + "/" + child.getName();
            files.computeIfAbsent(id, key -> new ConfigFile(key, child));
        }
    }

    /** Brings every bundled file forward through the porter and writes its report. */
    private void portAll() {
        // One porter serves every resource in this load, so writeReport covers all of them at
        // once.
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(),
                plugin.getPluginMeta().getVersion(), Map.of(), RETIRED_NOTES, Set.of(),
                line -> plugin.getLogger().info(line));
        for (String resource : BUNDLED) {
            try {
                // A failure on one resource is recorded and the loop continues with the rest.
                porter.port(resource, readResource(resource), ConfigPorter.history(this::readResource, resource));
            } catch (IOException failed) {
                problems.add("Could not update " + resource + ": " + failed.getMessage());
            }
        }
        try {
            // The report is written even when some resources failed to port.
            porter.writeReport();
        } catch (IOException failed) {
            problems.add("Could not write the PORTING file: " + failed.getMessage());
        }
    }

    /** The bundled default text of a resource, or {@code null} if it is missing or unreadable. */
    public String bundledText(String resource) {
        return readResource(resource);
    }

    private String readResource(String resource) {
        // getResource returns null when the jar has no such entry.
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            // A read failure is treated the same as a missing resource: null.
            return null;
        }
    }

    private void extractIfMissing(String resource) {
        File target = new File(dataFolder, resource);
        if (target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + resource);
                return;
            }
            // The bytes are copied as they are, with no re-encoding.
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException unwritable) {
            problems.add("Could not write " + resource + ": " + unwritable.getMessage());
        }
    }

    /** Written once, never reconciled, never touched again. */
    private void extractOnce(String resource) {
        File target = new File(dataFolder, resource);
        // A copy of the distributed original under .defaults/; that folder is
        // not scanned, so nothing here is read as a setting.
        File given = new File(dataFolder, ".defaults/" + resource);
        // Either copy counts as already written, so deleting the example keeps it deleted while
        // the .defaults copy remains; only deleting both brings it back.
        if (target.exists() || given.exists()) {
            return;
        }
        // Read fully as text so the same content goes to both files.
        String text = readResource(resource);
        if (text == null) {
            problems.add("Bundled resource missing from the jar: " + resource);
            return;
        }
        try {
            // The example is written before its .defaults copy. If only the second write fails,
            // the example exists, so later loads skip it.
            Files.createDirectories(target.getParentFile().toPath());
            Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
            Files.createDirectories(given.getParentFile().toPath());
            Files.writeString(given.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            problems.add("Could not write " + resource + ": " + unwritable.getMessage());
        }
    }

    // --------------------------------------------------------------- access

    public ConfigFile main() {
        return get("config.yml");
    }

    public ConfigFile get(String id) {
        return files.get(id);
    }

    public ConfigFile menu(String name) {
        // Takes the bare name, e.g. "quests" becomes "menus/quests.yml".
        return files.get("menus/" + name + ".yml");
    }

    /** Files of one category, e.g. everything under {@code quests/}. */
    public List<ConfigFile> inFolder(String folder) {
        List<ConfigFile> result = new ArrayList<>();
        // The trailing slash keeps "quest" from matching ids under "quests/".
        String prefix = folder + "/";
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        // Sorted by id ignoring case, not in registration order.
        result.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
        return result;
    }

    public List<String> problems() {
        // This is the live list, emptied by the next load().
        return problems;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** A folder inside the data folder, created on demand. */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            // The result of mkdirs is not checked, so the returned folder may not exist.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Registers a file that is managed outside the tracked roots. Returns the
     * live file.
     */
    public ConfigFile adopt(String id, File file) {
        ConfigFile config = new ConfigFile(id, file);
        // Replaces any file already registered under the same id. A later load() clears it.
        files.put(id, config);
        return config;
    }
}
