package org.bukkit.command;

/** Stand-in for the Paper server, not its API: a command that a plugin.yml declares. */
public class Command {

    private final String name;

    /**
     * Unlike Bukkit, where Command is abstract with a protected constructor, this stub can be made
     * directly.
     */
    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
