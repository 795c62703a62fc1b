package dev.zenlenix.velocity;

import dev.zenlenix.api.ZenleNixAPI;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the Velocity proxy who is connected over the BungeeCord plugin message
 * channel, and installs the proxy syntax on top of ZenleNix: "all proxy
 * players", "send ... to server", "send variable" / "send event", and the
 * "on receive event" trigger.
 *
 * <p>/hypervelocity shows the state as last reported by the proxy (this server,
 * the known servers, and the player count).</p>
 */
public final class HyperVelocityPlugin extends JavaPlugin implements Listener {

    private ProxyLink link;
    private boolean registered;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so edited settings are kept.
        saveDefaultConfig();
        this.link = new ProxyLink(this,
                getConfig().getStringList("accept-variables"),
                getConfig().getBoolean("log-incoming"),
                getConfig().getBoolean("track-all-servers", true),
                getConfig().getStringList("share-variables"));
        try {
            ProxySyntax.register(link);
            registered = true;
        } catch (LinkageError e) {
            // An older ZenleNix lacks the hooks the syntax links against;
            // disable instead of half-working.
            getLogger().severe("HyperVelocity needs ZenleNix 1.5.9 or newer. Update ZenleNix and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Reached only after the syntax registered. The early return above leaves the channels,
        // the listener and the timer unset.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, ProxyLink.CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(this, ProxyLink.CHANNEL, link);
        Bukkit.getPluginManager().registerEvents(this, this);

        // Clamp to at least one second, then convert to ticks at 20 per second: 3 gives 60 ticks,
        // and 0 or a negative value gives 20. The first refresh waits 40 ticks.
        long ticks = Math.max(1L, getConfig().getLong("refresh-seconds", 3L)) * 20L;
        Bukkit.getScheduler().runTaskTimer(this, link::refresh, 40L, ticks);

        getLogger().info("Scripts can now use 'all proxy players', 'send ... to server', 'send variable', "
                + "'send event' and 'on receive event'.");
    }

    @Override
    public void onDisable() {
        // onDisable still runs after the disable in onEnable, so only unregister the addon if
        // registration succeeded. This keeps a ZenleNix without the hooks from being touched
        // again.
        if (registered) ZenleNixAPI.unregister(ProxySyntax.ADDON);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(this);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(this);
    }

    // Only a player can carry a request to the proxy, so ask once one joins.
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Bukkit.getScheduler().runTaskLater(this, link::refresh, 10L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        long age = link.secondsSinceAnswer();
        sender.sendMessage(ChatColor.GOLD + "HyperVelocity " + ChatColor.WHITE + getDescription().getVersion());
        if (age < 0) {
            // A negative age means the proxy has not answered at all yet.
            sender.sendMessage(ChatColor.YELLOW + "The proxy has not answered yet. "
                    + ChatColor.GRAY + "It can only be asked while a player is online here. "
                    + "If players are online, check that this server is behind the proxy and that "
                    + "bungee-plugin-message-channel is true in velocity.toml.");
            return true;
        }
        sender.sendMessage(ChatColor.GOLD + "This server: " + ChatColor.WHITE
                + (link.thisServer() == null ? "unknown" : link.thisServer()));
        sender.sendMessage(ChatColor.GOLD + "Servers: " + ChatColor.WHITE + join(link.servers()));
        sender.sendMessage(ChatColor.GOLD + "Players on the proxy: " + ChatColor.WHITE + link.proxyCount());
        sender.sendMessage(ChatColor.GOLD + "Last answer: " + ChatColor.WHITE + age + " second(s) ago");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. The command ignores its arguments and always shows
        // the status.
        return args.length == 1 ? Collections.singletonList("status") : Collections.emptyList();
    }

    private static String join(List<Object> values) {
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            // The separator goes before every value except the first, so a list of two reads "a,
            // b".
            out.append(out.length() == 0 ? "" : ", ").append(value);
        }
        // An empty list prints "none known" rather than a blank line.
        return out.length() == 0 ? "none known" : out.toString();
    }
}
