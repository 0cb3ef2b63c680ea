package net.lorletix.quests.core.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every text the plugin shows: the {@code lang/*.yml} files, the language of
 * each viewer, MiniMessage rendering with {@code <name>} placeholders, and
 * delivery on the channel, cooldown and sound each entry asks for.
 *
 * <h3>Language of a viewer</h3>
 * The language forced with {@code /sq lang}, else the language file matching
 * the player's own client locale (exact tag first, then the same language
 * part), else the default from {@code language:} in config.yml. Consoles and
 * a {@code null} viewer use the default.
 *
 * <h3>Missing keys</h3>
 * A key missing from the viewer's language is taken from the default
 * language (the file on disk, then the copy shipped in the jar), and when it
 * is missing there too the key itself is shown.
 *
 * <h3>Placeholders</h3>
 * Name/value pairs ({@code "quest", title, "count", "3"}), also handed over
 * as a ready {@code Object[]}. Values are inserted as plain text, so they
 * cannot inject tags; a {@link Component} value is inserted as it is, and
 * {@code <bar>} carries the MiniMessage colours of {@link NumberUtil#bar}.
 * {@code <label>} and {@code <admin>} are the player and staff command
 * labels; a pair with the same name wins over them. Text without any
 * MiniMessage tag may use the legacy {@code &} colour codes
 * ({@code &aPlugin reloaded.}), as {@link LangFile} shows.
 */
public class MessageService {

    private static final Logger LOG = Logger.getLogger("ShadowQuests");
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /** Placeholders whose value is MiniMessage made by the plugin, not text from outside. */
    private static final String PARSED_PLACEHOLDER = "bar";

    private static final String DEFAULT_LANGUAGE = "en_US";

    private final ConfigService configs;

    /** Loaded languages by tag, in tag order; replaced as a whole on every load. */
    private volatile Map<String, LangFile> languages = Map.of();
    private volatile LangFile defaultLanguage;
    /** The jar's copy of the default language, used when a key is missing from the file on disk. */
    private volatile LangFile shippedDefault;
    private volatile String defaultTag = DEFAULT_LANGUAGE;

    private volatile String label = "shadowquests";
    private volatile String adminLabel = "sqadmin";

    private final Map<UUID, String> forced = new ConcurrentHashMap<>();
    /** When each player last received a message with a cooldown, by {@code uuid|key}. */
    private final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    // -------------------------------------------------------------- loading

    /** (Re)reads every {@code lang/*.yml} and the default language from config.yml. */
    public void load() {
        Map<String, LangFile> loaded = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        File folder = new File(configs.dataFolder(), "lang");
        // The same files ConfigService registered: direct children ending in .yml.
        for (ConfigFile file : configs.inFolder("lang")) {
            File source = new File(configs.dataFolder(), file.id());
            try {
                LangFile lang = LangFile.fromText(source.getName(),
                        Files.readString(source.toPath(), StandardCharsets.UTF_8));
                LangFile before = loaded.putIfAbsent(lang.tag(), lang);
                if (before != null) {
                    LOG.warning("Language " + lang.tag() + " is defined twice; " + source.getName()
                            + " is ignored.");
                }
            } catch (IOException | IllegalArgumentException unreadable) {
                LOG.warning("Language file lang/" + source.getName() + " could not be read: "
                        + String.valueOf(unreadable.getMessage()).replaceAll("\\s*\\R\\s*", " "));
            }
        }

        ConfigFile main = configs.main();
        String wanted = main == null ? DEFAULT_LANGUAGE : main.getString("language", DEFAULT_LANGUAGE).trim();
        LangFile chosen = match(loaded, wanted);
        // The jar's copy of the default language backs up keys missing from the file on disk.
        LangFile shipped = shipped(chosen != null ? chosen.tag() : wanted);
        if (chosen == null && shipped != null && match(Map.of(shipped.tag(), shipped), wanted) != null) {
            LOG.warning("No readable language file for '" + wanted + "' in " + folder.getPath()
                    + "; the copy shipped in the plugin is used.");
            chosen = shipped;
        }
        if (chosen == null) {
            chosen = match(loaded, DEFAULT_LANGUAGE);
            if (chosen == null && !loaded.isEmpty()) {
                chosen = loaded.values().iterator().next();
            }
            shipped = shipped(chosen != null ? chosen.tag() : DEFAULT_LANGUAGE);
            if (shipped == null) {
                shipped = shipped(DEFAULT_LANGUAGE);
            }
            LOG.warning("No language file for '" + wanted + "' in " + folder.getPath() + "; the default language is "
                    + (chosen != null ? chosen.tag() : shipped != null ? shipped.tag() : DEFAULT_LANGUAGE) + ".");
        }

        this.languages = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        this.defaultLanguage = chosen != null ? chosen : shipped;
        this.shippedDefault = shipped;
        this.defaultTag = defaultLanguage != null ? defaultLanguage.tag() : wanted;
    }

    /** The jar's copy of {@code lang/<tag>.yml}, or {@code null}. */
    private LangFile shipped(String tag) {
        String text = configs.bundledText("lang/" + tag + ".yml");
        if (text == null) {
            return null;
        }
        try {
            return LangFile.fromText(tag + ".yml", text);
        } catch (IllegalArgumentException unreadable) {
            LOG.warning("The shipped language file could not be read: " + unreadable.getMessage());
            return null;
        }
    }

    /** A language by tag: the same tag ignoring case and {@code -}/{@code _}, else the same language part. */
    private static LangFile match(Map<String, LangFile> languages, String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        String wanted = tag.replace('-', '_');
        for (LangFile lang : languages.values()) {
            if (lang.tag().replace('-', '_').equalsIgnoreCase(wanted)) {
                return lang;
            }
        }
        String language = LangFile.languageOf(wanted);
        for (LangFile lang : languages.values()) {
            if (LangFile.languageOf(lang.tag().replace('-', '_')).equalsIgnoreCase(language)) {
                return lang;
            }
        }
        return null;
    }

    /** The command labels obtained at registration, shown as {@code <label>} and {@code <admin>}. */
    public void labels(String playerLabel, String adminLabel) {
        if (playerLabel != null && !playerLabel.isBlank()) {
            this.label = playerLabel;
        }
        if (adminLabel != null && !adminLabel.isBlank()) {
            this.adminLabel = adminLabel;
        }
    }

    public String label() {
        return label;
    }

    public String adminLabel() {
        return adminLabel;
    }

    public Map<String, LangFile> languages() {
        return languages;
    }

    public List<String> languageTags() {
        return new ArrayList<>(languages.keySet());
    }

    public Locale defaultLocale() {
        return defaultLanguage != null ? defaultLanguage.locale() : toLocale(defaultTag);
    }

    // ------------------------------------------------------------ languages

    /** Forces a language for a player ({@code /sq lang}); {@code null} goes back to the client's. */
    public void force(UUID player, String tag) {
        if (tag == null) {
            forced.remove(player);
        } else {
            forced.put(player, tag);
        }
    }

    /** Drops what is kept for a player who left: the forced language and the cooldowns. */
    public void forget(UUID player) {
        forced.remove(player);
        String prefix = player + "|";
        lastSent.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** The language a viewer reads, or {@code null} when no language is loaded at all. */
    private LangFile languageOf(CommandSender viewer) {
        if (viewer instanceof Player player) {
            Map<String, LangFile> current = languages;
            String tag = forced.get(player.getUniqueId());
            if (tag != null && current.containsKey(tag)) {
                return current.get(tag);
            }
            Locale client = player.locale();
            if (client != null) {
                LangFile own = ownLanguage(current, client);
                if (own != null) {
                    return own;
                }
            }
        }
        return defaultLanguage;
    }

    /** The file for a client locale: exact tag, then the default if it shares the language, then any with that language. */
    private LangFile ownLanguage(Map<String, LangFile> current, Locale client) {
        String tag = client.getCountry().isEmpty()
                ? client.getLanguage() : client.getLanguage() + "_" + client.getCountry();
        for (LangFile lang : current.values()) {
            if (lang.tag().replace('-', '_').equalsIgnoreCase(tag)) {
                return lang;
            }
        }
        LangFile fallback = defaultLanguage;
        if (fallback != null && LangFile.languageOf(fallback.tag().replace('-', '_'))
                .equalsIgnoreCase(client.getLanguage())) {
            return fallback;
        }
        for (LangFile lang : current.values()) {
            if (LangFile.languageOf(lang.tag().replace('-', '_')).equalsIgnoreCase(client.getLanguage())) {
                return lang;
            }
        }
        return null;
    }

    /** The locale numbers and dates are shown in for this viewer. */
    public Locale locale(CommandSender viewer) {
        LangFile lang = languageOf(viewer);
        return lang == null ? defaultLocale() : lang.locale();
    }

    /** The tag of the language this viewer reads. */
    public String localeTagOf(CommandSender viewer) {
        LangFile lang = languageOf(viewer);
        return lang == null ? defaultTag : lang.tag();
    }

    private static Locale toLocale(String tag) {
        String[] parts = (tag == null || tag.isBlank() ? DEFAULT_LANGUAGE : tag).split("[_-]");
        return parts.length >= 2 ? Locale.of(parts[0], parts[1]) : Locale.of(parts[0]);
    }

    // -------------------------------------------------------------- entries

    /** The entry for a key in a language, falling back to the default language and the shipped copy. */
    private LangFile.Entry entry(LangFile lang, String key) {
        LangFile.Entry entry = lang == null ? null : lang.get(key);
        if (entry == null && defaultLanguage != null) {
            entry = defaultLanguage.get(key);
        }
        if (entry == null && shippedDefault != null) {
            entry = shippedDefault.get(key);
        }
        return entry;
    }

    /** Whether the key has a text for every viewer (it is in the default language). */
    public boolean has(String key) {
        return entry(null, key) != null;
    }

    /** The raw text of a key in the language with this tag (or the default language), or {@code null}. */
    public String rawOrNull(String localeTag, String key) {
        LangFile.Entry entry = entry(match(languages, localeTag), key);
        return entry == null ? null : entry.text();
    }

    // ------------------------------------------------------------ rendering

    /** Renders a message for a viewer; a key with no text anywhere renders as the key itself. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry entry = entry(languageOf(viewer), key);
        return parse(entry == null ? key : entry.text(), placeholders);
    }

    /**
     * Renders a message as separate lines (item lore): one component per
     * authored line, or per line break of a plain text. An empty text gives
     * no lines.
     */
    public List<Component> renderLines(CommandSender viewer, String key, Object... placeholders) {
        LangFile.Entry entry = entry(languageOf(viewer), key);
        List<String> lines;
        if (entry == null) {
            lines = List.of(key);
        } else if (entry.multiline()) {
            lines = entry.lines();
        } else if (entry.text().isEmpty()) {
            lines = List.of();
        } else {
            lines = List.of(entry.text().split("\\R", -1));
        }
        TagResolver resolver = resolver(placeholders);
        List<Component> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(deserialize(line, resolver));
        }
        return result;
    }

    /** Renders MiniMessage text (legacy {@code &} colour codes are read too) with placeholders. */
    public Component parse(String raw, Object... placeholders) {
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }
        return deserialize(raw, resolver(placeholders));
    }

    /**
     * A menu text: {@code lang:<key>} renders that message for the viewer,
     * anything else is MiniMessage text. Menu texts start non-italic, since
     * item names and lore are italic by default.
     */
    public Component menuText(CommandSender viewer, String raw, Object... placeholders) {
        if (raw == null) {
            return Component.empty();
        }
        Component text = raw.startsWith("lang:")
                ? render(viewer, raw.substring("lang:".length()).trim(), placeholders)
                : parse(raw, placeholders);
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public String plain(Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return plain(render(viewer, key, placeholders));
    }

    private static Component deserialize(String raw, TagResolver resolver) {
        String source = Legacy.toMiniMessage(raw);
        try {
            return MINI.deserialize(source, resolver);
        } catch (RuntimeException malformed) {
            // MiniMessage is lenient, but a broken tag argument can still throw: show the text as it is.
            return Component.text(raw);
        }
    }

    /** The command labels plus the caller's pairs; a later pair with the same name wins. */
    private TagResolver resolver(Object[] placeholders) {
        Map<String, TagResolver> byName = new LinkedHashMap<>();
        byName.put("label", Placeholder.unparsed("label", label));
        byName.put("admin", Placeholder.unparsed("admin", adminLabel));
        List<Object> pairs = new ArrayList<>();
        flatten(placeholders, pairs);
        for (int index = 0; index + 1 < pairs.size(); index += 2) {
            Object name = pairs.get(index);
            if (name == null) {
                continue;
            }
            String tag = name.toString().toLowerCase(Locale.ROOT);
            Object value = pairs.get(index + 1);
            try {
                TagResolver placeholder;
                if (value instanceof Component component) {
                    placeholder = Placeholder.component(tag, component);
                } else if (tag.equals(PARSED_PLACEHOLDER)) {
                    placeholder = Placeholder.parsed(tag, String.valueOf(value));
                } else {
                    placeholder = Placeholder.unparsed(tag, value == null ? "" : String.valueOf(value));
                }
                byName.put(tag, placeholder);
            } catch (IllegalArgumentException badName) {
                // Not a valid tag name (MiniMessage allows a-z, 0-9, _ and -): it can never match.
            }
        }
        return TagResolver.resolver(byName.values());
    }

    /** Spreads nested {@code Object[]} so a forwarded array counts as its pairs. */
    private static void flatten(Object[] values, List<Object> into) {
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value instanceof Object[] nested) {
                flatten(nested, into);
            } else {
                into.add(value);
            }
        }
    }

    // ------------------------------------------------------------- delivery

    /**
     * Sends a message on its channel ({@code CHAT}, {@code ACTION_BAR} or
     * {@code TITLE}), honouring its per-player cooldown and playing its sound.
     * An entry with empty text sends nothing.
     */
    public void send(CommandSender viewer, String key, Object... placeholders) {
        if (viewer == null) {
            return;
        }
        LangFile.Entry entry = entry(languageOf(viewer), key);
        String text = entry == null ? key : entry.text();
        if (text.isBlank()) {
            return;
        }
        if (viewer instanceof Player player && entry != null && entry.cooldownMillis() > 0
                && coolingDown(player.getUniqueId(), key, entry.cooldownMillis())) {
            return;
        }
        String channel = entry == null ? "CHAT" : entry.channel();
        if (viewer instanceof Player player) {
            deliver(player, channel, text, resolver(placeholders));
            if (entry != null && entry.sound() != null && !entry.sound().isBlank()) {
                playSound(player, entry.sound(), entry.volume(), entry.pitch());
            }
        } else {
            viewer.sendMessage(parse(text, placeholders));
        }
    }

    /** Whether the cooldown still runs; if not, it starts again now. */
    private boolean coolingDown(UUID player, String key, long cooldownMillis) {
        long now = System.currentTimeMillis();
        String slot = player + "|" + key;
        Long last = lastSent.get(slot);
        if (last != null && now - last < cooldownMillis) {
            return true;
        }
        lastSent.put(slot, now);
        return false;
    }

    private static void deliver(Player player, String channel, String text, TagResolver resolver) {
        String name = channel == null ? "CHAT"
                : channel.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "");
        switch (name) {
            case "ACTIONBAR" -> player.sendActionBar(deserialize(text, resolver));
            case "TITLE" -> {
                // The first line is the title, everything after it the subtitle.
                String[] parts = text.split("\\R", 2);
                Component subtitle = parts.length > 1 ? deserialize(parts[1], resolver) : Component.empty();
                player.showTitle(Title.title(deserialize(parts[0], resolver), subtitle));
            }
            default -> player.sendMessage(deserialize(text, resolver));
        }
    }

    /** Sends MiniMessage text that is not a message key (e.g. a reward's message). */
    public void sendRaw(CommandSender viewer, String raw, Object... placeholders) {
        if (viewer == null || raw == null || raw.isBlank()) {
            return;
        }
        viewer.sendMessage(parse(raw, placeholders));
    }

    /** Shows a title and subtitle from two keys; the times are in milliseconds. */
    public void title(Player player, String titleKey, String subtitleKey, long fadeInMs, long stayMs,
            long fadeOutMs, Object... placeholders) {
        if (player == null) {
            return;
        }
        Component title = titleKey == null ? Component.empty() : render(player, titleKey, placeholders);
        Component subtitle = subtitleKey == null ? Component.empty() : render(player, subtitleKey, placeholders);
        if (plain(title).isBlank() && plain(subtitle).isBlank()) {
            return;
        }
        player.showTitle(Title.title(title, subtitle, Title.Times.times(
                Duration.ofMillis(Math.max(0, fadeInMs)),
                Duration.ofMillis(Math.max(0, stayMs)),
                Duration.ofMillis(Math.max(0, fadeOutMs)))));
    }

    /**
     * Plays a sound written as {@code "name [volume] [pitch]"}, e.g.
     * {@code entity.player.levelup 0.7 1.2}. Blank or {@code none} plays
     * nothing; a missing or unreadable number counts as 1.
     */
    public static void play(Player player, String spec) {
        if (player == null || spec == null || spec.isBlank()) {
            return;
        }
        String[] parts = spec.trim().split("\\s+");
        if (parts[0].equalsIgnoreCase("none")) {
            return;
        }
        playSound(player, parts[0], parts.length > 1 ? number(parts[1]) : 1f, parts.length > 2 ? number(parts[2]) : 1f);
    }

    private static float number(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException notANumber) {
            return 1f;
        }
    }

    private static void playSound(Player player, String sound, float volume, float pitch) {
        try {
            player.playSound(player.getLocation(), sound.trim().toLowerCase(Locale.ROOT), volume, pitch);
        } catch (RuntimeException unknownSound) {
            // An unknown sound name must not stop the message or reward that asked for it.
        }
    }

    /** Translates legacy {@code &} colour codes into MiniMessage tags. */
    private static final class Legacy {

        private Legacy() {}

        /**
         * Only text without any {@code <} is translated, so MiniMessage text
         * (and an {@code &} inside a link) is never touched. Codes are the
         * lower-case ones, so {@code Q&A} stays as written.
         */
        static String toMiniMessage(String raw) {
            if ((raw.indexOf('&') < 0 && raw.indexOf('§') < 0) || raw.indexOf('<') >= 0) {
                return raw;
            }
            StringBuilder out = new StringBuilder(raw.length() + 16);
            for (int index = 0; index < raw.length(); index++) {
                char c = raw.charAt(index);
                if ((c == '&' || c == '§') && index + 1 < raw.length()) {
                    char code = raw.charAt(index + 1);
                    // &#rrggbb is a hex colour.
                    if (code == '#' && index + 8 <= raw.length()
                            && raw.substring(index + 2, index + 8).matches("[0-9a-fA-F]{6}")) {
                        out.append("<#").append(raw, index + 2, index + 8).append('>');
                        index += 7;
                        continue;
                    }
                    String tag = tagFor(code);
                    if (tag != null) {
                        out.append('<').append(tag).append('>');
                        index++;
                        continue;
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private static String tagFor(char code) {
            return switch (code) {
                case '0' -> "black";
                case '1' -> "dark_blue";
                case '2' -> "dark_green";
                case '3' -> "dark_aqua";
                case '4' -> "dark_red";
                case '5' -> "dark_purple";
                case '6' -> "gold";
                case '7' -> "gray";
                case '8' -> "dark_gray";
                case '9' -> "blue";
                case 'a' -> "green";
                case 'b' -> "aqua";
                case 'c' -> "red";
                case 'd' -> "light_purple";
                case 'e' -> "yellow";
                case 'f' -> "white";
                case 'k' -> "obfuscated";
                case 'l' -> "bold";
                case 'm' -> "strikethrough";
                case 'n' -> "underlined";
                case 'o' -> "italic";
                case 'r' -> "reset";
                default -> null;
            };
        }
    }
}
