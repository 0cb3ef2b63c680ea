package net.lorletix.quests.license;

import java.time.LocalDate;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A licence key as typed or read from a file, plus what the licence server said about it.
 *
 * <p>A key only has a holder and an end date after the licence server confirmed it. Nothing in
 * this class decides whether a key is valid: {@link #parse(String)} only rejects text that cannot
 * be a key at all, so obvious typos never reach the network.
 */
public final class LicenseKey {

    /** Key shape, e.g. {@code ABCD.EFGH1234...}: letters, digits and {@code . _ - + / = ~}. */
    private static final Pattern SHAPE = Pattern.compile("[A-Za-z0-9._~+/=-]{8,256}");

    private final String text;
    private final String holder;
    private final LocalDate expires;

    private LicenseKey(String text, String holder, LocalDate expires) {
        this.text = text;
        this.holder = holder;
        this.expires = expires;
    }

    /**
     * Reads a key as a user may type or paste it: surrounding quotes and any whitespace are
     * dropped. Returns null when the text is blank or cannot be a key (wrong characters, wrong
     * length, no dot between two parts).
     */
    static LicenseKey parse(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.replaceAll("\\s+", "");
        // Quotes come along when a line is copied from a YAML file.
        while (text.length() >= 2 && (text.startsWith("\"") || text.startsWith("'"))
                && (text.endsWith("\"") || text.endsWith("'"))) {
            text = text.substring(1, text.length() - 1);
        }
        if (!SHAPE.matcher(text).matches()) {
            return null;
        }
        int dot = text.indexOf('.');
        if (dot <= 0 || dot == text.length() - 1) {
            return null;
        }
        return new LicenseKey(text, null, null);
    }

    /** This key as confirmed by the licence server, with the holder and end date it sent. */
    LicenseKey confirmed(String holder, LocalDate expires) {
        return new LicenseKey(text, holder, expires);
    }

    /** The key itself. */
    String text() {
        return text;
    }

    /** Who the licence belongs to, as the server said; null when unknown. */
    String holder() {
        return holder;
    }

    /** Last day of the licence, as the server said; null for no end date. */
    LocalDate expires() {
        return expires;
    }

    /**
     * The key with its middle hidden: the first and last four characters stay, e.g.
     * {@code ABCD********WXYZ}. Short keys keep only their first two characters.
     */
    String masked() {
        if (text.length() < 16) {
            return text.substring(0, 2) + "*".repeat(text.length() - 2);
        }
        return text.substring(0, 4) + "*".repeat(Math.min(16, text.length() - 8)) + text.substring(text.length() - 4);
    }

    @Override
    public String toString() {
        // Never the full key: this may end up in a log.
        return "LicenseKey[" + masked() + "]";
    }

    /**
     * The outcome of checking or claiming a key. Only {@link Status#OK} comes from a positive
     * answer of the licence server; every other status means the key is not confirmed.
     *
     * @param status  what happened
     * @param license the key concerned (with the server's details when confirmed); null when no
     *                usable key was given
     */
    public record Result(Status status, LicenseKey license) {

        /** True only when the licence server confirmed the key. */
        public boolean ok() {
            return status == Status.OK;
        }
    }

    /** Why a key is or is not in force. The lower-case {@link #key()} names the lang entry. */
    public enum Status {
        /** The licence server confirmed the key. */
        OK(true),
        /** No key was given or found. */
        MISSING(false),
        /** The text cannot be a key; the server was not asked. */
        MALFORMED(false),
        /** The server does not know the key. */
        INVALID(true),
        /** The server says the licence has ended. */
        EXPIRED(true),
        /** The server says the licence was withdrawn. */
        REVOKED(true),
        /** The server says the key belongs to another server. */
        WRONG_SERVER(true),
        /** The server knows no order with this code (claim). */
        UNKNOWN_CODE(true),
        /** No licence server address is set in config.yml. */
        NO_SERVER(false),
        /** The licence server could not be reached in time. */
        UNREACHABLE(false),
        /** The licence server answered something this version does not understand. */
        BAD_ANSWER(false);

        /** Whether the licence server may send this status; the others are decided locally. */
        private final boolean wire;

        Status(boolean wire) {
            this.wire = wire;
        }

        /** Lower-case, dash-separated name: {@code wrong-server}, {@code no-server}, ... */
        public String key() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** The status a server answer names, or {@link #BAD_ANSWER} for anything else. */
        static Status fromWire(String value) {
            if (value != null) {
                String wanted = value.trim().toLowerCase(Locale.ROOT);
                for (Status status : values()) {
                    if (status.wire && status.key().equals(wanted)) {
                        return status;
                    }
                }
            }
            return BAD_ANSWER;
        }
    }
}
