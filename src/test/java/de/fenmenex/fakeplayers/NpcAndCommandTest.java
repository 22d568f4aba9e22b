/*
 * Drives a running server through console commands and checks how fake players turn into NPCs in
 * the default world: their role, nameplate, skin, collision and placement, and how /fp reload,
 * list, respawn, clear, setspawn and clearspawn change them. Each test starts the server with a
 * config and joins a player. It then uses await until the NPCs appear, or calls runAndWait with an
 * empty task so work queued on the world finishes before a check. The helpers read NPCs and their
 * components straight from the default world's entity store.
 */
package de.fenmenex.fakeplayers;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollision;
import com.hypixel.hytale.server.core.modules.entity.player.ApplyRandomSkinPersistedComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpcAndCommandTest extends ServerTestBase {
    /**
     * Left open without its closing brace so each test can append its own keys and the final "}".
     * It turns off the dynamic player count, the query listener and fake chat.
     */
    static final String CONFIG = "{\"dynamicPlayerCount\": false, \"queryEnabled\": false, \"chatEnabled\": false";
    /**
     * Four fakes, of which at most two get an NPC.
     */
    static final String FOUR_TWO = CONFIG + ", \"maxFakePlayers\": 4, \"maxSpawnedNPCs\": 2}";

    /**
     * The default world's store; every NPC in these tests lives there.
     */
    Store<EntityStore> store() {
        return Universe.get().getWorlds().get("default").getEntityStore().getStore();
    }

    /**
     * All refs that have an NPCEntity component, whatever their role.
     */
    List<Ref<EntityStore>> npcs() {
        return store().getRefs(NPCEntity.getComponentType());
    }

    Set<String> npcNames() {
        // Collected into a set, so the order of NPCs does not matter for comparisons.
        return npcs().stream().map(r -> store().getComponent(r, Nameplate.getComponentType()).getText()).collect(Collectors.toSet());
    }

    Vector3d position(Ref<EntityStore> npc) {
        return store().getComponent(npc, TransformComponent.getComponentType()).getPosition();
    }

    @Test
    void fakesSpawnAsSkinnedNpcsOnTheGroundNearAJoiningPlayer() throws Exception {
        // Three of the four fakes get NPCs, spread within radius 3 of the player and with hard
        // collision.
        FenmenexFakePlayers plugin = start(CONFIG + ", \"maxFakePlayers\": 4, \"maxSpawnedNPCs\": 3, \"npcSpawnRadius\": 3, \"npcCollision\": \"hard\"}");
        join("Alice");
        // Alice stands at y 67, but the NPCs are expected at y 64.05, so their height is not
        // copied from hers.
        server.console("tp Alice 0 67 0");
        await(() -> npcs().size() == 3, 8);
        Set<String> names = plugin.allFakePlayers.values().stream().map(f -> f.name).collect(Collectors.toSet());
        for (Ref<EntityStore> npc : npcs()) {
            // Every NPC must carry the plug-in's role, a nameplate naming one of the fakes, a skin
            // with the random-skin marker and the configured collision.
            assertEquals(NPCPlugin.get().getIndex("FenmenexFakePlayer"), store().getComponent(npc, NPCEntity.getComponentType()).getRoleIndex());
            assertTrue(names.contains(store().getComponent(npc, Nameplate.getComponentType()).getText()));
            assertNotNull(store().getComponent(npc, PlayerSkinComponent.getComponentType()));
            assertNotNull(store().getComponent(npc, ApplyRandomSkinPersistedComponent.getComponentType()));
            assertEquals("HardCollision", store().getComponent(npc, HitboxCollision.getComponentType()).getConfig().getId());
            Vector3d p = position(npc);
            double distance = Math.hypot(p.x, p.z);
            // Horizontal distance from Alice at 0,0; for radius 3 the test accepts anything from 2
            // to 5 blocks.
            assertTrue(distance >= 2 && distance <= 5, "distance " + distance);
            assertEquals(64.05, p.y, 1e-9);
        }
        // The spawned flags must agree with the three NPCs in the store.
        assertEquals(3, plugin.allFakePlayers.values().stream().filter(f -> f.spawned).count());
    }

    @Test
    void reloadTakesTheNewConfigAndRespawns() throws Exception {
        start(FOUR_TWO);
        PlayerRef alice = join("Alice");
        server.console("op Alice");
        // Four tab-list entries but only two NPCs, and with no npcCollision key the NPCs get soft
        // collision.
        await(() -> npcs().size() == 2 && alice.getPacketHandler().getTabList().size() == 4, 8);
        assertTrue(npcs().stream().allMatch(n -> store().getComponent(n, HitboxCollision.getComponentType())
            .getConfig().getId().equals("SoftCollision")));

        // The file is rewritten while the server runs, and nothing picks it up until /fp reload.
        Files.writeString(configFile(), CONFIG + ", \"maxFakePlayers\": 2, \"maxSpawnedNPCs\": 2, \"npcCollision\": \"off\", \"names\": [\"Xan\", \"Yve\"]}");
        server.console("Alice /fp reload");
        assertEquals("[FP] Reloaded. 2 fake players.", lastReply(alice));
        assertEquals(Set.of("Xan", "Yve"), Set.copyOf(alice.getPacketHandler().getTabList().values()));
        assertEquals(Set.of("Xan", "Yve"), npcNames());
        // With collision "off", the NPCs have no HitboxCollision component at all.
        assertTrue(npcs().stream().allMatch(n -> store().getComponent(n, HitboxCollision.getComponentType()) == null));
    }

    @Test
    void listRespawnAndClearForOperatorsOnly() throws Exception {
        FenmenexFakePlayers plugin = start(FOUR_TWO);
        PlayerRef alice = join("Alice");
        server.console("Alice /fp list");
        // Before op, a subcommand is refused with a single reply.
        assertEquals(List.of("[FP] No permission."), replies(alice));
        server.console("op Alice");
        server.console("Alice /fp dance");
        // An unknown subcommand answers with the usage line.
        assertEquals("[FP] /fp list|reload|chat|respawn|clear|setspawn|clearspawn", lastReply(alice));
        await(() -> npcs().size() == 2, 8);

        server.console("Alice /fp list");
        // Skips the two replies already sent: the refusal and the usage line.
        List<String> list = replies(alice).subList(2, replies(alice).size());
        assertEquals("[FP] === Fake Players (4) ===", list.get(0));
        // Spawned fakes show their NPC's block position with y 64, and the others are marked tab
        // only, so 2 + 2 lines cover the 4 fakes.
        assertEquals(2, list.stream().filter(l -> l.matches("\\[FP] \\S+ \\[spawned] @ -?\\d+,64,-?\\d+")).count(), list.toString());
        assertEquals(2, list.stream().filter(l -> l.matches("\\[FP] \\S+ \\[tab only]")).count(), list.toString());

        Set<Ref<EntityStore>> before = Set.copyOf(npcs());
        server.console("Alice /fp respawn");
        assertEquals("[FP] Respawning up to 2 NPCs near you.", lastReply(alice));
        assertEquals(2, npcs().size());
        // Respawn removes the old NPCs and creates new entities, so none of the old Refs appears
        // among the new ones.
        assertTrue(npcs().stream().noneMatch(before::contains));

        server.console("Alice /fp clear");
        assertEquals("[FP] All fake players removed.", lastReply(alice));
        assertTrue(npcs().isEmpty());
        assertTrue(alice.getPacketHandler().getTabList().isEmpty());
        // The fakes stay gone: no NPC comes back by the retry timer, and the list is empty.
        plugin.nextSpawnRetryMs = 0;
        plugin.retryPendingSpawns();
        Universe.get().getWorlds().get("default").runAndWait(() -> { });
        assertTrue(npcs().isEmpty());
        server.console("Alice /fp list");
        assertEquals("[FP] === Fake Players (0) ===", lastReply(alice));
    }

    @Test
    void aFixedSpawnPointNeedsAPlayerNearby() throws Exception {
        start(FOUR_TWO);
        PlayerRef alice = join("Alice");
        server.console("op Alice");
        server.console("tp Alice -20 70 0");
        server.console("Alice /fp setspawn");
        // The reply gives the player's block position and the default radius 5.
        assertEquals("[FP] NPC spawn set to -20, 70, 0 (radius: 5)", lastReply(alice));
        String config = Files.readString(configFile());
        // The spawn world and the x coordinate, written as a double, end up in the config file.
        assertTrue(config.contains("\"npcSpawnWorld\": \"default\"") && config.contains("-20.0"), config);

        // The spawn point's chunk is not loaded for a player 60 blocks away: NPCs keep its height.
        server.console("tp Alice 40 64 0");
        // NPCs still appear at the spawn point while Alice is 60 blocks away.
        await(() -> npcs().size() == 2, 8);
        for (Ref<EntityStore> npc : npcs()) {
            // 70.05 is the saved y 70 plus the same 0.05 offset seen on the ground, and every NPC
            // stays within 7 blocks of -20, 0.
            assertEquals(70.05, position(npc).y, 1e-9);
            assertTrue(Math.hypot(position(npc).x + 20, position(npc).z) <= 7);
        }
        server.console("tp Alice -20 64 0");
        server.console("Alice /fp respawn");
        assertEquals("[FP] Respawning up to 2 NPCs at the spawn location.", lastReply(alice));
        // With Alice standing there, respawn puts the NPCs at y 64.05 instead of the saved 70.
        assertTrue(npcs().stream().allMatch(n -> Math.abs(position(n).y - 64.05) < 1e-9));

        server.console("tp Alice 300 64 0");
        server.console("Alice /fp respawn");
        // From 320 blocks away, past the 64-block range, respawn refuses and no NPC stays.
        assertTrue(lastReply(alice).startsWith("[FP] Spawn location is out of range (64 blocks)"), lastReply(alice));
        assertTrue(npcs().isEmpty());
        server.console("tp Alice 0 64 0");
        // Back within 20 blocks of the spawn point, the NPCs return without a command; 25 s leaves
        // room for the retry timer.
        await(() -> npcs().size() == 2, 25);

        server.console("Alice /fp clearspawn");
        assertEquals("[FP] NPC spawn cleared - will spawn near players.", lastReply(alice));
        // clearspawn takes the spawn location out of the config file.
        assertFalse(Files.readString(configFile()).contains("npcSpawnLocation"));
    }

    @Test
    void upkeepCoversTheNpcsOfOfflineFakesToo() throws Exception {
        // Half of six fakes online, four NPCs: at least one NPC is an offline fake's.
        FenmenexFakePlayers plugin = start("{\"fluctuation\": 0, \"hourlyCurve\": [" + FLAT_HALF_CURVE + "], \"maxFakePlayers\": 6,"
            + " \"maxSpawnedNPCs\": 4, \"queryEnabled\": false, \"chatEnabled\": false}");
        join("Alice");
        server.console("op Alice");
        await(() -> npcs().size() == 4, 8);
        World world = Universe.get().getWorlds().get("default");
        int role = NPCPlugin.get().getIndex("FenmenexFakePlayer");
        Instant old = Instant.now().minusSeconds(60);
        UUID naked = UUID.randomUUID();
        // A fake without an NPC is marked spawned under the UUID that extra[1] will carry.
        FenmenexFakePlayers.FakePlayerData waiting = plugin.allFakePlayers.values().stream().filter(f -> !f.spawned).findFirst().get();
        waiting.spawned = true;
        waiting.entityUuid = naked;
        // Three extra NPCs of the plug-in's role: two spawned 60 s ago and one spawned now.
        Ref<EntityStore>[] extra = new Ref[3];
        world.runAndWait(() -> {
            extra[0] = store().addEntity(npc(role, old, UUID.randomUUID()));
            extra[1] = store().addEntity(npc(role, old, naked));
            extra[2] = store().addEntity(npc(role, Instant.now(), UUID.randomUUID()));
        });
        plugin.sweepNakedNpcs();
        // Lets any work the sweep queued on the world run before the checks.
        world.runAndWait(() -> {});
        // Both old extras go, even the one whose UUID a fake claims, and the new one stays,
        // leaving 4 + 1 = 5 NPCs.
        assertFalse(extra[0].isValid());
        assertFalse(extra[1].isValid());
        assertTrue(extra[2].isValid());
        assertEquals(5, npcs().size());

        server.console("Alice /fp respawn");
        // Respawn brings the count back to the cap of four, and the spawned flags agree with it.
        assertEquals(4, npcs().size());
        assertEquals(4, plugin.allFakePlayers.values().stream().filter(f -> f.spawned).count());

        server.console("leave Alice");
        // With no player online, no fake counts as spawned.
        assertTrue(plugin.allFakePlayers.values().stream().noneMatch(f -> f.spawned));
        join("Bob");
        // A new player brings all four NPCs back.
        await(() -> plugin.allFakePlayers.values().stream().filter(f -> f.spawned).count() == 4, 8);
        world.runAndWait(() -> {});
        assertEquals(4, npcs().size());

        server.stop();
        server = null;
        // Stopping the server empties the NPC store; server is set to null so the after-each hook
        // does not stop it a second time.
        assertTrue(npcs().isEmpty());
    }

    /**
     * A bare NPC holder for the sweep test: role, spawn instant, UUID and a position at 9, 64, 9,
     * with no nameplate or skin.
     */
    static Holder<EntityStore> npc(int role, Instant spawned, UUID uuid) {
        return new Holder<EntityStore>()
            .addComponent(NPCEntity.getComponentType(), new NPCEntity(role, spawned))
            .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid))
            .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(9, 64, 9)));
    }
}
