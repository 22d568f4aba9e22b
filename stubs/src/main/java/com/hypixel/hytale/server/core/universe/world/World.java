/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * A world with its own thread: flat ground, solid below y = GROUND_Y, and chunks loaded only
 * within one chunk of a player.
 */
public class World {
    public static final int GROUND_Y = 64;
    private static final BlockType GROUND = new BlockType(BlockMaterial.Solid);

    private final String name;
    private final WorldConfig worldConfig = new WorldConfig(UUID.randomUUID());
    private final EntityStore entityStore = new EntityStore();
    private final ExecutorService thread;
    private volatile Map<Long, Chunk> loadedChunks = Map.of();

    /** A loaded chunk. */
    public record Chunk(long index) {
    }

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "WorldThread - " + name));
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Runs the task on the world's thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** Runs the task on the world's thread, and waits for it and for the tasks it queued. */
    public void runAndWait(Runnable task) {
        CompletableFuture.runAsync(task, this::execute).join();
        CompletableFuture.runAsync(() -> {}, this::execute).join();
    }

    /** Runs the tasks queued so far, then ends the thread. */
    public void stop() {
        thread.shutdown();
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs(UUIDComponent.getComponentType())) {
            UUIDComponent component = store.getComponent(ref, UUIDComponent.getComponentType());
            if (component != null && uuid.equals(component.getUuid())) return ref;
        }
        return null;
    }

    public Chunk getChunkIfLoaded(long index) {
        return loadedChunks.get(index);
    }

    public BlockType getBlockType(int x, int y, int z) {
        return y < GROUND_Y ? GROUND : BlockType.EMPTY;
    }

    /** Loads the chunks around the players and unloads the others. */
    public void updateLoadedChunks() {
        Map<Long, Chunk> loaded = new HashMap<>();
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs(PlayerRef.getComponentType())) {
            Vector3d position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long index = ChunkUtil.indexChunkFromBlock((int) Math.floor(position.x) + dx * ChunkUtil.SIZE,
                        (int) Math.floor(position.z) + dz * ChunkUtil.SIZE);
                    loaded.put(index, new Chunk(index));
                }
            }
        }
        loadedChunks = loaded;
    }
}
