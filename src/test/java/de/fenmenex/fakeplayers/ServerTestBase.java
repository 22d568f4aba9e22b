package de.fenmenex.fakeplayers;

import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the stand-in server in a temporary folder, which loads the plug-in from its manifest. */
abstract class ServerTestBase {
    /** An hourlyCurve with half of maxFakePlayers online at every hour. */
    static final String FLAT_HALF_CURVE = String.join(", ", Collections.nCopies(24, "0.5"));

    @TempDir
    Path root;
    HytaleServer server;
    int port;

    Path configFile() {
        return root.resolve("mods/Fenmenex_FenmenexFakePlayers/config.json");
    }

    /** Writes config.json when it is given, then starts the server; returns the plug-in it loaded. */
    FenmenexFakePlayers start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        try (ServerSocket tcp = new ServerSocket(0)) {
            port = tcp.getLocalPort();
        }
        new DatagramSocket(port).close();
        server = HytaleServer.start(root, port);
        return (FenmenexFakePlayers) server.getPlugins().get(0);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    PlayerRef join(String name) {
        server.console("join " + name);
        return Universe.get().getPlayer(name);
    }

    /** Raw texts of the chat lines the player received: the command replies. */
    static List<String> replies(PlayerRef player) {
        return received(player, ServerMessage.class).stream().map(m -> m.message.rawText).toList();
    }

    static String lastReply(PlayerRef player) {
        List<String> replies = replies(player);
        return replies.get(replies.size() - 1);
    }

    static <T> List<T> received(PlayerRef player, Class<T> type) {
        return player.getPacketHandler().getReceived().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static void await(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "not within " + seconds + " s");
    }
}
