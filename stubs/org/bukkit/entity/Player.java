package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Paper server, not its API: a player online on this server. */
public interface Player extends CommandSender {

    String getName();

    /** Sends a plugin message through this player's connection, on a channel the plugin registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
