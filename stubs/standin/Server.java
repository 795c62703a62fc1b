package standin;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server: loads the plugin that plugin.yml names, runs it on one main
 * thread, and takes console lines from standard input, each run on that thread.
 */
public final class Server {

    private static final Pattern TRIGGER = Pattern.compile("(.+?)(?:\\s+\"([^\"]*)\")?");
    private static volatile Server current;

    public final PluginManager plugins = new PluginManager();
    public final Messenger messenger = new Messenger();
    public final BukkitScheduler scheduler;
    /** The players online on this server, by lower-case name, in the order they came. */
    public final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    final Proxy proxy;
    private final File directory;
    private final PrintStream out;
    private final CommandSender console = this::print;
    private PluginDescriptionFile description;
    private JavaPlugin plugin;

    /** A server called {@code name} behind the stand-in proxy, whose plugins keep their data under {@code directory}. */
    public Server(String name, File directory, PrintStream out) throws IOException {
        this.directory = directory;
        this.out = out;
        this.scheduler = new BukkitScheduler(logger("Server"));
        current = this;
        this.proxy = new Proxy(this, name);
    }

    public static Server current() {
        return current;
    }

    /** Runs in target/server; this server's name is the first argument, lobby when none is given. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? args[0] : "lobby", new File("target/server"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("stop"); line = in.readLine()) {
            server.line(line);
        }
        server.stop();
    }

    /** Loads the plugin from plugin.yml, hands it its description, data folder and logger, and enables it. */
    public JavaPlugin start() throws IOException, ReflectiveOperationException {
        try (InputStream yml = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(yml);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(directory, "plugins/" + description.getName()), logger(description.getName()));
        scheduler.runAndWait(() -> plugins.enablePlugin(plugin));
        return plugin;
    }

    /** Disables the plugin, and ends every thread of the server and the proxy. */
    public void stop() {
        scheduler.runAndWait(() -> plugins.disablePlugin(plugin));
        ZenleNixAPI.disable();
        scheduler.shutdown();
        proxy.close();
    }

    /** Runs one console line on the main thread and waits for it; an error is printed, and the console goes on. */
    public void line(String text) {
        scheduler.runAndWait(() -> {
            try {
                command(text);
            } catch (ScriptException e) {
                print("Script error: " + e.getMessage());
            } catch (RuntimeException | IOException e) {
                print("Error: " + e);
            }
        });
    }

    private void command(String text) throws IOException {
        String[] words = text.trim().split("\\s+");
        String rest = text.trim().substring(words[0].length()).trim();
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "join" -> proxy.join(words[1], words.length > 2 ? words[2] : proxy.name);
            case "quit" -> proxy.move(words[1], null);
            case "server" -> proxy.server(words[1], words[2]);
            case "run" -> {
                Player player = null;
                if (words.length > 2 && words[1].equalsIgnoreCase("as")) {
                    player = online.get(words[2].toLowerCase(Locale.ROOT));
                    if (player == null) throw new ScriptException(words[2] + " is not online here");
                    String[] parts = rest.split("\\s+", 3);
                    rest = parts.length > 2 ? parts[2] : "";
                }
                String value = ZenleNixAPI.run(rest, player);
                if (value != null) print(value);
            }
            case "on" -> {
                Matcher trigger = TRIGGER.matcher(rest);
                if (!trigger.matches()) throw new ScriptException("Write: on EVENT [\"KEY\"]");
                ZenleNixAPI.on(trigger.group(1), trigger.group(2), this::print);
            }
            case "tab" -> {
                // Split on each space, so that a line that ends in one asks for a new word.
                String[] typed = text.stripLeading().split(" ", -1);
                if (typed.length < 2 || !declared(typed[1])) throw new IllegalArgumentException("Unknown command");
                print(String.valueOf(plugin.onTabComplete(console, new Command(typed[1]), typed[1],
                        Arrays.copyOfRange(typed, 2, typed.length))));
            }
            default -> {
                if (!declared(words[0])) {
                    print("Unknown command: " + words[0]);
                    return;
                }
                plugin.onCommand(console, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    private boolean declared(String command) {
        return description.getCommands().keySet().stream().anyMatch(command::equalsIgnoreCase);
    }

    /** Prints one line of output, without the chat colour codes. */
    void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    /** A player comes onto this server: they are online here, and PlayerJoinEvent is called. */
    void arrive(String name) {
        Player player = new Online(name);
        online.put(name.toLowerCase(Locale.ROOT), player);
        plugins.callEvent(new PlayerJoinEvent(player));
    }

    void leave(String name) {
        online.remove(name.toLowerCase(Locale.ROOT));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    /** A player online on this server. */
    private final class Online implements Player {

        private final String name;

        Online(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        /** As on a real server, only on a channel that the plugin registered as outgoing. */
        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!messenger.isOutgoingChannelRegistered(source, channel)) {
                throw new IllegalArgumentException("The plugin has not registered " + channel + " as an outgoing channel");
            }
            if (channel.equals(Proxy.CHANNEL)) proxy.receive(this, message);
        }
    }
}
