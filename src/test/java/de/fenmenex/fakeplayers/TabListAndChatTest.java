/*
 * Checks what a real player sees of the online fakes: the tab-list packets on join, periodic ping
 * updates, the day curve changing the online count, fake chat lines, and the removal packet on
 * server stop. onlineNames reads the plug-in's fakePlayers map of the fakes now online, so tests
 * can compare it with the client's tab list or packets. fakeChat tells fake chat from command
 * replies by raw text: replies carry raw text, while chat lines have none and use a message id
 * with parameters.
 */
package de.fenmenex.fakeplayers;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.packets.interface_.AddToServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.protocol.packets.interface_.ServerPlayerListPlayer;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServerPlayerListPing;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TabListAndChatTest extends ServerTestBase {
    /**
     * All four fakes online, with no NPCs, query listener or chat adding packets.
     */
    static final String ALL_ONLINE = "{\"maxFakePlayers\": 4, \"dynamicPlayerCount\": false, \"spawnNPCs\": false,"
        + " \"queryEnabled\": false, \"chatEnabled\": false}";

    static Set<String> onlineNames(FenmenexFakePlayers plugin) {
        return plugin.fakePlayers.values().stream().map(f -> f.name).collect(Collectors.toSet());
    }

    static List<FormattedMessage> fakeChat(PlayerRef player) {
        return received(player, ServerMessage.class).stream().map(m -> m.message).filter(m -> m.rawText == null).toList();
    }

    @Test
    void aJoiningPlayerGetsEveryOnlineFakeInTheTabList() throws Exception {
        FenmenexFakePlayers plugin = start(ALL_ONLINE);
        PlayerRef alice = join("Alice");
        await(() -> !received(alice, AddToServerPlayerList.class).isEmpty(), 3);
        ServerPlayerListPlayer[] entries = received(alice, AddToServerPlayerList.class).get(0).players;
        assertEquals(4, entries.length);
        UUID world = Universe.get().getWorlds().get("default").getWorldConfig().getUuid();
        for (ServerPlayerListPlayer entry : entries) {
            assertEquals(plugin.fakePlayers.get(entry.uuid).name, entry.username);
            assertEquals(world, entry.worldUuid);
            // Each fake must carry its own name, the default world and a ping of at least 30 and
            // below 110.
            assertTrue(entry.ping >= 30 && entry.ping < 110, "ping " + entry.ping);
        }
    }

    @Test
    void pingsOfTheFakesAreUpdatedEvery15Seconds() throws Exception {
        FenmenexFakePlayers plugin = start(ALL_ONLINE);
        PlayerRef alice = join("Alice");
        // 20 s leaves room for one 15-second ping round after the join.
        await(() -> !received(alice, UpdateServerPlayerListPing.class).isEmpty(), 20);
        assertEquals(plugin.fakePlayers.keySet(), received(alice, UpdateServerPlayerListPing.class).get(0).players.keySet());
    }

    @Test
    void theDayCurveMovesTheOnlineCountTowardsItsTarget() throws Exception {
        FenmenexFakePlayers plugin = start("{\"maxFakePlayers\": 10, \"fluctuation\": 0, \"hourlyCurve\": [" + FLAT_HALF_CURVE + "],"
            + " \"spawnNPCs\": false, \"queryEnabled\": false, \"chatEnabled\": false}");
        // With fluctuation 0 and a flat curve of 0.5, 10 fakes start with 5 online before anyone
        // joins.
        assertEquals(5, plugin.fakePlayers.size());
        PlayerRef alice = join("Alice");
        await(() -> alice.getPacketHandler().getTabList().size() == 5, 3);

        // Changes the curve in place and ticks once by hand instead of waiting for the timer. A
        // target of all 10 online must raise the count by one or two, not straight to 10.
        Arrays.fill(plugin.hourlyCurve, 1.0);
        plugin.tickDayCurve();
        int online = plugin.fakePlayers.size();
        assertTrue(online == 6 || online == 7, "online " + online);
        assertEquals(onlineNames(plugin), Set.copyOf(alice.getPacketHandler().getTabList().values()));

        // A target of 0.1 must drop one or two fakes in a tick, and the tab list must lose exactly
        // those.
        Arrays.fill(plugin.hourlyCurve, 0.1);
        plugin.tickDayCurve();
        int removed = online - plugin.fakePlayers.size();
        assertTrue(removed == 1 || removed == 2, "removed " + removed);
        assertEquals(onlineNames(plugin), Set.copyOf(alice.getPacketHandler().getTabList().values()));
    }

    @Test
    void fakesChatOnTheirOwnAndOnRequest() throws Exception {
        FenmenexFakePlayers plugin = start("{\"maxFakePlayers\": 3, \"dynamicPlayerCount\": false, \"spawnNPCs\": false,"
            + " \"queryEnabled\": false, \"chatIntervalMin\": 1, \"chatIntervalMax\": 2, \"messages\": [\"hello there\"]}");
        PlayerRef alice = join("Alice");
        // With a chat interval of 1 to 2, a fake line is expected within 4 s.
        await(() -> !fakeChat(alice).isEmpty(), 4);
        FormattedMessage line = fakeChat(alice).get(0);
        // Fake lines use the player-message id with username and message parameters, as real chat
        // does.
        assertEquals("server.chat.playerMessage", line.messageId);
        assertEquals("hello there", line.params.get("message"));
        assertTrue(onlineNames(plugin).contains(line.params.get("username")));

        server.console("op Alice");
        int before = fakeChat(alice).size();
        server.console("Alice /fp chat");
        // /fp chat sends a line at once instead of waiting for the interval.
        assertTrue(fakeChat(alice).size() > before);
        assertEquals("[FP] Sent.", lastReply(alice));
    }

    @Test
    void stoppingTheServerTakesTheFakesOffTheTabList() throws Exception {
        FenmenexFakePlayers plugin = start(ALL_ONLINE);
        PlayerRef alice = join("Alice");
        await(() -> alice.getPacketHandler().getTabList().size() == 4, 3);
        Set<UUID> fakes = Set.copyOf(plugin.fakePlayers.keySet());
        // Setting server to null keeps the after-each hook from stopping it a second time.
        server.stop();
        server = null;
        // The first removal packet lists exactly the UUIDs that were online before the stop.
        assertEquals(fakes, Set.of(received(alice, RemoveFromServerPlayerList.class).get(0).players));
        assertTrue(alice.getPacketHandler().getTabList().isEmpty());
    }
}
