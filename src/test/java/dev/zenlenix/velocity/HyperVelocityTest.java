/*
 * Tests the HyperVelocity plugin end to end by starting a Server in a temporary directory, typing
 * console lines into it and comparing the console output it captures. Each test calls start, which
 * builds the server, loads the plugin and takes the plugin's private link by reflection, so that
 * tests can call refresh and read its state directly. The AfterEach stop shuts the server down
 * again. All output goes to one buffer, and console keeps an offset into it, so each call gives
 * only what is new. Each refresh runs the link's refresh once on the main thread instead of
 * waiting for the plugin's timer.
 */
package dev.zenlenix.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Drives the plugin as the stand-in server loads it, through console lines, with the stand-in proxy answering. */
class HyperVelocityTest {

    /**
     * JUnit gives each test a fresh directory, so one test's config.yml never leaks into another.
     */
    @TempDir
    File directory;

    /**
     * Kept across a restart within one test, so the read offset stays valid after start is called
     * a second time.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * How many characters of the decoded output console has already handed back.
     */
    private int read;
    private Server server;
    private HyperVelocityPlugin plugin;
    private ProxyLink link;

    /** Starts the server, with this config.yml when it is not null, or with the file already there. */
    private void start(String config) throws Exception {
        // A second start in one test stops the first server, which lets a test edit config.yml and
        // load it again.
        if (server != null) server.stop();
        Path file = directory.toPath().resolve("plugins/HyperVelocity/config.yml");
        // With null nothing is written, so the plugin's default is used, or the file left by an
        // earlier start.
        if (config != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        // The name given here is the one the scripts report as this server once the proxy has
        // answered.
        server = new Server("lobby", directory, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (HyperVelocityPlugin) server.start();
        // Reading the field by name means renaming it in the plugin makes every test fail with
        // NoSuchFieldException.
        Field field = HyperVelocityPlugin.class.getDeclaredField("link");
        field.setAccessible(true);
        link = (ProxyLink) field.get(plugin);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs console lines, waits for what they lead to on the main thread, and gives the output since the last read. */
    private String console(String... lines) {
        for (String line : lines) server.line(line);
        // Waiting on five empty main-thread tasks in a row gives work queued by those lines, and
        // work queued from that, time to run before the output is read.
        for (int i = 0; i < 5; i++) server.scheduler.runAndWait(() -> {});
        String all = output.toString(StandardCharsets.UTF_8);
        // For example, with 120 characters written and read at 80, this gives the last 40, and
        // read becomes 120.
        String unread = all.substring(read);
        read = all.length();
        return unread;
    }

    /** What the plugin's timer does, without waiting for it. */
    private String refresh() {
        server.scheduler.runAndWait(link::refresh);
        return console();
    }

    /**
     * Tries up to 100 passes, 50 ms apart, and fails the test if the condition still does not
     * hold; it returns every refresh's output plus whatever came after.
     */
    private String refreshUntil(BooleanSupplier done) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (int pass = 0; pass < 100 && !done.getAsBoolean(); pass++) {
            seen.append(refresh());
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        return seen.append(console()).toString();
    }

    private static String lines(String... lines) {
        // For example, lines("a", "b") gives "a\nb\n", because each printed line ends with a
        // newline.
        return String.join("\n", lines) + "\n";
    }

    @Test
    void startWritesTheDefaultConfigParsesTheSyntaxAndAsksTheProxyWhenAPlayerJoins() throws Exception {
        start(null);
        String config = Files.readString(directory.toPath().resolve("plugins/HyperVelocity/config.yml"));
        for (String key : new String[] {"accept-variables: []", "share-variables: []", "log-incoming: false",
                "track-all-servers: true", "refresh-seconds: 3"}) {
            assertTrue(config.contains(key), key);
        }
        assertTrue(console().contains("[INFO] [HyperVelocity] Scripts can now use"));
        assertEquals(lines("<none>"), console("run this server name"));
        console("join Steve");
        // The answer to the join is given a second to arrive, without calling refresh.
        Thread.sleep(1000);
        assertEquals(lines("lobby"), console("run this server name"));
    }

    @Test
    void statusCommandSaysWhatTheProxyLastAnswered() throws Exception {
        start(null);
        // The bare command shows the same status as the status subcommand.
        assertTrue(console("hypervelocity").contains("The proxy has not answered yet."));
        console("join Steve", "join Alex survival");
        refresh();
        String status = console("hypervelocity status");
        for (String line : new String[] {"HyperVelocity 1.0.0", "This server: lobby", "Servers: lobby, survival",
                "Players on the proxy: 2", "Last answer: 0 second(s) ago"}) {
            assertTrue(status.contains(line), status);
        }
        // status is the only completion offered after the command name.
        assertEquals(lines("[status]"), console("tab hypervelocity "));
    }

    @Test
    void scriptsReadTheNetwork() throws Exception {
        start(null);
        console("join Steve", "join Alex survival");
        refresh();
        refresh();
        // Names come back sorted, and "as Steve network server of", with no player named, reads
        // Steve's own server.
        assertEquals(lines("lobby", "lobby, survival", "Alex, Steve", "Alex", "2", "Steve", "survival", "lobby"),
                console("run this server name", "run proxy servers", "run all proxy players",
                        "run players on server \"survival\"", "run proxy player count", "run this server players",
                        "run network server of \"Alex\"", "run as Steve network server of"));
    }

    @Test
    void playerListChangesFireNetworkJoinSwitchAndLeave() throws Exception {
        start(null);
        console("join Steve", "join Alex survival", "on network join", "on server switch", "on network leave");
        // Two refreshes first, so that the later refreshes compare against a known player list and
        // report only the change made just before them.
        refresh();
        refresh();
        console("join Bob survival");
        // The text is the one ZenleNixAPI.fire prints: the event, its key (the server), then each
        // variable as name = value.
        assertTrue(refresh().contains("on network join \"survival\": player = Bob, server = survival"));
        console("join Alex lobby");
        assertTrue(refresh().contains("on server switch \"lobby\": player = Alex, server = lobby, from = survival"));
        console("quit Alex");
        assertTrue(refresh().contains("on network leave \"lobby\": player = Alex, server = lobby"));
    }

    @Test
    void probingReadsPingAndLimitAndFiresServerOffline() throws Exception {
        start(null);
        console("join Steve", "server survival 50", "on server offline");
        // Waits until the probe has put an answer for survival, true or false, in place of null.
        refreshUntil(() -> link.online("survival") != null);
        assertEquals(lines("50", "true", "false"), console("run max players of server \"survival\"",
                "run server \"survival\" is online", "run server \"survival\" is offline"));
        // Only a bound is checked, as the ping depends on timing.
        assertTrue(Double.parseDouble(console("run ping of server \"survival\"").trim()) >= 0);
        console("server survival down");
        String seen = refreshUntil(() -> !link.online("survival"));
        assertTrue(seen.contains("on server offline \"survival\": server = survival"), seen);
    }

    @Test
    void playersGroupsAndPartiesAreMoved() throws Exception {
        start(null);
        console("join Steve", "join Alex", "join Bob survival");
        refresh();
        assertEquals(lines("Steve is on survival", "Steve is on lobby"),
                console("run as Steve send to server \"survival\"", "run send \"Steve\" to server \"lobby\""));
        // The group's party message reaches this server, so its members are one party here.
        assertEquals(lines("Alex is on lobby", "Bob is on lobby", "Steve is on lobby"),
                console("run send group all proxy players to server \"lobby\""));
        // The earlier group send made Alex, Bob and Steve one party, so Bob's party moves all
        // three.
        String party = console("run send party of \"Bob\" to server \"survival\"");
        assertTrue(party.matches("\\[sent to survival] HyperVelocity, \\d+ bytes\n"
                + "Alex is on survival\nBob is on survival\nSteve is on survival\n"), party);
        // After the party send only Alex, who joins again here, is on lobby, so * moves just him.
        assertEquals(lines("Alex is on lobby", "Alex is on survival"),
                console("join Alex", "run send * to server \"survival\""));
    }

    @Test
    void broadcastAndKickReachTheNetwork() throws Exception {
        start(null);
        console("join Steve", "join Alex survival");
        assertEquals(lines("[to Alex] Hello all", "[to Steve] Hello all"),
                console("run broadcast \"&6Hello all\" to network"));
        // Kicking a player also makes them leave the network.
        assertEquals(lines("Alex was kicked from the network: Spam", "Alex left the network"),
                console("run kick \"Alex\" from network because \"Spam\""));
        // With no reason given, the kick uses its default message.
        assertEquals(lines("Steve was kicked from the network: You were kicked from the network.",
                "Steve left the network"), console("run as Steve kick from network"));
    }

    @Test
    void variablesSentHereAreSetOnlyWhenAcceptedByTheWrittenConfig() throws Exception {
        start(null);
        Path file = directory.toPath().resolve("plugins/HyperVelocity/config.yml");
        // The default file is edited and then loaded by a restart, so the test checks the keys as
        // the plugin itself wrote them; the prefix shop_ matches shop_coins.
        Files.writeString(file, Files.readString(file).replace("log-incoming: false", "log-incoming: true")
                .replace("accept-variables: []", "accept-variables: [shop_]"));
        start(null);
        console("join Steve");
        refresh();
        // Sending to lobby reaches this same server, and log-incoming adds the INFO line before
        // the read value 5.
        assertEquals(lines("[INFO] [HyperVelocity] Received the variable {shop_coins} from lobby", "5"),
                console("run set {shop_coins} to 5", "run send variable {shop_coins} to server \"lobby\"",
                        "run {shop_coins}"));
        assertTrue(console("run set {bank} to 7", "run send variable {bank} to server \"lobby\"")
                .contains("Ignored the variable {bank} from lobby: its name is not in accept-variables."));
    }

    @Test
    void eventsArriveUnderBothSpellings() throws Exception {
        start(null);
        console("join Steve", "on receive event \"hello\"", "on recieve event");
        refresh();
        // Both triggers fire for one event; the number 2 is shown as "2" because Values.str drops
        // ".0" from whole numbers.
        assertEquals(lines("on receive event \"hello\": greeting = hi, count = 2, sender_server = lobby",
                "on recieve event \"hello\": greeting = hi, count = 2, sender_server = lobby"),
                console("run send event \"hello\" with variable \"greeting\", \"hi\" and variable \"count\", 2 "
                        + "to server \"lobby\""));
    }

    @Test
    void requestedVariablesAreAnsweredOnlyWhenShared() throws Exception {
        // Only share-variables is given, so the other keys take their defaults.
        start("share-variables: [score]\n");
        console("join Steve", "on receive variable", "run set {score} to 9", "run set {secret} to 1");
        // Before any refresh the proxy has not named this server, so the request cannot go out.
        assertTrue(console("run request variable {score} from server \"lobby\"")
                .contains("the proxy has not yet said what this server is called"));
        refresh();
        // The owner shows empty because {score} is a global variable.
        assertEquals(lines("on receive variable \"score\": value = 9, owner = , sender_server = lobby"),
                console("run request variable {score} from server \"lobby\""));
        // An unshared variable is not answered, so no trigger fires and nothing is printed.
        assertEquals("", console("run request variable {secret} from server \"lobby\""));
    }

    @Test
    void networkChannelMessagesAreHeardHereAndForwarded() throws Exception {
        start(null);
        console("join Steve", "join Alex survival", "on network message \"chat\"");
        refresh();
        String sent = console("run as Steve send \"hi\" to network channel \"Chat\"");
        // The channel is written as "Chat" but heard by the trigger for "chat", and the message is
        // also sent on to survival, where Alex is.
        assertTrue(sent.matches("on network message \"chat\": message = hi, sender = Steve, sender_server = lobby\n"
                + "\\[sent to survival] HyperVelocity, \\d+ bytes\n"), sent);
    }

    @Test
    void disablingDropsTheSyntaxAndTheChannels() throws Exception {
        start(null);
        server.scheduler.runAndWait(() -> Bukkit.getPluginManager().disablePlugin(plugin));
        // Once the plugin is disabled, no expression rule matches "all proxy players", so
        // Reader.value reports that it expected a value.
        assertTrue(console("run all proxy players").contains("Script error: Expected a value"));
        // A GetServer answer that comes after disabling must not set this server's name.
        server.scheduler.runAndWait(() -> Bukkit.getMessenger().dispatchIncomingMessage(null, "BungeeCord",
                fromProxy("GetServer", "lobby")));
        assertNull(link.thisServer());
        console("join Steve");
        // A refresh after disabling is expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> server.scheduler.runAndWait(link::refresh));
    }

    /** A message as the proxy writes it, each part as DataOutput.writeUTF. */
    private static byte[] fromProxy(String... parts) {
        // writeUTF puts a two-byte length before the modified UTF-8 bytes of each part.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        for (String part : parts) out.writeUTF(part);
        return out.toByteArray();
    }

    @Test
    void errorPathsAreReported() throws Exception {
        start(null);
        String alone = console("run broadcast \"hi\" to network", "run broadcast \"hi\" to network");
        // Equal first and last positions mean the notice appears at most once over both tries; the
        // next line checks for the warning.
        assertEquals(alone.indexOf("nobody is online on this server"), alone.lastIndexOf("nobody is online on this server"));
        assertTrue(alone.contains("[WARNING] [HyperVelocity] Could not send a message to the network"));

        console("join Steve");
        // 30,001 characters is just over the 30000 limit.
        assertTrue(console("run set {big} to \"" + "x".repeat(30_001) + "\"", "run send variable {big} to all servers")
                .contains("a message between servers may be at most 30000."));
        // PlayerCount without its count is cut short, so reading it fails and the failure is
        // logged.
        server.scheduler.runAndWait(() -> Bukkit.getMessenger().dispatchIncomingMessage(
                Bukkit.getPlayerExact("Steve"), "BungeeCord", fromProxy("PlayerCount")));
        assertTrue(console().contains("Could not read a message from the proxy"));
        assertTrue(console("run send variable {big} to server \"\"")
                .contains("Script error: The server to send to is not set"));
        // A variable name with no value after it is a parse error.
        assertTrue(console("run send event \"hello\" with variable \"greeting\" to server \"lobby\"")
                .contains("Script error: Write a variable to send as: with variable \"Name\", <value>"));
    }
}
