package net.lorletix.quests.license;

/**
 * What the running edition allows. Obtained from {@link LicenseService#limits()}, never built
 * by other code.
 *
 * @param maxQuests how many quests may be loaded; negative means no ceiling
 * @param cycles    whether repeating groups reset automatically
 * @param mysql     whether a MySQL/MariaDB database may be used
 * @param network   whether progress is synchronised across several servers
 * @param branding  whether the free-edition credit line is shown after a claim
 */
public record Limits(int maxQuests, boolean cycles, boolean mysql, boolean network, boolean branding) {

    /**
     * The Free edition: a ceiling of 40 quests (the bundled quest files stay under it), no
     * automatic cycles, no MySQL, no network sync, and the credit line.
     */
    static final Limits FREE = new Limits(40, false, false, false, true);

    /** Premium: no ceiling, every feature, no credit line. */
    static final Limits PREMIUM = new Limits(-1, true, true, true, false);

    /** True when there is no quest ceiling. */
    public boolean unlimited() {
        return maxQuests < 0;
    }

    /**
     * Whether one more quest may be loaded when {@code count} are loaded already. For example,
     * with a ceiling of 40 the 40th quest is allowed (count 39) and the 41st is not (count 40).
     */
    public boolean allowsAnotherQuest(int count) {
        return unlimited() || count < maxQuests;
    }
}
