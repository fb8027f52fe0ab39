// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
