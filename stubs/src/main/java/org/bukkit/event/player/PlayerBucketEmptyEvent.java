// Stand-in for Paper's API: org.bukkit.event.player.PlayerBucketEmptyEvent (added for the objective trackers).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player emptied a bucket. */
public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block block;
    private final Material bucket;
    private final ItemStack itemStack;
    private boolean cancelled;

    /** Stand-in constructor: where the fluid goes, the bucket used and what is left in hand. */
    public PlayerBucketEmptyEvent(Player who, Block block, Material bucket, ItemStack itemInHand) {
        super(who);
        this.block = block;
        this.bucket = bucket;
        this.itemStack = itemInHand;
    }

    /** The block the fluid is placed into. */
    public Block getBlock() {
        return block;
    }

    public Material getBucket() {
        return bucket;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
