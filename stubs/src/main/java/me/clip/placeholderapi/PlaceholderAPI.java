// Stand-in for PlaceholderAPI's API: me.clip.placeholderapi.PlaceholderAPI.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Replaces {@code %identifier_params%} placeholders through the registered expansions. */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /**
     * Each {@code %identifier_params%} whose expansion is registered and answers non-null is
     * replaced; anything else stays as written.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String identifier = matcher.group(1).toLowerCase(Locale.ROOT);
            PlaceholderExpansion expansion = LocalExpansionManager.get()
                    .findExpansionByIdentifier(identifier).orElse(null);
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static boolean containsPlaceholders(String text) {
        return text != null && PLACEHOLDER.matcher(text).find();
    }

    public static boolean isRegistered(String identifier) {
        return LocalExpansionManager.get().findExpansionByIdentifier(identifier).isPresent();
    }

    public static Set<String> getRegisteredIdentifiers() {
        return Set.copyOf(LocalExpansionManager.get().getIdentifiers());
    }
}
