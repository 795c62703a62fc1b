package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Stand-in for the Paper server, not its API: takes the plugin messages that come in on a channel. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
