package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Paper server, not its API: which plugin may send on which channel, and who hears each one. */
public class Messenger {

    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Registration> outgoing = new CopyOnWriteArrayList<>();
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Registration(plugin, channel, null));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(registration -> registration.plugin() == plugin);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.stream().anyMatch(r -> r.plugin() == plugin && r.channel().equals(channel));
    }

    /** Hands a message that came in through a player to the listeners of its channel. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, player, message);
            }
        }
    }
}
