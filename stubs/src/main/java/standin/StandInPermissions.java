// Part of the stand-in server (not Paper's API): permission checks as Bukkit resolves them.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Permissions declared in plugin.yml ({@code default: true|false|op|not op} and {@code children}),
 * resolved as Bukkit does: a sender's explicit grants (and what their children imply) win, then
 * declared permissions whose default applies (with their children); an undeclared node is granted
 * to operators only. As a stand-in convenience a granted wildcard node {@code x.*} (or {@code *})
 * grants every node under it.
 */
final class StandInPermissions {

    /** A plugin.yml permission: who has it by default, and which nodes it sets. */
    private record Declared(String name, String defaultValue, Map<String, Boolean> children) {

        boolean defaultFor(boolean op) {
            return switch (defaultValue) {
                case "true" -> true;
                case "op" -> op;
                case "not op", "notop", "!op", "not_op" -> !op;
                default -> false;
            };
        }
    }

    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** Reads the {@code permissions:} section of a plugin.yml. */
    void declare(Object section) {
        if (!(section instanceof Map<?, ?> permissions)) {
            return;
        }
        for (Map.Entry<?, ?> entry : permissions.entrySet()) {
            String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            String defaultValue = "op";
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> body) {
                Object value = body.get("default");
                if (value != null) {
                    defaultValue = String.valueOf(value).toLowerCase(Locale.ROOT);
                }
                Object kids = body.get("children");
                if (kids instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> child : map.entrySet()) {
                        children.put(String.valueOf(child.getKey()).toLowerCase(Locale.ROOT),
                                !Boolean.FALSE.equals(child.getValue()));
                    }
                } else if (kids instanceof List<?> list) {
                    for (Object child : list) {
                        children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true);
                    }
                }
            }
            declared.put(name, new Declared(name, defaultValue, children));
        }
    }

    /** Whether a sender with this operator state and these explicit settings has the node. */
    boolean has(String node, boolean op, Map<String, Boolean> explicit) {
        String wanted = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = effective(op, explicit);
        Boolean set = effective.get(wanted);
        if (set != null) {
            return set;
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            String granted = entry.getKey();
            if (entry.getValue() && (granted.equals("*")
                    || (granted.endsWith(".*") && wanted.startsWith(granted.substring(0, granted.length() - 1))))) {
                return true;
            }
        }
        Declared permission = declared.get(wanted);
        return permission != null ? permission.defaultFor(op) : op;
    }

    /** Whether the node is set explicitly or by a default that applies. */
    boolean isSet(String node, boolean op, Map<String, Boolean> explicit) {
        String wanted = node.toLowerCase(Locale.ROOT);
        return explicit.containsKey(wanted) || effective(op, explicit).containsKey(wanted);
    }

    /** Every node set for this sender: defaults that apply, then explicit settings, children included. */
    private Map<String, Boolean> effective(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Declared permission : declared.values()) {
            if (permission.defaultFor(op)) {
                apply(permission.name(), true, effective, 0);
            }
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            apply(entry.getKey(), entry.getValue(), effective, 0);
        }
        return effective;
    }

    private void apply(String name, boolean value, Map<String, Boolean> effective, int depth) {
        effective.put(name, value);
        Declared permission = declared.get(name);
        if (permission == null || depth > 32) {
            return;
        }
        for (Map.Entry<String, Boolean> child : permission.children().entrySet()) {
            apply(child.getKey(), child.getValue() == value, effective, depth + 1);
        }
    }
}
