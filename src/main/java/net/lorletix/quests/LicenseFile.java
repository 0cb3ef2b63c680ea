package net.lorletix.quests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Writes a fresh install's {@code license.yml} containing an empty key plus the full how-to.
 *
 * <p>The header documents the lookup order ({@code <product>_LICENSE}, the
 * {@code -D<product>.license} property, this file, then the suite-wide {@code licenses.yml}).
 *
 * <p>Never overwrites an existing file: if it is already there this returns without touching
 * anything.
 */
public final class LicenseFile {

    /**
     * Static helper only; there is nothing to instantiate.
     */
    private LicenseFile() {
    }

    /**
     * Create {@code license.yml} in {@code dataFolder} if it does not already exist.
     *
     * @param dataFolder   the plugin's configuration folder
     * @param pluginName   the product name, as shown to the user
     * @param commandLabel the in-game command shown for activating a key
     * @param log          logger for a failed write
     */
    public static void ensure(File dataFolder, String pluginName, String commandLabel,
                              Logger log) {
        try {
            // With no folder there is nowhere to write, so this returns quietly without logging.
            if (dataFolder == null) {
                return;
            }
            File license = new File(dataFolder, "license.yml");
            // An existing file is never rewritten, even one whose key is still empty, so a key the
            // user entered is never lost.
            if (license.exists()) {
                return;
            }
            // A folder that cannot be created ends the call silently. Only thrown exceptions reach
            // the warning below.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                return;
            }
            // Locale.ROOT keeps case mapping independent of the server's locale. For example,
            // "Quests" gives "quests" here and "QUESTS_LICENSE" in the header.
            String product = pluginName.toLowerCase(Locale.ROOT);
            // The trailing empty element makes the joined text end with a newline after the key
            // line.
            String content = String.join("\n",
                    "# =====================================================================",
                    "#  " + pluginName + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + commandLabel + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   " + product + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + pluginName.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D" + product + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    ""
            );
            Files.writeString(license.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException failure) {
            // RuntimeException is caught too, so a null name or label is logged instead of
            // breaking startup. With a null logger every failure is silent.
            if (log != null) {
                log.warning("Could not write license.yml: " + failure.getMessage());
            }
        }
    }
}
