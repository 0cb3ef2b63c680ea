// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration that is read from and written to text files (UTF-8). */
public abstract class FileConfiguration extends MemoryConfiguration {

    /** Writes {@link #saveToString()} to the file, creating its folders. */
    public void save(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the contents with the file's.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        String contents;
        try (InputStream in = new FileInputStream(file)) {
            contents = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        loadFromString(contents);
    }

    public abstract String saveToString();

    /** Replaces the contents with the parsed text; on error the old contents stay. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
