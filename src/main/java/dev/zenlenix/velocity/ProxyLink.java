package dev.zenlenix.velocity;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import dev.zenlenix.api.ZenleNixAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Everything HyperVelocity exchanges over the plugin message channel.
 *
 * <p>All of it rides on one channel: {@code BungeeCord}. A plugin message is delivered
 * only through a player's connection, so every message travels <i>with a player</i> who is
 * on this server, and the proxy passes it on. That player is only an envelope; nothing of
 * theirs is touched.
 *
 * <p>Most of what this side sends is an ordinary {@code BungeeCord} subchannel the proxy
 * already understands (GetServer, GetServers, PlayerList, PlayerCount, ServerIP, Message,
 * KickPlayer, Connect, ConnectOther). Variables, events, parties and channel messages
 * travel on {@code Forward} to the other servers' {@code HyperVelocity} subchannel,
 * and payloads above {@link #MAX_BYTES} are refused here.
 */
final class ProxyLink implements PluginMessageListener {

    /** The one channel that crosses servers this way. See {@link #onPluginMessageReceived}. */
    static final String CHANNEL = "BungeeCord";
    private static final String FORWARD = "HyperVelocity";

    /** What the proxy takes for the network as a whole. */
    static final String ALL_SERVERS = "ALL";

    /** The largest payload this side forwards. */
    private static final int MAX_BYTES = 30_000;

    private final Plugin plugin;
    private final List<String> acceptedPrefixes;
    private final boolean logIncoming;

    /** Player names per server, as the proxy last listed them. */
    private final Map<String, List<Object>> playersByServer = new ConcurrentHashMap<>();
    /**
     * Lowercased server names plus ALL. Every name here is asked for on each refresh, and names
     * are only ever added.
     */
    private final Set<String> watchedServers = ConcurrentHashMap.newKeySet();
    private volatile List<Object> servers = Collections.emptyList();
    private volatile String thisServer;
    /** -1 until the proxy has answered once. */
    private volatile int proxyCount = -1;
    private volatile long lastAnswer;
    private long lastWarning;

    /** Whether every server is watched, rather than only those asked about. */
    private final boolean trackAll;

    /** Server name → {host, port} wherever the proxy answered. */
    private final Map<String, String[]> addresses = new ConcurrentHashMap<>();
    /** The last pass's verdict; the transition between passes is what fires server online/offline. */
    private final Map<String, Boolean> reachable = new ConcurrentHashMap<>();
    /**
     * Counts refresh passes; refresh uses it to act on every fifth one.
     */
    private int refreshes;

    /** Name prefixes of variables that may be handed out on request; empty shares all. */
    private final List<String> sharedPrefixes;

    /**
     * Defaults: every server tracked and, with an empty share list, every variable may be handed
     * out on request.
     */
    ProxyLink(Plugin plugin, List<String> acceptedPrefixes, boolean logIncoming) {
        this(plugin, acceptedPrefixes, logIncoming, true);
    }

    /**
     * With trackAll false, network joins come only from changes to the ALL list.
     */
    ProxyLink(Plugin plugin, List<String> acceptedPrefixes, boolean logIncoming, boolean trackAll) {
        this(plugin, acceptedPrefixes, logIncoming, trackAll, Collections.emptyList());
    }

    ProxyLink(Plugin plugin, List<String> acceptedPrefixes, boolean logIncoming, boolean trackAll,
            List<String> sharedPrefixes) {
        this.plugin = plugin;
        this.acceptedPrefixes = acceptedPrefixes;
        this.logIncoming = logIncoming;
        this.trackAll = trackAll;
        this.sharedPrefixes = sharedPrefixes;
    }

    /** Each server's player limit, as reported to {@link #probe}. */
    private final Map<String, Integer> maxPlayers = new ConcurrentHashMap<>();

    /** Milliseconds {@link #probe} took to reach each server. */
    private final Map<String, Double> pings = new ConcurrentHashMap<>();

    /** Player name → the server the last PlayerList put them on. */
    private final Map<String, String> whereabouts = new ConcurrentHashMap<>();

    /**
     * The milliseconds in which each server answered the last {@link #probe},
     * or absent when it did not answer.
     */
    Double ping(String server) {
        return pings.get(server.toLowerCase(Locale.ROOT));
    }

    /**
     * Where a player is, as far as the network can tell. The map is whatever the proxy
     * last answered with; anyone already on <i>this</i> server is answered directly.
     */
    String where(String player) {
        // Needs thisServer known. Before GetServer has answered, even a local player is looked up
        // in the proxy's lists.
        if (Bukkit.getPlayerExact(player) != null && thisServer != null)
            return thisServer;
        return whereabouts.get(player.toLowerCase(Locale.ROOT));
    }

    /** Turns a changed player list into network join, leave and switch events. */
    private void changed(String key, List<Object> before, List<Object> now) {
        // A server's own list only shows who is on it, so a name leaving it may be
        // switching servers: the ALL list is what decides a leave.
        if (key.equals(ALL_SERVERS)) {
            // Names compare by exact equality on the trimmed text, so a change in case reads as
            // one leave and one join. The leave's server is whatever whereabouts held, and null
            // when the name was never on a server list.
            for (Object name : before)
                if (!now.contains(name))
                    tell("network leave", String.valueOf(name),
                            whereabouts.remove(String.valueOf(name).toLowerCase(Locale.ROOT)), null);
            // Without every server watched, joins are taken from the network list.
            if (!trackAll)
                for (Object name : now)
                    if (!before.contains(name))
                        tell("network join", String.valueOf(name), null, null);
            // The ALL list never places anyone in whereabouts; it only removes them.
            return;
        }
        for (Object name : now) {
            String was = whereabouts.put(String.valueOf(name).toLowerCase(Locale.ROOT), key);
            // A null before is the first list seen for this server. Its names are placed but
            // nothing fires, so players already there are not reported as joins or switches.
            if (before == null || key.equals(was))
                continue;
            if (was == null) {
                // With trackAll, a join is a name first seen on a server list. Otherwise joins
                // come from the ALL branch, and this only records the place.
                if (trackAll)
                    tell("network join", String.valueOf(name), key, null);
            } else {
                tell("server switch", String.valueOf(name), key, was);
            }
        }
    }

    /** Fires a network event with the player, and the server and former server when known. */
    private void tell(String event, String player, String server, String from) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("player", player);
        if (server != null)
            v.put("server", server);
        if (from != null)
            v.put("from", from);
        // An event with no server is fired under an empty name.
        ZenleNixAPI.fire(event, server == null ? "" : server, v);
    }

    Integer maxPlayers(String server) {
        return maxPlayers.get(server.toLowerCase(Locale.ROOT));
    }

    /**
     * The unsigned shift makes a negative value end after five bytes instead of looping. Example:
     * 300 is written as 0xAC, 0x02.
     */
    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        // At most five bytes (shifts 0 to 28), enough for any 32-bit value.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            // A stream that ends inside a number is a broken answer.
            if (b < 0)
                throw new IOException("the answer ended early");
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
        }
        throw new IOException("a number in the answer is too long");
    }

    /**
     * Reads one server's player limit over the Server List Ping protocol: one handshake,
     * one status request, and the limit taken from the JSON answer.
     */
    static Integer askRoom(Socket socket, String host, int port) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Handshake packet: id 0, 47 in the protocol version field, host as length-prefixed UTF-8,
        // port as two big-endian bytes, then next state 1, which asks for status.
        writeVarInt(payload, 0);
        writeVarInt(payload, 47);
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        writeVarInt(payload, name.length);
        payload.write(name);
        payload.write((port >> 8) & 0xFF);
        payload.write(port & 0xFF);
        writeVarInt(payload, 1);

        OutputStream out = socket.getOutputStream();
        // Framed by its own VarInt length, as the protocol requires.
        writeVarInt(out, payload.size());
        payload.writeTo(out);
        // The status request: length 1, packet id 0, no body.
        out.write(new byte[] { 0x01, 0x00 });
        out.flush();

        // The answer is a packet length, the packet id, then the length of the JSON text.
        InputStream in = socket.getInputStream();
        // The packet length is read and discarded; only the id and the JSON length are used.
        readVarInt(in);
        if (readVarInt(in) != 0)
            return null;
        int length = readVarInt(in);
        // Caps the JSON at 1 << 18 = 262144 bytes, so a bad length cannot allocate without bound.
        if (length < 0 || length > 1 << 18)
            return null;
        byte[] json = new byte[length];
        new DataInputStream(in).readFully(json);
        // Takes the first "max" followed by a number anywhere in the text.
        Matcher max = Pattern.compile("\"max\"\\s*:\\s*(\\d+)")
                .matcher(new String(json, StandardCharsets.UTF_8));
        // Digits beyond int range throw NumberFormatException, which probe catches as a
        // RuntimeException.
        return max.find() ? Integer.valueOf(max.group(1)) : null;
    }

    /** Whether the server answered the last {@link #probe}, or null before it was probed. */
    Boolean online(String server) {
        return reachable.get(server.toLowerCase(Locale.ROOT));
    }

    /**
     * Asynchronously, because connecting to every server in turn is not something a
     * scheduler tick is for. Changes in reachability are reported on the main thread.
     */
    private void probe() {
        // Copied on the calling thread so the pass iterates a fixed set. Addresses answered
        // meanwhile wait for the next probe.
        Map<String, String[]> known = new HashMap<>(addresses);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Map.Entry<String, String[]> e : known.entrySet()) {
                boolean up;
                try (Socket s = new Socket()) {
                    long t = System.nanoTime();
                    s.connect(new InetSocketAddress(e.getValue()[0],
                            Integer.parseInt(e.getValue()[1])), 1500);
                    // Keys are the lowercased names from addresses, matching the lookups in ping,
                    // online and maxPlayers.
                    pings.put(e.getKey(),
                            Math.rint((System.nanoTime() - t) / 100_000.0) / 10.0);
                    up = true;
                    // The limit, in the same connection but apart from the ping: the ping has
                    // to keep working for a server that will not answer a list ping.
                    try {
                        s.setSoTimeout(1500);
                        Integer room = askRoom(s, e.getValue()[0], Integer.parseInt(e.getValue()[1]));
                        if (room != null)
                            maxPlayers.put(e.getKey(), room);
                    } catch (IOException | RuntimeException ignored) {
                    }
                } catch (IOException | RuntimeException ex) {
                    // RuntimeException too: a bad address has to fail this one server,
                    // not take down the pass for all of them.
                    up = false;
                    pings.remove(e.getKey());
                }
                // A server's first verdict has no earlier one and fires nothing. Only a change
                // between two passes fires online or offline.
                Boolean before = reachable.put(e.getKey(), up);
                if (before != null && before != up) {
                    String server = e.getKey();
                    boolean now = up;
                    // Scripts run on the main thread; server and now are effectively-final copies
                    // for the lambda.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Map<String, Object> v = new LinkedHashMap<>();
                        v.put("server", server);
                        ZenleNixAPI.fire(now ? "server online" : "server offline", server, v);
                    });
                }
            }
        });
    }

    /** Sends a chat message to a player, or to everyone when no player is named. */
    void message(String player, String message) {
        // noCarrier looks again. When it finds nobody, this carrier is null and is never used.
        Player carrier = carrier();
        if (noCarrier("send a message to the network"))
            return;
        send(carrier, "Message", player == null ? ALL_SERVERS : player,
                ChatColor.translateAlternateColorCodes('&', message));
    }

    void kick(String player, String reason) {
        Player carrier = carrier();
        if (noCarrier("kick " + player + " from the network"))
            return;
        send(carrier, "KickPlayer", player,
                ChatColor.translateAlternateColorCodes('&', reason));
    }

    /** Everyone on the network, as last listed. */
    List<Object> allPlayers() {
        return playersOn(ALL_SERVERS);
    }

    /**
     * The players on a server ({@code ALL} is the network) as last listed. The first call
     * for a server starts watching it and asks the proxy.
     */
    List<Object> playersOn(String server) {
        // ALL stays as written; every other name is lowercased here and in the PlayerList handler,
        // so lookups ignore case.
        String key = server.equals(ALL_SERVERS) ? ALL_SERVERS : server.toLowerCase(Locale.ROOT);
        // add is true only the first time, so only a newly watched server triggers an immediate
        // refresh.
        if (watchedServers.add(key))
            refresh();
        List<Object> known = playersByServer.get(key);
        // Copies, so callers cannot change the cached lists. A server not yet listed gives an
        // empty list.
        return known == null ? new ArrayList<>() : new ArrayList<>(known);
    }

    List<Object> servers() {
        return new ArrayList<>(servers);
    }

    /** This server's name, null until the proxy has told it. */
    String thisServer() {
        return thisServer;
    }

    /** The network's player count, or the size of the network list before the proxy gave one. */
    int proxyCount() {
        // Only the ALL count is stored, so -1 means the proxy has not answered yet.
        return proxyCount >= 0 ? proxyCount : allPlayers().size();
    }

    /** Seconds since the proxy last answered, or -1 before the first one. */
    long secondsSinceAnswer() {
        // 0 marks that no recognised answer has arrived yet.
        return lastAnswer == 0L ? -1L : (System.currentTimeMillis() - lastAnswer) / 1000L;
    }

    /**
     * Asks the proxy again; the answers arrive whenever the proxy sends them, in
     * {@link #onPluginMessageReceived}.
     */
    void refresh() {
        Player carrier = carrier();
        // Returns quietly, without the noCarrier warning. Nothing is asked until someone is
        // online.
        if (carrier == null)
            return;
        // The network list is always asked for.
        watchedServers.add(ALL_SERVERS);
        for (String server : watchedServers)
            send(carrier, "PlayerList", server.equals(ALL_SERVERS) ? ALL_SERVERS : server);
        send(carrier, "PlayerCount", ALL_SERVERS);
        send(carrier, "GetServers");
        send(carrier, "GetServer");
        // Addresses and reachability are checked every fifth pass only.
        if (refreshes++ % 5 == 0) {
            for (Object server : servers)
                send(carrier, "ServerIP", String.valueOf(server));
            probe();
        }
    }

    // --------------------------------------------------- sending

    /** The player any outgoing message must travel with. */
    private static Player carrier() {
        // Any online player will do; the first one the iteration yields is used.
        for (Player any : Bukkit.getOnlinePlayers())
            return any;
        return null;
    }

    private void send(Player carrier, String... parts) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        for (String part : parts)
            out.writeUTF(part);
        carrier.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
    }

    private boolean noCarrier(String doing) {
        if (carrier() != null)
            return false;
        long now = System.currentTimeMillis();
        // Warns at most once a minute, however many sends fail.
        if (now - lastWarning > 60_000) {
            lastWarning = now;
            plugin.getLogger().warning("Could not " + doing
                    + ": a message to the proxy travels with a player, and nobody is online on this server.");
        }
        return true;
    }

    /** Sends a player on this server to another server. */
    void connect(Player player, String server) {
        send(player, "Connect", server);
    }

    /**
     * Moves a player by name. One on this server is sent directly; anyone else is moved by
     * the proxy, which needs somebody here to carry the message.
     */
    void connectOther(String player, String server) {
        Player here = Bukkit.getPlayerExact(player);
        // A local player is moved through their own connection, so no separate carrier is needed.
        if (here != null)
            connect(here, server);
        else if (!noCarrier("send " + player + " to " + server))
            send(carrier(), "ConnectOther", player, server);
    }

    /** Sets a variable on another server, or on all of them. */
    void sendVariable(String server, String owner, String name, Object value) {
        if (noCarrier("send the variable {" + name + "} to " + describe(server)))
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("variable");
            // Empty while this server's name is unknown. The receiver then cannot address a reply
            // to it.
            out.writeUTF(origin());
            out.writeUTF(owner == null ? "" : owner);
            out.writeUTF(name);
            out.writeUTF(ZenleNixAPI.encode(value));
            // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
            // more than 65535 bytes. That is the too-large case caught below.
            forward(server, bytes.toByteArray(), "the variable {" + name + "}");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not send the variable {" + name
                    + "}: it is too large to send (" + e + ")");
        }
    }

    void sendEvent(String server, String name, Map<String, Object> variables) {
        if (noCarrier("send the event \"" + name + "\" to " + describe(server)))
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("event");
            out.writeUTF(origin());
            out.writeUTF(name);
            // The count comes first, then the key/value pairs, in the order received reads them.
            out.writeInt(variables.size());
            for (Map.Entry<String, Object> v : variables.entrySet()) {
                out.writeUTF(v.getKey());
                out.writeUTF(ZenleNixAPI.encode(v.getValue()));
            }
            forward(server, bytes.toByteArray(), "the event \"" + name + "\"");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not send the event \"" + name
                    + "\": it is too large to send (" + e + ")");
        }
    }

    /**
     * Sends players to a server, first telling that server they come as one party when
     * there is more than one of them.
     */
    void sendGroup(List<String> names, String server) {
        // The party message goes out before any Connect, so the target server knows the names
        // before the players arrive. If it fails, the players are still moved.
        if (names.size() > 1 && !noCarrier("keep a party together on " + describe(server))) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF("party");
                out.writeUTF(origin());
                out.writeInt(names.size());
                for (String name : names)
                    out.writeUTF(name);
                forward(server, bytes.toByteArray(), "a party");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not tell " + describe(server) + " about a party: " + e);
            }
        }
        // And then the players themselves.
        for (String name : names)
            connectOther(name, server);
    }

    /**
     * Asks {@code server} for its {@code owner.name}; the answer arrives as an
     * {@code answer} message, which sets the variable and fires {@code receive variable}.
     */
    void request(String server, String owner, String name) {
        if (noCarrier("ask " + describe(server) + " for the variable {" + name + "}"))
            return;
        // The answer is forwarded back to this server by name, so without the name there
        // is nowhere to send it.
        if (thisServer == null) {
            plugin.getLogger().warning("Could not ask for the variable {" + name
                    + "}: the proxy has not yet said what this server is called, so there is nowhere to send the answer.");
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("request");
            out.writeUTF(origin());
            out.writeUTF(owner == null ? "" : owner);
            out.writeUTF(name);
            forward(server, bytes.toByteArray(), "a question about {" + name + "}");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not ask for the variable {" + name + "}: " + e);
        }
    }

    /**
     * Sends one message on a named channel to every server. This server's scripts hear
     * it too.
     */
    void channel(String channel, String message, String sender) {
        // Fired locally before the carrier check, so this server's scripts hear the message even
        // when nothing can be sent.
        Map<String, Object> heard = new LinkedHashMap<>();
        heard.put("message", message);
        heard.put("sender", sender);
        heard.put("sender_server", origin());
        ZenleNixAPI.fire("network message", channel, heard);

        if (noCarrier("send a message to the channel \"" + channel + "\""))
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("channel");
            out.writeUTF(origin());
            out.writeUTF(channel);
            // Sender before message: received reads them back in this order.
            out.writeUTF(sender);
            out.writeUTF(message);
            forward(ALL_SERVERS, bytes.toByteArray(), "a message to the channel \"" + channel + "\"");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not send a message to the channel \"" + channel + "\": " + e);
        }
    }

    private boolean shared(String name) {
        if (sharedPrefixes.isEmpty())
            return true; // an empty list shares everything
        for (String prefix : sharedPrefixes)
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    /** This server's name, or empty while it is not yet known. */
    private String origin() {
        return thisServer == null ? "" : thisServer;
    }

    private static String describe(String server) {
        return server.equals(ALL_SERVERS) ? "all servers" : "server " + server;
    }

    /**
     * Callers check noCarrier first: carrier() is used here without a null check.
     */
    private void forward(String server, byte[] payload, String what) {
        // Bounded before it leaves, where it can still be said.
        if (payload.length > MAX_BYTES) {
            plugin.getLogger().warning("Could not send " + what + ": it is " + payload.length
                    + " bytes, and a message between servers may be at most " + MAX_BYTES + ".");
            return;
        }
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Forward");
        out.writeUTF(server);
        out.writeUTF(FORWARD);
        // Length goes out as a signed short. MAX_BYTES of 30_000 keeps it below 32768, so the
        // reading side's readShort stays positive.
        out.writeShort(payload.length);
        out.write(payload);
        // The carrier is any player here; it only carries the message to the proxy.
        carrier().sendPluginMessage(plugin, CHANNEL, out.toByteArray());
    }

    // ------------------------------------------------------- receiving

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel))
            return; // not ours to read
        try {
            ByteArrayDataInput in = ByteStreams.newDataInput(message);
            String sub = in.readUTF();
            switch (sub) {
                case "PlayerList" -> {
                    String server = in.readUTF();
                    // Same key rule as playersOn: ALL as is, every other name lowercased.
                    String key = server.equals(ALL_SERVERS) ? ALL_SERVERS : server.toLowerCase(Locale.ROOT);
                    List<Object> now = names(in.readUTF());
                    // A null before is the first list for this key.
                    List<Object> before = playersByServer.put(key, now);
                    // The first ALL answer is only a baseline, not a page of joins.
                    if (before != null || !key.equals(ALL_SERVERS))
                        changed(key, before, now);
                }
                case "PlayerCount" -> {
                    String server = in.readUTF();
                    int count = in.readInt();
                    if (server.equals(ALL_SERVERS))
                        proxyCount = count;
                }
                case "GetServers" -> {
                    servers = names(in.readUTF());
                    // With every server tracked, each one is watched from the first answer.
                    if (trackAll)
                        for (Object s : servers)
                            watchedServers.add(String.valueOf(s).toLowerCase(Locale.ROOT));
                }
                case "ServerIP" -> {
                    String server = in.readUTF();
                    String address = in.readUTF();
                    // Port read unsigned, 0 to 65535.
                    int port = in.readUnsignedShort();
                    addresses.put(server.toLowerCase(Locale.ROOT), new String[] { address, String.valueOf(port) });
                }
                case "GetServer" -> thisServer = in.readUTF();
                case FORWARD -> {
                    // The length is read signed. A negative one throws NegativeArraySizeException,
                    // which is caught below with the other malformed messages.
                    byte[] payload = new byte[in.readShort()];
                    in.readFully(payload);
                    received(payload);
                }
                default -> {
                    return; // not told, not counted - this channel carries more than we speak
                }
            }
            // Only recognised subchannels that parsed fully reach this line, so lastAnswer tracks
            // real answers from the proxy.
            lastAnswer = System.currentTimeMillis();
        } catch (RuntimeException | IOException e) {
            // A malformed message is named, not swallowed.
            plugin.getLogger().warning("Could not read a message from the proxy: " + e);
        }
    }

    private static List<Object> names(String joined) {
        List<Object> out = new ArrayList<>();
        // Empty and blank entries are dropped, so an empty string gives an empty list.
        for (String name : joined.split(","))
            if (!name.trim().isEmpty())
                out.add(name.trim());
        return out;
    }

    private void received(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(payload));
        String kind = in.readUTF();
        // Empty when the sender did not yet know its own name.
        String origin = in.readUTF();

        if (kind.equals("party")) {
            // An incoming party is capped at 100 names, whatever size it claims.
            List<String> names = new ArrayList<>();
            // A negative count reads no names.
            for (int i = Math.min(100, in.readInt()); i > 0; i--)
                names.add(in.readUTF());
            // An API without party support is not an error.
            try {
                ZenleNixAPI.expectParty(names);
            } catch (LinkageError ignored) {
            }
            if (logIncoming)
                plugin.getLogger().info("A party of " + names.size() + " is on its way from " + origin);
            return;
        }

        if (kind.equals("request")) {
            // Only shared names are answered, and only to a sender that named itself.
            String owner = in.readUTF();
            String name = in.readUTF();
            if (!shared(name) || origin.isEmpty()) {
                if (logIncoming)
                    plugin.getLogger().info("Did not answer " + origin + " about {" + name
                            + "}: its name is not in share-variables.");
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("answer");
            // This server's own name, which the asker records as sender_server.
            out.writeUTF(origin());
            out.writeUTF(owner);
            out.writeUTF(name);
            // An empty owner stands for no owner, as on the sending side.
            out.writeUTF(ZenleNixAPI.encode(
                    ZenleNixAPI.getVariable(owner.isEmpty() ? null : owner, name)));
            if (!noCarrier("answer " + origin + " about {" + name + "}"))
                forward(origin, bytes.toByteArray(), "the answer about {" + name + "}");
            return;
        }

        if (kind.equals("channel")) {
            String channel = in.readUTF();
            Map<String, Object> heard = new LinkedHashMap<>();
            heard.put("sender", in.readUTF());
            heard.put("message", in.readUTF());
            heard.put("sender_server", origin);
            int ran = ZenleNixAPI.fire("network message", channel, heard);
            if (logIncoming)
                plugin.getLogger().info("A message on the channel \"" + channel + "\" from " + origin
                        + "; " + ran + " script block(s) ran.");
            return;
        }

        if (kind.equals("variable") || kind.equals("answer")) {
            String owner = in.readUTF();
            String name = in.readUTF();
            // Decoded before the accept check. A decode failure throws out of received and is
            // logged as an unreadable message.
            Object value = ZenleNixAPI.decode(in.readUTF());
            // Answers pass the same filter, so a requested variable whose name is outside
            // accept-variables is dropped as well.
            if (!accepted(name)) {
                if (logIncoming)
                    plugin.getLogger().info("Ignored the variable {" + name + "} from " + origin
                            + ": its name is not in accept-variables.");
                return;
            }
            ZenleNixAPI.setVariable(owner.isEmpty() ? null : owner, name, value);
            // An answer also fires "receive variable"; a pushed variable does not.
            if (kind.equals("answer")) {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("value", value);
                reply.put("owner", owner);
                reply.put("sender_server", origin);
                ZenleNixAPI.fire("receive variable", name, reply);
            }
            if (logIncoming)
                plugin.getLogger().info("Received the variable {"
                    + (owner.isEmpty() ? "" : owner + ".") + name + "} from " + origin);
            return;
        }

        if (kind.equals("event")) {
            String name = in.readUTF();
            Map<String, Object> variables = new LinkedHashMap<>();
            int count = in.readInt();
            // The count comes from the payload. Reading past the end of the bytes throws
            // EOFException, so the loop cannot go beyond what was sent.
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                variables.put(key, ZenleNixAPI.decode(in.readUTF()));
            }
            // The sending server is filled in unless the event already names one.
            if (!variables.containsKey("sender_server"))
                variables.put("sender_server", origin);
            // Both spellings of the event fire.
            int ran = ZenleNixAPI.fire("receive event", name, variables)
                    + ZenleNixAPI.fire("recieve event", name, variables);
            if (logIncoming)
                plugin.getLogger().info("Received the event \"" + name + "\" from " + origin
                        + "; " + ran + " script block(s) ran.");
            return;
        }

    }

    /** Whether an incoming variable name starts with an accepted prefix, ignoring case. */
    private boolean accepted(String name) {
        if (acceptedPrefixes.isEmpty())
            return true; // an empty list accepts everything
        for (String prefix : acceptedPrefixes)
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }
}
