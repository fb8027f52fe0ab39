// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

/** A command could not run: its plug-in is disabled, or its executor threw. */
public class CommandException extends RuntimeException {

    public CommandException(final String msg) {
        super(msg);
    }

    public CommandException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
