package net.lorletix.quests.quest;

import java.util.Arrays;

import net.lorletix.quests.objective.Objective;

/**
 * Progress of a player on one quest in one cycle. Counters are
 * parallel to the quest objectives (index = objective.index()).
 * Access to the mutable state is synchronized.
 */
public final class QuestProgress {
    public static final int ACTIVE = 0;
    public static final int COMPLETED = 1;
    public static final int CLAIMED = 2;
    public static final int ABANDONED = 3;

    private final String questId;
    /** Cycle key of the period this progress belongs to. */
    private final String cycle;
    private final long[] counters;
    /** Still-unpersisted part of each counter (delta from add, absolute value from raise). */
    private final long[] pending;
    /** Whether the pending entry is an absolute value rather than a delta (set by raise). */
    private final boolean[] levelWrite;
    private int state = ACTIVE;
    private long assignedAt;
    private long doneAt;
    private long claimedAt;
    /** How often this quest has been completed. */
    private int completions;
    private boolean dirty;

    public QuestProgress(String questId, String cycle, int objectives) {
        this.questId = questId;
        this.cycle = cycle;
        // At least one slot always exists, so index 0 stays valid even for a quest with no
        // objectives.
        int n = Math.max(1, objectives);
        this.counters = new long[n];
        this.pending = new long[n];
        this.levelWrite = new boolean[n];
        this.assignedAt = System.currentTimeMillis();
    }

    public String questId() {
        return questId;
    }

    public String cycle() {
        return cycle;
    }

    public synchronized long counter(int index) {
        return index >= 0 && index < counters.length ? counters[index] : 0L;
    }

    /** The still-unpersisted portion of the counter (see add and raise). */
    public synchronized long pending(int index) {
        return index >= 0 && index < pending.length ? pending[index] : 0L;
    }

    public int size() {
        return counters.length;
    }

    /**
     * Adds to the counter (never below 0) and collects the delta in pending.
     *
     * @return the new counter value (for goal checking).
     */
    public synchronized long add(int index, long delta) {
        if (index < 0 || index >= counters.length) return 0L;
        // The counter is floored at 0, but pending records the full delta. For example, counter 2
        // plus -5 leaves counter 0 and pending -5.
        counters[index] = Math.max(0L, counters[index] + delta);
        pending[index] += delta;
        levelWrite[index] = false;
        dirty = true;
        return counters[index];
    }

    /**
     * Sets the counter absolutely (e.g. level), but only if it increases.
     * Pending then holds the new absolute value and is marked as such.
     */
    public synchronized void raise(int index, long value) {
        if (index < 0 || index >= counters.length) return;
        // Lower or equal values are ignored, so a level counter never goes down through raise.
        if (counters[index] >= value) return;
        counters[index] = Math.max(0L, value);
        pending[index] = counters[index];
        levelWrite[index] = true;
        dirty = true;
    }

    /** Loads a counter from storage (no pending entry). */
    public synchronized void load(int index, long value) {
        // Loading neither creates a pending entry nor marks the progress dirty.
        if (index >= 0 && index < counters.length) counters[index] = Math.max(0L, value);
    }

    /**
     * Resets all counters and pending values, but not the state, the
     * timestamps or the completion count.
     */
    public synchronized void clearCounters() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0L;
            pending[i] = 0L;
            levelWrite[i] = false;
        }
        dirty = true;
    }

    /** Removes and returns the pending part (for flushing). */
    public synchronized long takePending(int index) {
        if (index < 0 || index >= pending.length) return 0L;
        long out = pending[index];
        // The levelWrite flag is kept, so isLevelWrite can still be checked after taking the
        // value.
        pending[index] = 0L;
        return out;
    }

    /** Whether the pending entry must be written as absolute level (see raise). */
    public synchronized boolean isLevelWrite(int index) {
        return index >= 0 && index < levelWrite.length && levelWrite[index];
    }

    public synchronized boolean hasPending() {
        for (long value : pending) if (value != 0L) return true;
        return false;
    }

    public synchronized int state() {
        return state;
    }

    public synchronized void state(int value) {
        // Setting the current state again is a no-op and refreshes no timestamp. Moving COMPLETED
        // to CLAIMED keeps doneAt. ACTIVE and ABANDONED touch no timestamp.
        if (this.state == value) return;
        this.state = value;
        long now = System.currentTimeMillis();
        if (value == COMPLETED) {
            this.doneAt = now;
        }
        if (value == CLAIMED) {
            this.claimedAt = now;
        }
        this.dirty = true;
    }

    public synchronized boolean active() {
        return state == ACTIVE;
    }

    public synchronized boolean completed() {
        // Claimed progress also counts as completed.
        return state == COMPLETED || state == CLAIMED;
    }

    public synchronized boolean claimed() {
        return state == CLAIMED;
    }

    public synchronized boolean abandoned() {
        return state == ABANDONED;
    }

    public synchronized long assignedAt() {
        return assignedAt;
    }

    /**
     * The timestamp and completion setters do not mark the progress dirty.
     */
    public synchronized void assignedAt(long at) {
        this.assignedAt = at;
    }

    public synchronized long doneAt() {
        return doneAt;
    }

    public synchronized void doneAt(long at) {
        this.doneAt = at;
    }

    public synchronized long claimedAt() {
        return claimedAt;
    }

    public synchronized void claimedAt(long at) {
        this.claimedAt = at;
    }

    public synchronized int completions() {
        return completions;
    }

    public synchronized void completions(int value) {
        this.completions = value;
    }

    public synchronized void countCompletion() {
        completions++;
        dirty = true;
    }

    public synchronized boolean dirty() {
        return dirty;
    }

    public synchronized void clean() {
        dirty = false;
    }

    public synchronized void touch() {
        dirty = true;
    }

    /** Are all/any objective goals reached (depending on requireAll). */
    public boolean satisfies(Quest q) {
        if (q == null) return false;
        boolean any = false;
        for (Objective o : q.objectives()) {
            boolean met = counter(o.index()) >= o.goal();
            if (q.requireAll() && !met) return false;
            if (met) any = true;
        }
        return q.requireAll() || any;
    }

    /** Progress ratio 0..1 for display. */
    public double ratio(Quest q) {
        if (q == null || q.objectives().isEmpty()) return 0D;
        if (!q.requireAll()) {
            double best = 0D;
            for (Objective o : q.objectives()) {
                // The goal is floored at 1 to avoid dividing by zero, and each share is capped at
                // 1. In any-mode the best objective is shown.
                best = Math.max(best, Math.min(1D, counter(o.index()) / (double) Math.max(1L, o.goal())));
            }
            return best;
        }
        double sum = 0D;
        for (Objective o : q.objectives()) {
            // In all-mode the capped shares are averaged. For example, goals 10 and 4 with
            // counters 5 and 8 give (0.5 + 1) / 2 = 0.75.
            sum += Math.min(1D, counter(o.index()) / (double) Math.max(1L, o.goal()));
        }
        return sum / q.objectives().size();
    }

    @Override
    public synchronized String toString() {
        return questId + "@" + cycle + " " + Arrays.toString(counters) + " state=" + state;
    }
}
