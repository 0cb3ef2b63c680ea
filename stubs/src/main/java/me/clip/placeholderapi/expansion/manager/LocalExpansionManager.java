// Stand-in for PlaceholderAPI's API: me.clip.placeholderapi.expansion.manager.LocalExpansionManager,
// the registry of expansions. In the real world the PlaceholderAPI plug-in owns it; here it is one
// static instance so a stand-in PlaceholderAPI plug-in (and tests) can reach it.
package me.clip.placeholderapi.expansion.manager;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/** The registered expansions, by lower-case identifier. */
public final class LocalExpansionManager {

    private static final LocalExpansionManager INSTANCE = new LocalExpansionManager();

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    private LocalExpansionManager() {
    }

    public static LocalExpansionManager get() {
        return INSTANCE;
    }

    /** Registers the expansion; false if its identifier is missing or already taken. */
    public boolean register(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        return expansions.putIfAbsent(identifier.toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Unregisters the expansion if it is the one registered under its identifier. */
    public boolean unregister(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        return identifier != null && expansions.remove(identifier.toLowerCase(Locale.ROOT), expansion);
    }

    public Optional<PlaceholderExpansion> findExpansionByIdentifier(String identifier) {
        return identifier == null ? Optional.empty()
                : Optional.ofNullable(expansions.get(identifier.toLowerCase(Locale.ROOT)));
    }

    public Collection<String> getIdentifiers() {
        return List.copyOf(expansions.keySet());
    }

    public Collection<PlaceholderExpansion> getExpansions() {
        return List.copyOf(expansions.values());
    }

    /** Removes every expansion (used when the stand-in PlaceholderAPI plug-in stops). */
    public void clear() {
        expansions.clear();
    }
}
