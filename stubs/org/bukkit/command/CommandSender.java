package org.bukkit.command;

/** Stand-in for the Paper server, not its API: whoever a message can be sent to. */
public interface CommandSender {

    /**
     * Bukkit's CommandSender also has getName and permission checks. Only sendMessage is here.
     */
    void sendMessage(String message);
}
