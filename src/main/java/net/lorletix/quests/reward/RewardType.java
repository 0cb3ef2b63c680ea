package net.lorletix.quests.reward;

import org.bukkit.Material;

/**
 * Every kind of reward the player can be given.
 */
public enum RewardType {

    /**
     * The second argument marks whether delivery can need free inventory slots; it is true exactly
     * for the types that slotsNeeded counts.
     */
    ITEM(Material.CHEST, true),

    MONEY(Material.GOLD_INGOT, false),

    TOKEN(Material.GOLD_NUGGET, false),

    /** Battle-pass experience. */
    PASS_XP(Material.EXPERIENCE_BOTTLE, false),

    /** Battle-pass tiers. */
    PASS_TIER(Material.LADDER, false),

    /**
     * Amount is levels when the text is "levels", otherwise experience points.
     */
    VANILLA_XP(Material.EXPERIENCE_BOTTLE, false),

    /** Runs from the console; <player> and <uuid> are filled in. */
    COMMAND(Material.COMMAND_BLOCK, false),

    /** Timed permission. */
    PERMISSION(Material.NAME_TAG, false),

    /** Gives crate keys. */
    CRATE_KEY(Material.TRIPWIRE_HOOK, false),

    /**
     * Lines are passed to the command bridge; the grant is recorded only when the bridge reports
     * success.
     */
    SCRIPT(Material.WRITABLE_BOOK, false),

    /** Rewards drawn from the pool by weight. */
    RANDOM(Material.ENDER_PEARL, true),

    /** The player picks from the pool. */
    CHOICE(Material.CHEST_MINECART, true),

    /** A set of rewards, inline or named in rewards.yml. */
    BUNDLE(Material.BUNDLE, true),

    /**
     * MESSAGE, BROADCAST and TITLE fill in the player's name.
     */
    MESSAGE(Material.PAPER, false),
    BROADCAST(Material.BELL, false),
    TITLE(Material.OAK_SIGN, false),
    SOUND(Material.NOTE_BLOCK, false),
    FIREWORK(Material.FIREWORK_ROCKET, false),
    EFFECT(Material.POTION, false);

    private final Material icon;
    private final boolean needsSpace;

    RewardType(Material icon, boolean needsSpace) {
        this.icon = icon;
        this.needsSpace = needsSpace;
    }

    public Material icon() { return icon; }

    /** Whether delivering it can need free inventory slots. */
    public boolean needsInventorySpace() { return needsSpace; }
}
