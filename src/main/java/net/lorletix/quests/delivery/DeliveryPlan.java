package net.lorletix.quests.delivery;

/** How much to take from which stack, to cover a requirement. */
public final class DeliveryPlan {

    private final int[] take;
    private final long total;

    private DeliveryPlan(int[] take, long total) {
        this.take = take;
        this.total = total;
    }

    /**
     * Lays out what to cover, from the first stack.
     * The amounts of the stacks run in the inventory scan order.
     *
     * @param missing how much more is needed; zero or less takes nothing
     * @param sizes   how much is in each stack, in order
     */
    public static DeliveryPlan of(long missing, int[] sizes) {
        if (sizes == null || sizes.length == 0 || missing <= 0) {
            // The take array still matches the stack count, so take(i) answers zero for every
            // stack.
            return new DeliveryPlan(new int[sizes == null ? 0 : sizes.length], 0);
        }
        int[] take = new int[sizes.length];
        long left = missing;
        // Greedy from the first stack. Example: missing 70, sizes {64, 0, 32} gives take {64, 0,
        // 6}, total 70; missing 100, sizes {10, -5, 20} gives {10, 0, 20}, total 30.
        for (int i = 0; i < sizes.length && left > 0; i++) {
            int available = Math.max(0, sizes[i]);
            if (available == 0) continue;
            // The cast cannot overflow: the minimum is at most available, which is an int.
            int chunk = (int) Math.min(available, left);
            take[i] = chunk;
            left -= chunk;
        }
        return new DeliveryPlan(take, missing - left);
    }

    /** How much to take from this stack. Zero means this stack is untouched. */
    public int take(int stack) {
        // Any index outside the plan answers zero rather than throwing.
        return stack >= 0 && stack < take.length ? take[stack] : 0;
    }

    /** How much that covers; may be less than asked, if there is not enough. */
    public long total() {
        return total;
    }

    public boolean isEmpty() {
        return total <= 0;
    }
}
