// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An event about one entity.
 */
public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(final Entity what) {
        this.entity = what;
    }

    /** The entity involved in this event. */
    public Entity getEntity() {
        return entity;
    }
}
