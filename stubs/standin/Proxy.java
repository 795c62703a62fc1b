package standin;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for the Velocity proxy: answers the BungeeCord plugin message channel in its wire
 * format, knows which player is on which server, and has each backend server answer status
 * pings on a loopback port of its own.
 */
final class Proxy {

    static final String CHANNEL = "BungeeCord";
    private static final String NETWORK = "ALL";
    private static final int DEFAULT_LIMIT = 20;

    private final Server server;
    /** This server's name, the one GetServer answers with. */
    final String name;
    /** The backend servers by lower-case name, in the order they became known. */
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    /** Each player on the network, by name ignoring case, and the name of the server they are on. */
    private final Map<String, String> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Proxy(Server server, String name) throws IOException {
        this.server = server;
        this.name = name;
        server(name, String.valueOf(DEFAULT_LIMIT));
    }

    /** {@code server NAME MAX} and {@code server NAME down}. */
    synchronized void server(String serverName, String setting) throws IOException {
        Backend backend = servers.computeIfAbsent(serverName.toLowerCase(Locale.ROOT), key -> new Backend(serverName));
        if (setting.equalsIgnoreCase("down")) {
            backend.close();
            server.print(backend.name + " no longer answers");
        } else {
            backend.limit = Integer.parseInt(setting);
            if (backend.socket == null || backend.socket.isClosed()) backend.open();
            server.print(backend.name + " answers on port " + backend.port + " with a limit of " + backend.limit);
        }
    }

    /** {@code join NAME SERVER}: a server that the proxy does not know yet is added. */
    synchronized void join(String player, String serverName) throws IOException {
        if (!servers.containsKey(serverName.toLowerCase(Locale.ROOT))) server(serverName, String.valueOf(DEFAULT_LIMIT));
        move(player, serverName);
    }

    /** Moves a player to a known server, or off the network when it is null; this server's side follows. */
    synchronized void move(String player, String serverName) {
        Backend target = serverName == null ? null : servers.get(serverName.toLowerCase(Locale.ROOT));
        if (serverName != null && target == null) return; // the proxy knows no such server
        if (serverName == null && !players.containsKey(player)) return;
        String from = players.remove(player);
        if (target != null) players.put(player, target.name);
        boolean wasHere = name.equalsIgnoreCase(from);
        boolean isHere = target != null && name.equalsIgnoreCase(target.name);
        server.print(player + (target == null ? " left the network" : " is on " + target.name));
        if (wasHere && !isHere) server.leave(player);
        if (isHere && !wasHere) server.arrive(player);
    }

    /** The names of the players on a server, the whole network for ALL, or null for a server it does not know. */
    private synchronized List<String> playersOn(String serverName) {
        if (!serverName.equals(NETWORK) && !servers.containsKey(serverName.toLowerCase(Locale.ROOT))) return null;
        List<String> names = new ArrayList<>();
        players.forEach((player, on) -> {
            if (serverName.equals(NETWORK) || on.equalsIgnoreCase(serverName)) names.add(player);
        });
        return names;
    }

    /** A message that a player here sent on BungeeCord; it is handled later on the main thread, as the network would. */
    void receive(Player carrier, byte[] message) {
        Bukkit.getScheduler().runTask(null, () -> handle(carrier, ByteStreams.newDataInput(message)));
    }

