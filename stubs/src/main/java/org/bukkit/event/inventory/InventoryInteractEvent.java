// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acting on an open view (click or drag). */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private Result result = Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result newResult) {
        this.result = newResult;
    }

    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        // Uncancelling resets the result to DEFAULT here, whereas Bukkit's setCancelled(false)
        // sets ALLOW.
        result = toCancel ? Result.DENY : Result.DEFAULT;
    }
}
