package org.bukkit.event;

/** Stand-in for the Paper server, not its API: a class whose event handlers are registered. */
public interface Listener {
}
