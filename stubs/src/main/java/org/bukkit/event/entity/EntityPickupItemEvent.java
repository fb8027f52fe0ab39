// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * A living entity picks up an item entity from the ground.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    private final Item item;
    private final int remaining;
    private boolean cancelled;

    /**
     * @param remaining how many items stay on the ground
     */
    public EntityPickupItemEvent(final LivingEntity entity, final Item item, final int remaining) {
        super(entity);
        this.item = item;
        this.remaining = remaining;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The item entity picked up. */
    public Item getItem() {
        return item;
    }

    /** How many items stay on the ground. */
    public int getRemaining() {
        return remaining;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
