package org.bukkit.plugin;

import java.util.logging.Logger;

/** Stand-in for the Paper server, not its API: a plugin, as the server enables and disables it. */
public interface Plugin {

    /**
     * Bukkit's Plugin also declares the data folder, config and more. This stub keeps three
     * methods.
     */
    Logger getLogger();

    void onEnable();

    void onDisable();
}
