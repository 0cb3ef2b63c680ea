// Stand-in for the ShadowCommand plug-in's script engine: net.lorletix.command.api.ShadowCommandAPI
// with a small language of its own, in memory.
package standin.plugins.command;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.lorletix.command.api.ShadowCommandAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The stand-in's script language.
 *
 * <p>Placeholders ({@link #resolve}): {@code {player}}, {@code {uuid}}, {@code {world}}, and any
 * variable set for the sender, as {@code {name}}; an unknown one stays as written. When the
 * PlaceholderAPI plug-in is enabled, {@code %...%} placeholders of players are filled in too.</p>
 *
 * <p>Script lines ({@link #run}), each resolved first; blank lines and lines starting with '#' are
 * skipped: {@code set <var> <value>}, {@code add <var> <number>}, {@code message <text>},
 * {@code player <command>} (runs as the sender), {@code console <command>} or a bare command (runs as
 * the console).</p>
 *
 * <p>Conditions ({@link #test}), resolved first: terms joined by {@code ||} and {@code &&} (&& binds
 * tighter), a term may start with {@code !}; a term is {@code true}, {@code false},
 * {@code perm <node>}, or a comparison {@code a OP b} with OP one of == != >= <= > < (numbers
 * compare as numbers, other text only with == and != ignoring case). Anything else is an error.</p>
 */
public final class ScriptEngine implements ShadowCommandAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");
    private static final Pattern COMPARISON = Pattern.compile("(.*?)\\s*(==|!=|>=|<=|>|<)\\s*(.*)");

    private final Plugin plugin;
    /** Sender name (lower case) -> variable -> value. */
    private final Map<String, Map<String, String>> variables = new ConcurrentHashMap<>();

    public ScriptEngine(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean test(CommandSender sender, String expression) {
        String resolved = resolve(sender, expression);
        for (String alternative : resolved.split("\\|\\|")) {
            boolean all = true;
            for (String term : alternative.split("&&")) {
                if (!term(sender, term.strip())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean term(CommandSender sender, String term) {
        if (term.startsWith("!")) {
            return !term(sender, term.substring(1).strip());
        }
        if (term.equalsIgnoreCase("true") || term.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(term.toLowerCase(Locale.ROOT));
        }
        if (term.toLowerCase(Locale.ROOT).startsWith("perm ")) {
            return sender.hasPermission(term.substring(5).strip());
        }
        Matcher comparison = COMPARISON.matcher(term);
        if (!comparison.matches()) {
            throw new IllegalArgumentException("Cannot evaluate '" + term + "'");
        }
        String left = comparison.group(1).strip();
        String operator = comparison.group(2);
        String right = comparison.group(3).strip();
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a == null || b == null) {
            return switch (operator) {
                case "==" -> left.equalsIgnoreCase(right);
                case "!=" -> !left.equalsIgnoreCase(right);
                default -> throw new IllegalArgumentException("Not numbers: '" + term + "'");
            };
        }
        int order = a.compareTo(b);
        return switch (operator) {
            case "==" -> order == 0;
            case "!=" -> order != 0;
            case ">=" -> order >= 0;
            case "<=" -> order <= 0;
            case ">" -> order > 0;
            default -> order < 0;
        };
    }

    /**
     * Runs every line; commands go through the server on the main thread (queued on the global
     * scheduler when called elsewhere, which then counts as success).
     */
    @Override
    public boolean run(CommandSender sender, List<String> lines) {
        boolean ok = true;
        for (String raw : lines) {
            String line = resolve(sender, raw).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "set" -> {
                    String[] pair = rest.split("\\s+", 2);
                    set(sender.getName(), pair[0], pair.length > 1 ? pair[1] : "");
                }
                case "add" -> {
                    String[] pair = rest.split("\\s+", 2);
                    BigDecimal by = pair.length > 1 ? number(pair[1]) : null;
                    if (by == null) {
                        ok = false;
                        continue;
                    }
                    BigDecimal now = number(variable(sender.getName(), pair[0]));
                    set(sender.getName(), pair[0], (now == null ? BigDecimal.ZERO : now).add(by).toPlainString());
                }
                case "message" -> sender.sendMessage(rest);
                case "player" -> ok &= dispatch(sender, rest);
                case "console" -> ok &= dispatch(Bukkit.getConsoleSender(), rest);
                default -> ok &= dispatch(Bukkit.getConsoleSender(), line);
            }
        }
        return ok;
    }

    private boolean dispatch(CommandSender as, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (Bukkit.isPrimaryThread()) {
            return Bukkit.dispatchCommand(as, line);
        }
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> Bukkit.dispatchCommand(as, line));
        return true;
    }

    @Override
    public String resolve(CommandSender sender, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = placeholder(sender, matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        String resolved = out.toString();
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (sender instanceof Player player && papi != null && papi.isEnabled()) {
            resolved = PlaceholderAPI.setPlaceholders(player, resolved);
        }
        return resolved;
    }

    private String placeholder(CommandSender sender, String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "player":
                return sender.getName();
            case "uuid":
                return sender instanceof Player player ? player.getUniqueId().toString() : null;
            case "world":
                return sender instanceof Player player ? player.getWorld().getName() : null;
            default:
                return variable(sender.getName(), name);
        }
    }

    /** Stand-in: a variable of a sender (by name), or null. */
    public String variable(String sender, String name) {
        return variables.getOrDefault(sender.toLowerCase(Locale.ROOT), Map.of()).get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: sets a variable of a sender (by name). */
    public void set(String sender, String name, String value) {
        variables.computeIfAbsent(sender.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>())
                .put(name.toLowerCase(Locale.ROOT), value);
    }

    private static BigDecimal number(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new BigDecimal(text.strip());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }
}
