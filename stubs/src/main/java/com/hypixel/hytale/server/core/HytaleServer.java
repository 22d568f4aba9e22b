/* Stand-in for the Hytale server (stubs/, not the real server): the host's part, and no more, so
   that the plug-in can be loaded from its manifest.json and used from a console. */
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.io.ServerManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joml.Vector3d;

/**
 * Starts with java ... HytaleServer [udpPort] in the server's folder, then reads console lines:
 * join NAME, leave NAME, op NAME, tp NAME X Y Z, NAME /COMMAND ARGS..., stop.
 */
public class HytaleServer {
    /** A new one each start, ended at stop, so that no task outlives its server. */
    public static ScheduledExecutorService SCHEDULED_EXECUTOR;
    private static HytaleServer instance;

    private final Path root;
    private final Config config = new Config();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public static class Config {
        /**
         * This stub always gives 100, whatever the server's configuration says; the real server
         * reads its player limit from its configuration file.
         */
        public int getMaxPlayers() {
            return 100;
        }
    }

    private HytaleServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = start(Path.of("").toAbsolutePath(), args.length > 0 ? Integer.parseInt(args[0]) : 5520);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server whose files lie in root, with its UDP listener on port. */
    public static HytaleServer start(Path root, int port) throws Exception {
        SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2);
        instance = new HytaleServer(root);
        Universe.init();
        PermissionsModule.init();
        NPCPlugin.init();
        ServerManager.init(port);
        instance.loadPlugins();
        System.out.println("[server] started: world default, UDP port " + port);
        return instance;
    }

    public static HytaleServer get() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * This stub gives a fixed name; the real server reads the server name from its configuration.
     */
    public String getServerName() {
        return "Stand-in Hytale Server";
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    /** Creates and sets up each plug-in whose manifest.json is on the class path. */
    private void loadPlugins() throws Exception {
        Enumeration<URL> manifests = getClass().getClassLoader().getResources("manifest.json");
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            JsonObject manifest;
            try (InputStream in = url.openStream()) {
                manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString();
            if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
                NPCPlugin.get().loadRoles(Path.of(url.toURI()).resolveSibling("Server/NPC/Roles"));
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(root.resolve("mods").resolve(id)));
            plugin.setup();
            plugins.add(plugin);
            System.out.println("[server] plug-in " + id + " " + manifest.get("Version").getAsString() + " set up");
        }
    }

    /** Runs one console line. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        World world = Universe.get().getWorlds().get("default");
        Store<EntityStore> store = world.getEntityStore().getStore();
        try {
            switch (words[0]) {
                case "join" -> {
                    UUID uuid = UUID.randomUUID();
                    PlayerRef player = new PlayerRef(uuid, words[1], world.getWorldConfig().getUuid());
                    Holder<EntityStore> holder = new Holder<EntityStore>()
                        .addComponent(PlayerRef.getComponentType(), player)
                        .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid))
                        .addComponent(TransformComponent.getComponentType(),
                            new TransformComponent(new Vector3d(0, World.GROUND_Y, 0)));
                    world.runAndWait(() -> {
                        Universe.get().addPlayer(player);
                        eventRegistry.dispatch(new AddPlayerToWorldEvent(holder));
                        store.addEntity(holder);
                        world.updateLoadedChunks();
                    });
                    System.out.println("[server] " + words[1] + " joined default at 0, " + World.GROUND_Y + ", 0");
                }
                case "leave" -> {
                    PlayerRef player = Universe.get().getPlayer(words[1]);
                    world.runAndWait(() -> {
                        eventRegistry.dispatch(new PlayerDisconnectEvent(player));
                        store.removeEntity(world.getEntityRef(player.getUuid()), RemoveReason.REMOVE);
                        Universe.get().removePlayer(player);
                        world.updateLoadedChunks();
                    });
                    System.out.println("[server] " + words[1] + " left");
                }
                case "op" -> {
                    PermissionsModule.get().addPermission(Universe.get().getPlayer(words[1]).getUuid(), "*");
                    System.out.println("[server] " + words[1] + " is an operator");
                }
                case "tp" -> {
                    PlayerRef player = Universe.get().getPlayer(words[1]);
                    world.runAndWait(() -> {
                        store.getComponent(world.getEntityRef(player.getUuid()), TransformComponent.getComponentType())
                            .getPosition().set(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                        world.updateLoadedChunks();
                    });
                    System.out.println("[server] " + words[1] + " is at " + words[2] + ", " + words[3] + ", " + words[4]);
                }
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        System.out.println("[server] lines: join NAME, leave NAME, op NAME, tp NAME X Y Z, NAME /COMMAND ARGS, stop");
                        return;
                    }
                    PlayerRef player = Universe.get().getPlayer(words[0]);
                    AbstractPlayerCommand command = commandRegistry.get(words[1].substring(1));
                    if (command == null) throw new IllegalArgumentException("No command " + words[1]);
                    command.run(player, Arrays.asList(words).subList(2, words.length));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[server] " + line + ": " + e.getMessage());
        }
    }

    /** Shuts the plug-ins down, then the server. */
    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.shutdown();
        SCHEDULED_EXECUTOR.shutdownNow();
        ServerManager.get().close();
        for (World world : Universe.get().getWorlds().values()) world.stop();
        System.out.println("[server] stopped");
    }
}
