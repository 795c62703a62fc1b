package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

/** Stand-in for the Paper server, not its API: the static entry point, answered by the running stand-in server. */
public final class Bukkit {

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return Server.current().plugins;
    }

    public static Messenger getMessenger() {
        return Server.current().messenger;
    }

    public static BukkitScheduler getScheduler() {
        return Server.current().scheduler;
    }

    /** The players on this server, in the order they came. */
    public static Collection<Player> getOnlinePlayers() {
        synchronized (Server.current().online) {
            return new ArrayList<>(Server.current().online.values());
        }
    }

    /** The player on this server with that name, ignoring case, or null. */
    public static Player getPlayerExact(String name) {
        return Server.current().online.get(name.toLowerCase(java.util.Locale.ROOT));
    }
}
