package net.lorletix.quests.objective.listener;

import java.util.Locale;
import java.util.Set;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.objective.ObjectiveTypes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks broken and placed, buckets filled and emptied, containers opened.
 *
 * <p>Positions where a player placed a block (or emptied a bucket) are remembered in
 * {@code core.placed()}, so objectives with {@code no-placed-blocks} do not count them when they
 * are broken (or filled) again. Planted crops are the exception: a fully grown crop counts, since
 * growing it is the work.
 */
public final class BlockTracker implements TrackerModule {

    /** Crops harvested by breaking them once their age is at its maximum. */
    private static final Set<String> AGE_CROPS = Set.of("WHEAT", "CARROTS", "POTATOES", "BEETROOTS",
            "NETHER_WART", "COCOA", "PITCHER_CROP", "SWEET_BERRY_BUSH");
    /** Crops harvested by breaking what grew: the placed check applies to them as to any block. */
    private static final Set<String> GROWN_CROPS = Set.of("MELON", "PUMPKIN", "SUGAR_CANE", "CACTUS", "BAMBOO",
            "KELP", "KELP_PLANT");
    /** Every type a broken block may report. */
    private static final String[] BREAK_TYPES = {"block_break", "ore_mine", "crop_harvest", "log_chop", "spawner_break"};

    private final QuestsCore core;
    private final Set<String> types;

    public BlockTracker(QuestsCore core) {
        this.core = core;
        this.types = core.objectiveTypes().ofTracker(ObjectiveTypes.T_BLOCK);
    }

    @Override
    public String id() {
        return "block";
    }

    @Override
    public Set<String> types() {
        return types;
    }

    // ---------------------------------------------------------------- break / place

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        if (!TrackerModule.anyUsed(core, BREAK_TYPES)) {
            // Nothing counts breaks, but the position is free again either way.
            core.placed().forget(block);
            return;
        }
        core.objectives().touch(player);
        Material material = block.getType();
        String name = material.name();
        Location where = block.getLocation();
        boolean ripe = AGE_CROPS.contains(name) && ripe(block);
        // A grown crop was planted by a player by definition; only unripe ones stay "placed".
        boolean placed = !ripe && core.placed().isPlaced(block);
        core.placed().forget(block);
        boolean silk = hasSilkTouch(player.getInventory().getItemInMainHand());

        report(player, "block_break", material, where, placed, silk);
        if (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS")) {
            report(player, "ore_mine", material, where, placed, silk);
        }
        if (ripe || GROWN_CROPS.contains(name)) {
            report(player, "crop_harvest", material, where, placed, silk);
        }
        if (isLog(name)) {
            report(player, "log_chop", material, where, placed, silk);
        }
        if (material == Material.SPAWNER) {
            report(player, "spawner_break", material, where, placed, silk);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        Player player = event.getPlayer();
        // Remembered whatever the settings say: an objective may ask for no-placed-blocks on its own.
        if (TrackerModule.anyUsed(core, BREAK_TYPES)) core.placed().mark(block);
        if (!core.quests().anyQuestUses("block_place")) return;
        core.objectives().touch(player);
        core.objectives().material(player, "block_place", 1, block.getType(), block.getLocation());
    }

    /** A broken block, honouring the objective's placed-block and silk-touch rules. */
    private void report(Player player, String typeId, Material material, Location where, boolean placed,
                        boolean silk) {
        ObjectiveType type = core.objectiveTypes().get(typeId);
        if (type == null) return;
        core.objectives().fire(player, type, 1, objective -> (!placed || !objective.noPlacedBlocks())
                && (silk || !objective.requireSilkTouch())
                && objective.matchesMaterial(core, player, where, material));
    }

    // ---------------------------------------------------------------- buckets

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        Block source = event.getBlock();
        boolean placed = core.placed().isPlaced(source);
        core.placed().forget(source);
        if (!core.quests().anyQuestUses("bucket_fill")) return;
        core.objectives().touch(player);
        ItemStack filled = event.getItemStack();
        Material bucket = filled == null ? null : filled.getType();
        Material fluid = source.getType();
        reportBucket(player, "bucket_fill", bucket, fluid, source.getLocation(), placed);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        Block target = event.getBlock();
        // The emptied fluid is a placed source: filling it again must not count either.
        if (core.quests().anyQuestUses("bucket_fill")) core.placed().mark(target);
        if (!core.quests().anyQuestUses("bucket_empty")) return;
        core.objectives().touch(player);
        Material bucket = event.getBucket();
        reportBucket(player, "bucket_empty", bucket, fluidOf(bucket), target.getLocation(), false);
    }

    /** A bucket counts when either the bucket item or the fluid matches the target. */
    private void reportBucket(Player player, String typeId, Material bucket, Material fluid, Location where,
                              boolean placed) {
        ObjectiveType type = core.objectiveTypes().get(typeId);
        if (type == null) return;
        core.objectives().fire(player, type, 1, objective -> (!placed || !objective.noPlacedBlocks())
                && (objective.matchesMaterial(core, player, where, bucket)
                    || (fluid != null && objective.matchesMaterial(core, player, where, fluid))));
    }

    /** The fluid a filled bucket holds: WATER_BUCKET gives WATER, fish buckets give WATER too. */
    private static Material fluidOf(Material bucket) {
        if (bucket == null) return null;
        String name = bucket.name();
        if (name.equals("LAVA_BUCKET")) return Material.matchMaterial("LAVA");
        if (name.equals("POWDER_SNOW_BUCKET")) return Material.matchMaterial("POWDER_SNOW");
        if (name.endsWith("_BUCKET") && !name.equals("MILK_BUCKET")) return Material.matchMaterial("WATER");
        return null;
    }

    // ---------------------------------------------------------------- containers

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!core.quests().anyQuestUses("container_open")) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // Only inventories that belong to a block: menus, entities and the player's own are skipped.
        InventoryHolder holder = event.getInventory().getHolder();
        Material material;
        Location where;
        if (holder instanceof BlockState state) {
            material = state.getType();
            where = state.getLocation();
        } else if (holder instanceof DoubleChest chest && chest.getLeftSide() instanceof BlockState left) {
            material = left.getType();
            where = chest.getLocation();
        } else {
            return;
        }
        core.objectives().touch(player);
        core.objectives().material(player, "container_open", 1, material, where);
    }

    // ---------------------------------------------------------------- helpers

    /** True when the block is an ageable crop at its last growth stage. */
    private static boolean ripe(Block block) {
        BlockData data = block.getBlockData();
        return data instanceof Ageable ageable && ageable.getAge() >= ageable.getMaximumAge();
    }

    /** Logs, woods, nether stems and hyphae, stripped or not. */
    private static boolean isLog(String name) {
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_HYPHAE")) return true;
        return name.endsWith("_STEM") && (name.contains("CRIMSON") || name.contains("WARPED"));
    }

    private static boolean hasSilkTouch(ItemStack tool) {
        if (tool == null) return false;
        for (Enchantment enchantment : tool.getEnchantments().keySet()) {
            if ("silk_touch".equals(enchantment.getKey().getKey().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
