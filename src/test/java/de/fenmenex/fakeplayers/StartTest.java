/*
 * Checks how the plug-in treats its config.json at start-up. With none, it writes a default file;
 * with a valid file, it keeps the given values and adds missing keys; with a syntax error, it
 * leaves the file untouched and runs on defaults.
 */
package de.fenmenex.fakeplayers;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends ServerTestBase {

    @Test
    void writesTheDefaultConfig() throws Exception {
        // start(null) writes no file, so the plug-in itself must create one.
        start(null);
        String config = Files.readString(configFile());
        assertTrue(config.contains("\"maxFakePlayers\": 10"), config);
        assertTrue(config.contains("\"npcCollision\": \"soft\""), config);
        assertTrue(config.contains("\"ShadowHunter_X\""), config);
    }

    @Test
    void takesAndKeepsAGivenConfig() throws Exception {
        start("{\"maxFakePlayers\": 3, \"dynamicPlayerCount\": false, \"spawnNPCs\": false,"
            + " \"names\": [\"Ann\", \"Bob\", \"Cid\", \"Dee\"]}");
        String config = Files.readString(configFile());
        assertTrue(config.contains("\"maxFakePlayers\": 3"), config);
        assertTrue(config.contains("\"Dee\""), config);
        // chatEnabled was absent from the given config, so finding it shows that missing keys are
        // filled in with their defaults.
        assertTrue(config.contains("\"chatEnabled\": true"), config);

        PlayerRef alice = join("Alice");
        // Three of the four names fill the three slots, and which three is not fixed, so the check
        // uses containsAll.
        await(() -> alice.getPacketHandler().getTabList().size() == 3, 5);
        assertTrue(Set.of("Ann", "Bob", "Cid", "Dee").containsAll(alice.getPacketHandler().getTabList().values()));
    }

    @Test
    void leavesAConfigWithASyntaxErrorAsItIs() throws Exception {
        String broken = "{ \"maxFakePlayers\": 3,, \"names\": [\"Ann\" }";
        FenmenexFakePlayers plugin = start(broken);
        assertEquals(broken, Files.readString(configFile()));
        // The defaults take over: 10 fakes, none of them from the broken names list.
        assertEquals(10, plugin.maxFakePlayers);
        assertEquals(10, plugin.allFakePlayers.size());
        assertTrue(plugin.allFakePlayers.values().stream().noneMatch(f -> f.name.equals("Ann")));
    }
}
