package net.lorletix.quests.core.gui;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Slot lists for chest menus: parsed from menu files ({@code "10-16,19-25"}) or computed from
 * the menu's shape. Slots are numbered row by row, nine to a row, from 0 to 53.
 */
public final class Slots {

    /** Highest slot of the largest chest menu (six rows). */
    private static final int LAST_SLOT = 53;

    private Slots() {}

    /**
     * Parses a comma-separated list of single slots and {@code a-b} ranges, in the order written.
     * Blank entries, text that is not a number and slots outside 0..53 are skipped, and a slot
     * listed twice counts once. An empty or fully invalid spec gives an empty array, which
     * {@link MenuLayout#slots} reads as "use the default".
     */
    public static int[] parse(String spec) {
        if (spec == null || spec.isBlank()) {
            return new int[0];
        }
        Set<Integer> slots = new LinkedHashSet<>();
        for (String part : spec.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            int dash = token.indexOf('-', 1);
            if (dash < 0) {
                Integer slot = number(token);
                if (slot != null && slot >= 0 && slot <= LAST_SLOT) {
                    slots.add(slot);
                }
                continue;
            }
            Integer from = number(token.substring(0, dash));
            Integer to = number(token.substring(dash + 1));
            if (from == null || to == null) {
                continue;
            }
            // A reversed range such as "16-10" counts as "10-16"; the ends are clamped to 0..53.
            int low = Math.max(0, Math.min(from, to));
            int high = Math.min(LAST_SLOT, Math.max(from, to));
            for (int slot = low; slot <= high; slot++) {
                slots.add(slot);
            }
        }
        return toArray(slots);
    }

    /** The nine slots of row {@code row} (0 is the top row). */
    public static int[] row(int row) {
        int r = clampRow(row);
        int[] slots = new int[9];
        for (int col = 0; col < 9; col++) {
            slots[col] = r * 9 + col;
        }
        return slots;
    }

    /**
     * The slots inside the border of a menu with {@code rows} rows: columns 1-7 of every row but
     * the first and the last. Menus of fewer than three rows have no inside and give an empty array.
     */
    public static int[] inner(int rows) {
        int total = clampRows(rows);
        if (total < 3) {
            return new int[0];
        }
        int[] slots = new int[(total - 2) * 7];
        int i = 0;
        for (int row = 1; row < total - 1; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[i++] = row * 9 + col;
            }
        }
        return slots;
    }

    /**
     * {@code count} slots placed symmetrically around the middle column of {@code row}. Up to
     * four are spaced one column apart (2 → columns 3 and 5); five or seven sit side by side;
     * six or eight sit side by side with the middle column left free. More than nine give nine.
     */
    public static int[] centered(int row, int count) {
        int n = Math.max(0, Math.min(9, count));
        int base = clampRow(row) * 9;
        int[] slots = new int[n];
        if (n <= 4) {
            for (int i = 0; i < n; i++) {
                slots[i] = base + 4 - (n - 1) + 2 * i;
            }
            return slots;
        }
        boolean skipMiddle = n % 2 == 0;
        int width = skipMiddle ? n + 1 : n;
        int col = (9 - width) / 2;
        int i = 0;
        while (i < n) {
            if (!(skipMiddle && col == 4)) {
                slots[i++] = base + col;
            }
            col++;
        }
        return slots;
    }

    /** The frame of a menu with {@code rows} rows: the top and bottom rows plus both side columns. */
    public static int[] border(int rows) {
        int total = clampRows(rows);
        Set<Integer> slots = new LinkedHashSet<>();
        for (int row = 0; row < total; row++) {
            for (int col = 0; col < 9; col++) {
                if (row == 0 || row == total - 1 || col == 0 || col == 8) {
                    slots.add(row * 9 + col);
                }
            }
        }
        return toArray(slots);
    }

    private static Integer number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    private static int clampRows(int rows) {
        return Math.max(1, Math.min(6, rows));
    }

    private static int clampRow(int row) {
        return Math.max(0, Math.min(5, row));
    }

    private static int[] toArray(Set<Integer> slots) {
        int[] out = new int[slots.size()];
        int i = 0;
        for (int slot : slots) {
            out[i++] = slot;
        }
        return out;
    }

}