    private synchronized void handle(Player carrier, ByteArrayDataInput in) {
        switch (in.readUTF()) {
            case "GetServer" -> answer(carrier, "GetServer", name);
            case "GetServers" -> {
                List<String> names = new ArrayList<>();
                for (Backend backend : servers.values()) names.add(backend.name);
                answer(carrier, "GetServers", String.join(", ", names));
            }
            case "PlayerList" -> {
                String serverName = in.readUTF();
                List<String> names = playersOn(serverName);
                if (names != null) answer(carrier, "PlayerList", serverName, String.join(", ", names));
            }
            case "PlayerCount" -> {
                String serverName = in.readUTF();
                List<String> names = playersOn(serverName);
                if (names != null) answer(carrier, "PlayerCount", serverName, names.size());
            }
            case "ServerIP" -> {
                String serverName = in.readUTF();
                Backend backend = servers.get(serverName.toLowerCase(Locale.ROOT));
                if (backend != null) answer(carrier, "ServerIP", serverName, "127.0.0.1", (short) backend.port);
            }
            case "Connect" -> move(carrier.getName(), in.readUTF());
            case "ConnectOther" -> move(in.readUTF(), in.readUTF());
            case "Message" -> {
                String player = in.readUTF();
                String text = in.readUTF();
                for (String to : player.equals(NETWORK) ? playersOn(NETWORK) : List.of(player)) {
                    if (players.containsKey(to)) server.print("[to " + to + "] " + text);
                }
            }
            case "KickPlayer" -> {
                String player = in.readUTF();
                String reason = in.readUTF();
                if (!players.containsKey(player)) return;
                server.print(player + " was kicked from the network: " + reason);
                move(player, null);
            }
            case "Forward" -> forward(in.readUTF(), in.readUTF(), in);
            default -> { }
        }
    }

    /**
     * Hands a Forward on: to this server's listeners when it is named, and printed as sent for any
     * other. ALL is every server but the sender's, and with nobody here nothing is delivered.
     */
    private void forward(String to, String subchannel, ByteArrayDataInput in) {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        for (Backend backend : servers.values()) {
            boolean here = backend.name.equalsIgnoreCase(name);
            if (to.equals(NETWORK) ? here : !backend.name.equalsIgnoreCase(to)) continue;
            if (!here) {
                server.print("[sent to " + backend.name + "] " + subchannel + ", " + data.length + " bytes");
            } else if (!server.online.isEmpty()) {
                answer(Bukkit.getOnlinePlayers().iterator().next(), subchannel, (short) data.length, data);
            }
        }
    }

    /** Writes an answer in the channel's format and delivers it through a player here. */
    private void answer(Player through, Object... parts) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        for (Object part : parts) {
            if (part instanceof String text) out.writeUTF(text);
            else if (part instanceof Short number) out.writeShort(number);
            else if (part instanceof Integer number) out.writeInt(number);
            else out.write((byte[]) part);
        }
        server.messenger.dispatchIncomingMessage(through, CHANNEL, out.toByteArray());
    }

    synchronized void close() {
        for (Backend backend : servers.values()) backend.close();
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("the request ended early");
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("a number in the request is too long");
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** A backend server, answering status pings while its socket is open. */
    private final class Backend {

        final String name;
        volatile int limit = DEFAULT_LIMIT;
        ServerSocket socket;
        int port;

        Backend(String name) {
            this.name = name;
        }

        /** Takes a free loopback port, and answers each status ping on it until closed. */
        void open() throws IOException {
            ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            socket = listening;
            port = listening.getLocalPort();
            new Thread(() -> {
                while (!listening.isClosed()) {
                    try (Socket client = listening.accept()) {
                        client.setSoTimeout(2000);
                        answerPing(client);
                    } catch (IOException e) {
                        // A closed socket ends the loop; a broken ping fails that one client.
                    }
                }
            }, "status of " + name).start();
        }

        /** Reads the handshake and the status request, each framed by its length, and answers with the status. */
        private void answerPing(Socket client) throws IOException {
            DataInputStream in = new DataInputStream(client.getInputStream());
            for (int packet = 0; packet < 2; packet++) in.readFully(new byte[readVarInt(in)]);
            List<String> here = playersOn(name);
            byte[] json = ("{\"players\":{\"max\":" + limit + ",\"online\":" + here.size() + "}}")
                    .getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream status = new ByteArrayOutputStream();
            writeVarInt(status, 0);
            writeVarInt(status, json.length);
            status.write(json);
            OutputStream out = client.getOutputStream();
            writeVarInt(out, status.size());
            status.writeTo(out);
            out.flush();
        }

        void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // Closing is all that is wanted; a failure leaves nothing to do.
            }
        }
    }
}
