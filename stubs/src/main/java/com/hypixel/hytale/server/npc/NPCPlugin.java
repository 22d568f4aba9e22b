/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollision;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.joml.Vector3d;

/** NPC roles, loaded from the asset packs' Server/NPC/Roles, and the spawning of NPCs. */
public class NPCPlugin {
    private static NPCPlugin instance;
    private final List<String> roles = new CopyOnWriteArrayList<>();

    /** Called with the new NPC before spawnEntity returns, to add components to it. */
    @FunctionalInterface
    public interface SpawnCallback {
        void accept(NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    public static NPCPlugin get() {
        return instance;
    }

    public static void init() {
        instance = new NPCPlugin();
    }

    /** Registers each role file (NAME.json, a JSON object) in the folder under its name. */
    public void loadRoles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                // Only the file's parsing as a JSON object is checked; the role's contents are
                // dropped and just its name is kept, while the real plug-in builds each role from
                // that content.
                JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                roles.add(file.getFileName().toString().replaceFirst("\\.json$", ""));
                System.out.println("[npc] role " + roles.get(roles.size() - 1) + " loaded");
            }
        }
    }

    /** The role's index, or -1 when no such role is loaded. */
    public int getIndex(String roleName) {
        return roles.indexOf(roleName);
    }

    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Model model, SpawnCallback callback) {
        if (roleIndex < 0 || roleIndex >= roles.size()) return null;
        NPCEntity npc = new NPCEntity(roleIndex, Instant.now());
        // The rotation and model arguments are ignored, so the NPC gets only these three
        // components plus what the callback adds, unlike the real server, which applies the model
        // and rotation it is given.
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
            .addComponent(NPCEntity.getComponentType(), npc)
            .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position)))
            .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID())));
        callback.accept(npc, ref, store);
        System.out.println("[npc] spawned " + describe(store, ref));
        return Pair.of(ref, npc);
    }

    /** Role, nameplate, position, skin and collision of an NPC. */
    public String describe(Store<EntityStore> store, Ref<EntityStore> ref) {
        Nameplate nameplate = store.getComponent(ref, Nameplate.getComponentType());
        Vector3d p = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        HitboxCollision collision = store.getComponent(ref, HitboxCollision.getComponentType());
        return String.format(Locale.ROOT, "%s \"%s\" at %.1f, %.2f, %.1f, %s, %s",
            roles.get(store.getComponent(ref, NPCEntity.getComponentType()).getRoleIndex()),
            nameplate == null ? "" : nameplate.getText(), p.x, p.y, p.z,
            store.getComponent(ref, PlayerSkinComponent.getComponentType()) == null ? "no skin" : "skin",
            collision == null ? "no collision" : collision.getConfig().getId());
    }
}
