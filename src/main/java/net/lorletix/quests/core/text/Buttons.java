package net.lorletix.quests.core.text;

/**
 * Builders for the clickable, hoverable elements players can interact with in
 * chat (MiniMessage click/hover events). Each returns a MiniMessage fragment
 * meant to be dropped into a message template. The command, address, value and
 * tooltip are escaped with {@link #quote(String)}; the label is inserted as is.
 */
public final class Buttons {

    private Buttons() {}

    /** Clickable that runs {@code command} as the player; {@code tooltip} shows on hover (empty for none). */
    public static String run(String label, String command, String tooltip) {
        // The label is inserted as raw MiniMessage, so any tags in it take effect. Only the quoted
        // arguments are escaped.
        return "<click:run_command:'" + quote(command) + "'>" + hover(label, tooltip) + "</click>";
    }

    /** Clickable that fills the player's chat bar with {@code command} without sending it. */
    public static String suggest(String label, String command, String tooltip) {
        return "<click:suggest_command:'" + quote(command) + "'>" + hover(label, tooltip) + "</click>";
    }

    /** Clickable that opens {@code address}. */
    public static String url(String label, String address, String tooltip) {
        return "<click:open_url:'" + quote(address) + "'>" + hover(label, tooltip) + "</click>";
    }

    /** Clickable that copies {@code value} to the player's clipboard. */
    public static String copy(String label, String value, String tooltip) {
        return "<click:copy_to_clipboard:'" + quote(value) + "'>" + hover(label, tooltip) + "</click>";
    }

    private static String hover(String label, String tooltip) {
        // A null or blank tooltip gives the bare label with no hover wrapper.
        if (tooltip == null || tooltip.isBlank()) return label;
        return "<hover:show_text:'" + quote(tooltip) + "'>" + label + "</hover>";
    }

    /** Escapes a value for use inside a MiniMessage single-quoted argument. */
    public static String quote(String value) {
        // null becomes an empty argument.
        if (value == null) return "";
        // Backslashes must be doubled before quotes are escaped, or the backslash added before
        // each quote would be doubled too. For example, it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
