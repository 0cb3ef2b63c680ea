// Part of the stand-in server (not Paper's API): what a player or the console received, as plain text.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Plain-text lines received, by kind, plus one transcript in arrival order. */
final class Recorder {

    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    private final List<String> messages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> transcript = new ArrayList<>();
    private int seen;

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A legacy text line without its colour codes. */
    static String plain(String legacy) {
        return legacy == null ? "" : LEGACY_CODE.matcher(legacy).replaceAll("");
    }

    /** Records a chat message; returns its lines. */
    synchronized List<String> message(String text) {
        List<String> lines = List.of(text.split("\n", -1));
        messages.addAll(lines);
        transcript.addAll(lines);
        return lines;
    }

    synchronized void title(String text) {
        titles.add(text);
        transcript.add("[title] " + text);
    }

    synchronized void actionBar(String text) {
        actionBars.add(text);
        transcript.add("[action bar] " + text);
    }

    synchronized void sound(String text) {
        sounds.add(text);
        transcript.add("[" + text + "]");
    }

    synchronized List<String> messages() {
        return List.copyOf(messages);
    }

    synchronized List<String> titles() {
        return List.copyOf(titles);
    }

    synchronized List<String> actionBars() {
        return List.copyOf(actionBars);
    }

    synchronized List<String> sounds() {
        return List.copyOf(sounds);
    }

    /** Everything received since the last call, in order. */
    synchronized List<String> unseen() {
        List<String> fresh = new ArrayList<>(transcript.subList(Math.min(seen, transcript.size()), transcript.size()));
        seen = transcript.size();
        return fresh;
    }

    synchronized void clear() {
        messages.clear();
        titles.clear();
        actionBars.clear();
        sounds.clear();
        transcript.clear();
        seen = 0;
    }
}
