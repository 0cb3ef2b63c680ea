package net.lorletix.quests.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.quests.LicenseFile;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.license.LicenseKey.Result;
import net.lorletix.quests.license.LicenseKey.Status;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The edition this server runs: Free without a confirmed key, Premium once the licence server
 * confirmed one.
 *
 * <p>The key is looked for in the order {@code license.yml}'s header gives: the environment
 * variable {@code SHADOWQUESTS_LICENSE}, the JVM property {@code -Dshadowquests.license},
 * {@code license.yml}'s {@code key:}, then the {@code shadowquests:} line of
 * {@code plugins/ShadowControl/licenses.yml}. A key found there is only a candidate: Premium
 * comes solely from a positive answer of the licence server, whose address is
 * {@code license.server} in config.yml.
 *
 * <p>Protocol: HTTP POST of a form ({@code product}, {@code key} or {@code code},
 * {@code fingerprint}, {@code version}) to {@code <server>/check} or {@code <server>/claim}; the
 * answer is plain text, one {@code name=value} per line: {@code status} (ok, invalid, expired,
 * revoked, wrong-server, unknown-code), and with ok {@code holder}/{@code expires} (check) or
 * {@code key} (claim).
 *
 * <p>State is held in memory only. {@link State#GRACE} exists only after the server confirmed
 * the key during this run and a later check could not reach it; it ends by itself after
 * {@link #GRACE_DAYS} days.
 */
public final class LicenseService {

    /** The edition; its lower-cased name is the metrics "edition" value. */
    public enum Tier { FREE, PREMIUM }

    /** Where the licence stands. */
    public enum State {
        /** No key anywhere. */
        FREE,
        /** The licence server confirmed the key. */
        ACTIVE,
        /** Confirmed earlier in this run, the server cannot be reached now; Premium for a few days. */
        GRACE,
        /** The key was refused (by the server, or because it cannot be a key). */
        REFUSED,
        /** A key is set but could not be checked (no server address, server unreachable). */
        UNVERIFIED
    }

    private static final String PRODUCT = "shadowquests";
    private static final String ENV = "SHADOWQUESTS_LICENSE";
    private static final String PROPERTY = "shadowquests.license";
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;
    /** Largest answer read from the licence server. */
    private static final int MAX_ANSWER_BYTES = 8192;
    static final long GRACE_DAYS = 3;
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final Pattern KEY_LINE = Pattern.compile("(?m)^key\\s*:.*$");

    private final QuestsCore core;
    /** Features already reported as Premium-only, so each is logged once. */
    private final Set<String> announced = ConcurrentHashMap.newKeySet();
    private volatile Snapshot current = new Snapshot(State.FREE, Status.MISSING, null, null, 0L);
    private volatile String fingerprint;

    /**
     * What is known about the licence right now.
     *
     * @param key        the key in use (with the server's details once confirmed); null without one
     * @param source     where the key was found, for the log
     * @param graceUntil end of the grace period, in epoch milliseconds (GRACE only)
     */
    private record Snapshot(State state, Status status, LicenseKey key, String source, long graceUntil) {
    }

    /** A key candidate and where it was found. */
    private record Found(String text, String source) {
    }

    /** The licence server's answer: {@code failure} is set when there is no usable answer. */
    private record Answer(Status failure, Map<String, String> fields) {
    }

    /** Only keeps the core: configs and messages are not loaded yet when this is built. */
    public LicenseService(QuestsCore core) {
        this.core = core;
    }

    /** Looks up the key and has it checked. Called once configs, settings and messages are loaded. */
    public void start() {
        Snapshot now = refresh();
        core.logger().info(logLine(now));
    }

    /** Reads the key again from its places and has it checked again ({@code license refresh}). */
    public void reload() {
        Snapshot before = current;
        Snapshot now = refresh();
        if (now.state() != before.state() || now.status() != before.status()) {
            core.logger().info(logLine(now));
        }
    }

    // ---- edition ------------------------------------------------------------------------------

    /** What the current edition allows. */
    public Limits limits() {
        return tier() == Tier.PREMIUM ? Limits.PREMIUM : Limits.FREE;
    }

    /**
     * Logs once per feature that it is Premium when {@code allowed} is false, and returns
     * {@code allowed}.
     */
    public boolean feature(String name, boolean allowed) {
        if (!allowed && announced.add(name)) {
            core.logger().info("[free] " + name + " is a Premium feature; the Free edition runs without it.");
        }
        return allowed;
    }

    public boolean isPremium() {
        return tier() == Tier.PREMIUM;
    }

    /** Premium while the licence is ACTIVE or in GRACE, Free otherwise. */
    public Tier tier() {
        State state = state();
        return state == State.ACTIVE || state == State.GRACE ? Tier.PREMIUM : Tier.FREE;
    }

    public State state() {
        return snapshot().state();
    }

    /** Whole days left in the grace period, rounded up; 0 outside GRACE. */
    public long graceDaysLeft() {
        Snapshot now = snapshot();
        if (now.state() != State.GRACE) {
            return 0L;
        }
        long left = now.graceUntil() - System.currentTimeMillis();
        return left <= 0 ? 0L : (left + DAY_MS - 1) / DAY_MS;
    }

    // ---- claim and activation -----------------------------------------------------------------

    /**
     * Asks the licence server for the key of an order code, off the main thread. A key it hands
     * out is checked and activated like {@link #activate(String)}; the outcome is reported to
     * {@code sender} on its own thread.
     */
    public void claim(CommandSender sender, String code) {
        String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty()) {
            core.messages().send(sender, "license.claim-usage");
            return;
        }
        core.messages().send(sender, "license.claim-asking", "code", trimmed);
        core.scheduler().async(() -> {
            Result result = claimKey(trimmed);
            Runnable report = () -> {
                if (result.ok()) {
                    core.messages().send(sender, "license.claim-ok", "licence", summary(sender, result.license()));
                    core.messages().send(sender, "license.tier", "tier", tierName(sender));
                } else {
                    core.messages().send(sender, "license.claim-failed", "reason", reasonText(sender, result.status()));
                }
            };
            if (sender instanceof Player player) {
                core.scheduler().entity(player, report);
            } else {
                core.scheduler().global(report);
            }
        });
    }

    private Result claimKey(String code) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("product", PRODUCT);
        form.put("code", code);
        form.put("fingerprint", fingerprint());
        form.put("version", core.version());
        Answer answer = post("/claim", form);
        if (answer.failure() != null) {
            return new Result(answer.failure(), null);
        }
        Status status = Status.fromWire(answer.fields().get("status"));
        if (status != Status.OK) {
            return new Result(status, null);
        }
        LicenseKey key = LicenseKey.parse(answer.fields().get("key"));
        if (key == null) {
            return new Result(Status.BAD_ANSWER, null);
        }
        return activate(key.text());
    }

    /**
     * Has {@code text} checked by the licence server. Only on its positive answer the key is
     * taken into use and written into license.yml; any other outcome changes nothing. Blocks for
     * at most the short connect and read timeouts.
     */
    public Result activate(String text) {
        if (text == null || text.isBlank()) {
            return new Result(Status.MISSING, null);
        }
        LicenseKey key = LicenseKey.parse(text);
        if (key == null) {
            return new Result(Status.MALFORMED, null);
        }
        Result result = check(key);
        if (!result.ok()) {
            return result;
        }
        synchronized (this) {
            current = new Snapshot(State.ACTIVE, Status.OK, result.license(), "activation", 0L);
        }
        writeKey(key.text());
        core.logger().info("Licence activated: Premium, confirmed by the licence server.");
        if (nonBlank(System.getenv(ENV)) || nonBlank(System.getProperty(PROPERTY))) {
            core.logger().warning("The key was written to license.yml, but " + ENV + " or -D" + PROPERTY
                    + " is set and is read first at the next start.");
        }
        return result;
    }

    // ---- localized texts ----------------------------------------------------------------------

    /** A confirmed licence in one line: its holder and, if any, its last day. */
    public String summary(CommandSender sender, LicenseKey license) {
        if (license == null) {
            return core.messages().plain(sender, "license.describe-none");
        }
        String holder = license.holder() == null || license.holder().isBlank() ? "-" : license.holder();
        if (license.expires() == null) {
            return core.messages().plain(sender, "license.summary", "holder", holder);
        }
        return core.messages().plain(sender, "license.summary-until",
                "holder", holder, "until", license.expires().toString());
    }

    public String tierName(CommandSender sender) {
        return core.messages().plain(sender, "license.tiers." + tier().name().toLowerCase(Locale.ROOT));
    }

    public String stateName(CommandSender sender) {
        return core.messages().plain(sender, "license.states." + state().name().toLowerCase(Locale.ROOT));
    }

    /** The lang key explaining the current state. */
    public String reasonKey() {
        return reasonKeyOf(snapshot().status());
    }

    public String reasonText(CommandSender sender, Status status) {
        return core.messages().plain(sender, reasonKeyOf(status == null ? Status.MISSING : status));
    }

    /** The licence in use, as the reader should see it. */
    public String describe(CommandSender sender) {
        Snapshot now = snapshot();
        return switch (now.state()) {
            case ACTIVE, GRACE -> summary(sender, now.key());
            case FREE -> core.messages().plain(sender, "license.describe-none");
            case REFUSED, UNVERIFIED -> core.messages().plain(sender, "license.describe-unconfirmed");
        };
    }

    /** The key in use with its middle hidden, or "-" without one. */
    public String maskedKey() {
        LicenseKey key = snapshot().key();
        return key == null ? "-" : key.masked();
    }

    /**
     * A stable id of this server, sent with every check so a licence can be bound to it: a hash
     * of the plug-in folder's full path and the server port, shown as four groups of four.
     */
    public String fingerprint() {
        String known = fingerprint;
        if (known != null) {
            return known;
        }
        File folder = core.plugin().getDataFolder();
        String path;
        try {
            path = folder.getCanonicalPath();
        } catch (IOException unreadable) {
            path = folder.getAbsolutePath();
        }
        String basis = path + "|" + Bukkit.getPort();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(basis.getBytes(StandardCharsets.UTF_8));
            String hex = HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
            known = hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(impossible);
        }
        fingerprint = known;
        return known;
    }

    // ---- internals ----------------------------------------------------------------------------

    private static String reasonKeyOf(Status status) {
        return "license.reasons." + status.key();
    }

    /** The current snapshot; a grace period that has run out turns into UNVERIFIED here. */
    private Snapshot snapshot() {
        Snapshot now = current;
        if (now.state() == State.GRACE && System.currentTimeMillis() >= now.graceUntil()) {
            synchronized (this) {
                if (current == now) {
                    current = new Snapshot(State.UNVERIFIED, Status.UNREACHABLE, now.key(), now.source(), 0L);
                    core.logger().warning("Licence: the grace period is over and the licence server still "
                            + "cannot be reached. Running the Free edition.");
                }
                return current;
            }
        }
        return now;
    }

    /** Looks the key up, has it checked and stores the outcome. */
    private Snapshot refresh() {
        Found found = findKey();
        Snapshot next;
        if (found == null) {
            next = new Snapshot(State.FREE, Status.MISSING, null, null, 0L);
        } else {
            LicenseKey key = LicenseKey.parse(found.text());
            if (key == null) {
                next = new Snapshot(State.REFUSED, Status.MALFORMED, null, found.source(), 0L);
            } else {
                Result result = check(key);
                next = judge(key, found.source(), result);
            }
        }
        synchronized (this) {
            current = next;
        }
        return next;
    }

    /** Turns a check result into the next state. */
    private Snapshot judge(LicenseKey key, String source, Result result) {
        if (result.ok()) {
            return new Snapshot(State.ACTIVE, Status.OK, result.license(), source, 0L);
        }
        Snapshot before = snapshot();
        boolean confirmedBefore = (before.state() == State.ACTIVE || before.state() == State.GRACE)
                && before.key() != null && before.key().text().equals(key.text());
        if (result.status() == Status.UNREACHABLE && confirmedBefore) {
            // Only a key this run saw confirmed keeps Premium, and only for the grace period
            // counted from the first check that failed.
            long until = before.state() == State.GRACE
                    ? before.graceUntil() : System.currentTimeMillis() + GRACE_DAYS * DAY_MS;
            return new Snapshot(State.GRACE, Status.UNREACHABLE, before.key(), source, until);
        }
        State state = switch (result.status()) {
            case INVALID, EXPIRED, REVOKED, WRONG_SERVER, UNKNOWN_CODE, MALFORMED -> State.REFUSED;
            default -> State.UNVERIFIED;
        };
        return new Snapshot(state, result.status(), key, source, 0L);
    }

    /** Asks the licence server about {@code key}. Never throws: failures become a status. */
    private Result check(LicenseKey key) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("product", PRODUCT);
        form.put("key", key.text());
        form.put("fingerprint", fingerprint());
        form.put("version", core.version());
        Answer answer = post("/check", form);
        if (answer.failure() != null) {
            return new Result(answer.failure(), key);
        }
        Status status = Status.fromWire(answer.fields().get("status"));
        if (status != Status.OK) {
            return new Result(status, key);
        }
        String expires = answer.fields().get("expires");
        LocalDate until = null;
        if (nonBlank(expires)) {
            try {
                until = LocalDate.parse(expires.trim());
            } catch (DateTimeParseException unreadable) {
                return new Result(Status.BAD_ANSWER, key);
            }
        }
        return new Result(Status.OK, key.confirmed(answer.fields().get("holder"), until));
    }

    /** POSTs a form to the licence server and reads its {@code name=value} lines. */
    private Answer post(String path, Map<String, String> form) {
        String base = serverAddress();
        if (base == null) {
            return new Answer(Status.NO_SERVER, Map.of());
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!body.isEmpty()) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(base + path).toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("User-Agent", "ShadowQuests/" + core.version());
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code >= 500) {
                return new Answer(Status.UNREACHABLE, Map.of());
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new Answer(Status.BAD_ANSWER, Map.of());
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = new String(in.readNBytes(MAX_ANSWER_BYTES), StandardCharsets.UTF_8);
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String line : text.split("\\R")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    fields.putIfAbsent(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
                }
            }
            return new Answer(fields.containsKey("status") ? null : Status.BAD_ANSWER, fields);
        } catch (IOException | IllegalArgumentException unreachable) {
            return new Answer(Status.UNREACHABLE, Map.of());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** {@code license.server} from config.yml without a trailing slash; null when unset or not http(s). */
    private String serverAddress() {
        ConfigFile main = core.configs().main();
        String address = main == null ? "" : main.getString("license.server", "");
        if (address == null) {
            return null;
        }
        address = address.trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        String lower = address.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") ? address : null;
    }

    /** The first key candidate, in the order license.yml's header documents. */
    private Found findKey() {
        String env = System.getenv(ENV);
        if (nonBlank(env)) {
            return new Found(env, "the environment variable " + ENV);
        }
        String property = System.getProperty(PROPERTY);
        if (nonBlank(property)) {
            return new Found(property, "the JVM property -D" + PROPERTY);
        }
        File folder = core.plugin().getDataFolder();
        String own = readLine(new File(folder, "license.yml"), "key");
        if (nonBlank(own)) {
            return new Found(own, "license.yml");
        }
        File plugins = folder.getAbsoluteFile().getParentFile();
        if (plugins != null) {
            String suite = readLine(new File(plugins, "ShadowControl/licenses.yml"), PRODUCT);
            if (nonBlank(suite)) {
                return new Found(suite, "plugins/ShadowControl/licenses.yml");
            }
        }
        return null;
    }

    /**
     * The value of the top-level line {@code name: value} of a YAML file, without its quotes or a
     * trailing comment; null when the file or the line is missing.
     */
    private String readLine(File file, String name) {
        if (!file.isFile()) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            core.logger().warning("Could not read " + file.getName() + ": " + unreadable.getMessage());
            return null;
        }
        Pattern line = Pattern.compile("^" + Pattern.quote(name) + "\\s*:(.*)$");
        for (String text : lines) {
            Matcher match = line.matcher(text);
            if (!match.matches()) {
                continue;
            }
            String value = match.group(1).trim();
            if (value.startsWith("\"") || value.startsWith("'")) {
                int close = value.indexOf(value.charAt(0), 1);
                return close < 0 ? value.substring(1) : value.substring(1, close);
            }
            int comment = value.indexOf(" #");
            return comment < 0 ? value : value.substring(0, comment).trim();
        }
        return null;
    }

    /** Puts the key into license.yml's {@code key:} line, creating the file with its header if needed. */
    private void writeKey(String key) {
        File folder = core.plugin().getDataFolder();
        LicenseFile.ensure(folder, core.plugin().getName(), "shadowquests", core.logger());
        File file = new File(folder, "license.yml");
        try {
            String text = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
            String line = "key: \"" + key + "\"";
            Matcher match = KEY_LINE.matcher(text);
            if (match.find()) {
                text = match.replaceFirst(Matcher.quoteReplacement(line));
            } else {
                text = text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + line + "\n";
            }
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            core.logger().warning("The licence is active, but license.yml could not be written: "
                    + unwritable.getMessage());
        }
    }

    private String logLine(Snapshot now) {
        return switch (now.state()) {
            case FREE -> "Licence: no key found, running the Free edition.";
            case ACTIVE -> "Licence: Premium, confirmed by the licence server (key from " + now.source() + ").";
            case GRACE -> "Licence: the licence server cannot be reached; Premium stays on for "
                    + graceDaysLeft() + " more day(s).";
            case REFUSED -> "Licence: the key from " + now.source() + " was refused (" + now.status().key()
                    + "). Running the Free edition.";
            case UNVERIFIED -> "Licence: the key from " + now.source() + " could not be checked ("
                    + now.status().key() + "). Running the Free edition; /shadowquests license refresh checks it again.";
        };
    }

    private static boolean nonBlank(String text) {
        return text != null && !text.isBlank();
    }
}
