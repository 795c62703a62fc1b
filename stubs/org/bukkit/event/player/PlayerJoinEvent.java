package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper server, not its API: called when a player comes onto this server. */
public class PlayerJoinEvent {

    /**
     * Bukkit's event also carries a join message. This stub holds only the player.
     */
    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
