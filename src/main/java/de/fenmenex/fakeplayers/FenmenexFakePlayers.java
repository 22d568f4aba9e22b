/*
 * Keeps a pool of made-up player identities and shows an hour-of-day share of them as online. Real
 * players get tab-list entries, ping updates and random chat lines from that online set, and some
 * identities are spawned as skinned NPCs near a player or at a fixed point. The online count,
 * added to the real one, is reported to UDP status queries on the game listener and to a TCP
 * status ping on the same port number. State is shared through three concurrent collections: the
 * whole pool, the online subset and the real players. These are read and written by event
 * handlers, the scheduled executor and world threads, and every entity change is queued with
 * world.execute. setup must run first to load the config, build identities and the online set, and
 * start the timers; skins are made on the first join, before any NPC spawn.
 */
package de.fenmenex.fakeplayers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.protocol.packets.interface_.AddToServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.ChatType;
import com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.protocol.packets.interface_.ServerPlayerListPlayer;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServerPlayerListPing;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.io.ServerManager;
import com.hypixel.hytale.server.core.io.netty.NettyUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ApplyRandomSkinPersistedComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joml.Vector3d;

/**
 * Plugin entry point. The platform calls setup and shutdown, while the nested query handlers and
 * the command keep a reference to this instance and read its fields and helpers directly.
 */
public class FenmenexFakePlayers extends JavaPlugin {

    /** Max number of fake players (tab list). */
    int maxFakePlayers = 10;
    /** Max number of fake players to spawn as NPCs (subset of maxFakePlayers). */
    int maxSpawnedNPCs = 5;
    /**
     * Lower and upper bound, in seconds, for the random gap between fake chat lines;
     * scheduleChatTask draws from min up to just under max.
     */
    int chatIntervalMin = 45;
    int chatIntervalMax = 180;
    boolean chatEnabled = true;
    /**
     * Read only in setup, so changing it and running reload neither starts nor stops the query
     * listeners.
     */
    boolean queryEnabled = true;
    boolean spawnNPCs = true;
    /**
     * When true, setup and reload pick the online subset from the hourly curve and a per-minute
     * task moves it toward each new target; when false, every pooled identity is online.
     */
    boolean dynamicPlayerCount = true;
    /**
     * Plus or minus share added to the curve value on every target calculation; 0.05 moves the
     * share by up to five percentage points either way.
     */
    double fluctuation = 0.05;
    boolean joinLeaveMessages = true;
    /**
     * Extra distance in blocks beyond a fixed two-block minimum at which each NPC is placed around
     * its anchor point.
     */
    int npcSpawnRadius = 5;
    String npcCollision = "soft"; // hard | soft | off (player entity pushing)
    double[] npcSpawnLocation = null; // {x, y, z} - null = spawn near real player
    /**
     * Compared with World.getName(); while it is null, a fixed spawn location is accepted in
     * whatever world the spawn runs in.
     */
    String npcSpawnWorld = null; // world name where npcSpawnLocation was set
    // Horizontal distance within which a real player must be for NPCs to
    // spawn at the fixed spawn point.
    static final double SPAWN_TICK_RANGE = 64.0;
    /**
     * Returned as the description by every query responder; only the config file changes it.
     */
    String serverMotd = "A Hytale Server";

    /**
     * Source of identity names; if it is still empty after loading, a built-in list fills it.
     */
    List<String> namePool = new ArrayList<>();
    /**
     * Lines picked at random for fake chat; an empty pool keeps the chat timer from being
     * scheduled at all.
     */
    List<String> messagePool = new ArrayList<>();

    // Share of maxFakePlayers online per hour of day (0-23)
    double[] hourlyCurve = {
        0.15, 0.10, 0.08, 0.05, 0.05, 0.05,
        0.08, 0.10, 0.15, 0.20, 0.25, 0.30,
        0.40, 0.45, 0.50, 0.55, 0.65, 0.75,
        0.85, 0.90, 1.00, 0.95, 0.70, 0.40
    };

    // All fake players (the full pool)
    final Map<UUID, FakePlayerData> allFakePlayers = new ConcurrentHashMap<>();
    // Currently online fake players (shown on tab list)
    final Map<UUID, FakePlayerData> fakePlayers = new ConcurrentHashMap<>();
    // Real players currently online
    final Set<PlayerRef> realPlayers = ConcurrentHashMap.newKeySet();
    /**
     * One generator shared by every randomized choice in the plugin: shuffles, pings, offsets,
     * rotations and chat timing.
     */
    final Random random = new Random();
    /**
     * Handles kept so shutdown and reload can cancel them; chatTask always holds the newest
     * one-shot link of the chat chain, not a repeating task.
     */
    ScheduledFuture<?> chatTask, pingTask, curveTask, nakedSweepTask, spawnRetryTask;
    /**
     * Wall-clock milliseconds before which retryPendingSpawns does nothing; the join handler,
     * deferrals and the retry task itself push it forward.
     */
    volatile long nextSpawnRetryMs = 0;
    /**
     * Current deferral delay in seconds; it doubles on each deferral up to 120 and drops back to
     * 10 after a successful spawn.
     */
    volatile int spawnRetryBackoffSec = 10;
    Path configDir;
    /**
     * Non-null once installed, which tells stopQueryHandlers that pipeline entries need removing.
     */
    QueryUdpHandler udpHandler;
    io.netty.channel.EventLoopGroup tcpBossGroup, tcpWorkerGroup;
    io.netty.channel.Channel tcpChannel;
    byte[] challengeSecret; // HMAC-SHA256 secret for challenge generation
    /**
     * Reported in HyQuery v1 replies and used as the TCP bind port; it is replaced with the first
     * listener's actual port once the query handlers start.
     */
    volatile int quicPort = 5520; // port of the first server listener

    public FenmenexFakePlayers(JavaPluginInit init) {
        super(init);
    }

    @Override
    public void setup() {
        // Force player model scale 1.0 (no mob scaling)
        try {
            // Reflection writes 1.0 into the private scale field of the shared default player
            // model reference; any failure, such as a renamed field, is swallowed and leaves the
            // scale as it was.
            java.lang.reflect.Field scaleField = Model.ModelReference.class.getDeclaredField("scale");
            scaleField.setAccessible(true);
            scaleField.setFloat(Model.ModelReference.DEFAULT_PLAYER_MODEL, 1.0f);
        } catch (Exception ignored) {}

        // Holds config.json. If creating it fails, loading finds no file and falls back to
        // defaults, and saving is silently skipped by its own catch.
        configDir = this.getDataDirectory();
        try { Files.createDirectories(configDir); } catch (IOException ignored) {}

        // Migrate from old config path
        migrateLegacyData();

        // Order matters: the config supplies maxFakePlayers and namePool, which
        // generateFakeIdentities reads right after to build the pool.
        loadConfig();
        generateFakeIdentities();
        if (dynamicPlayerCount) {
            // Fills the online set at once; the tick task then moves it toward each new target
            // every 60 seconds.
            applyDayCurve();
            curveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::tickDayCurve, 60, 60, TimeUnit.SECONDS);
        } else {
            // Without the curve every pooled identity is online. Their online flags stay false,
            // which only tickDayCurve reads, and that task is not scheduled in this mode.
            fakePlayers.putAll(allFakePlayers);
        }

        // onPlayerJoin records the player, sends the tab list and may start an NPC spawn;
        // onPlayerDisconnect drops the player and may clear NPC tracking.
        this.getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        this.getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        this.getCommandRegistry().registerCommand(new FPCommand(this));

        // Starts the self-rescheduling chat chain; it does nothing if chat is disabled or there
        // are no messages.
        scheduleChatTask();
        // Keep the fake players' pings in the tab list updated
        pingTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            this::broadcastFakePing, 15, 15, TimeUnit.SECONDS);
        // Remove fake NPCs that are untracked or have no skin
        nakedSweepTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            this::sweepNakedNpcs, 30, 30, TimeUnit.SECONDS);
        // Retry NPC spawns that were deferred (spawn location out of range)
        spawnRetryTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            this::retryPendingSpawns, 15, 5, TimeUnit.SECONDS);

        // Start query listeners (UDP HyQuery + TCP Minecraft ping)
        if (queryEnabled) {
            // A fresh 32-byte key on every start, so challenge tokens handed out before a restart
            // no longer match.
            challengeSecret = new byte[32];
            new SecureRandom().nextBytes(challengeSecret);
            startQueryHandlers();
        }
    }

    @Override
    public void shutdown() {
        // Passing false lets a run already in progress finish rather than interrupting it.
        if (chatTask != null) chatTask.cancel(false);
        if (pingTask != null) pingTask.cancel(false);
        if (curveTask != null) curveTask.cancel(false);
        if (nakedSweepTask != null) nakedSweepTask.cancel(false);
        if (spawnRetryTask != null) spawnRetryTask.cancel(false);
        // Remove tab list entries and fake player entities
        broadcastRemoveFromTabList();
        stopQueryHandlers();
        for (FakePlayerData data : allFakePlayers.values()) {
            // Each tracked NPC is looked up in every world, and its removal is queued on the first
            // world that still holds a valid ref. Tracking is cleared right away, before that
            // queued removal runs.
            if (data.spawned && data.entityUuid != null) {
                try {
                    for (World world : Universe.get().getWorlds().values()) {
                        Ref<EntityStore> ref = world.getEntityRef(data.entityUuid);
                        if (ref != null && ref.isValid()) {
                            // Removal runs on the world thread.
                            world.execute(() -> {
                                try { world.getEntityStore().getStore().removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
                            });
                            data.spawned = false;
                            data.entityUuid = null;
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    // --- Query helper methods ---

    int getTotalPlayerCount() {
        // NPC entities add nothing here; only the online fake set is added to the real player
        // count.
        return Universe.get().getPlayerCount() + fakePlayers.size();
    }

    /**
     * Falls back to 100 if the server config cannot be read.
     */
    int getMaxPlayers() {
        try {
            return HytaleServer.get().getConfig().getMaxPlayers();
        } catch (Exception ignored) {
            return 100;
        }
    }

    String getServerName() {
        try {
            return HytaleServer.get().getServerName();
        } catch (Exception ignored) {
            return "Hytale Server";
        }
    }

    String getMotd() {
        return serverMotd;
    }

    String getServerVersion() {
        // Fixed string reported as the version by every responder.
        return "1.0.0";
    }

    // Returns [name, uuid] pairs
    List<String[]> getPlayerList() {
        // Real players come first, then online fakes; if the real list cannot be read, only fakes
        // are returned. UUIDs are kept as strings, and the UDP responders parse them back into
        // longs.
        List<String[]> list = new ArrayList<>();
        try {
            for (PlayerRef pr : Universe.get().getPlayers()) {
                list.add(new String[]{ pr.getUsername(), pr.getUuid().toString() });
            }
        } catch (Exception ignored) {}
        for (FakePlayerData fake : fakePlayers.values()) {
            list.add(new String[]{ fake.name, fake.uuid.toString() });
        }
        return list;
    }

    void startQueryHandlers() {
        // Runs once on the executor 5 seconds after setup. Every step is wrapped, so a failure
        // leaves query answering partly or wholly off without affecting the rest of the plugin.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                // UDP: add HyQuery handler to existing Netty pipeline
                udpHandler = new QueryUdpHandler(this);
                List<com.hypixel.hytale.protocol.io.ServerListener> listeners = ServerManager.get().getListeners();
                for (com.hypixel.hytale.protocol.io.ServerListener listener : listeners) {
                    try {
                        if (listener instanceof NettyUtil.NettyChannelServerListener nsl) {
                            Channel ch = nsl.channel();
                            // addFirst puts the handler ahead of the server's own handlers, so it
                            // sees raw datagrams first and forwards everything it does not
                            // recognise.
                            ch.pipeline().addFirst("fenmenex-fakeplayers-query", udpHandler);
                        }
                    } catch (Exception ignored) {}
                }

                // Port of the first server listener (default 5520)
                try {
                    // Port of the first listener; if that listener has no InetSocketAddress or the
                    // list is empty, the default 5520 stays.
                    InetSocketAddress addr = (InetSocketAddress) listeners.get(0).localAddress();
                    quicPort = addr.getPort();
                } catch (Exception ignored) {}

                // TCP: standalone Minecraft ping listener on the same port
                tcpBossGroup = new io.netty.channel.nio.NioEventLoopGroup(1);
                tcpWorkerGroup = new io.netty.channel.nio.NioEventLoopGroup(1);
                tcpChannel = new io.netty.bootstrap.ServerBootstrap()
                    .group(tcpBossGroup, tcpWorkerGroup)
                    .channel(io.netty.channel.socket.nio.NioServerSocketChannel.class)
                    .childHandler(new io.netty.channel.ChannelInitializer<io.netty.channel.socket.SocketChannel>() {
                        @Override
                        protected void initChannel(io.netty.channel.socket.SocketChannel ch) {
                            // Each connection gets a new McPingHandler because that handler keeps
                            // per-connection state; the read timeout closes connections idle for
                            // 10 seconds.
                            ch.pipeline()
                                .addLast(new io.netty.handler.timeout.ReadTimeoutHandler(10))
                                .addLast(new McPingHandler(FenmenexFakePlayers.this));
                        }
                    })
                    .bind(quicPort).sync().channel();
            } catch (Exception ignored) {}
        }, 5, TimeUnit.SECONDS);
    }

    void stopQueryHandlers() {
        try {
            // Pipeline entries are removed by the name used when they were installed; a listener
            // without that entry throws, and the error is skipped.
            if (udpHandler != null) {
                for (com.hypixel.hytale.protocol.io.ServerListener listener : ServerManager.get().getListeners()) {
                    try {
                        if (listener instanceof NettyUtil.NettyChannelServerListener nsl) {
                            nsl.channel().pipeline().remove("fenmenex-fakeplayers-query");
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        // The bound channel is closed first, then both event loop groups are shut down, which
        // releases the TCP port.
        try { if (tcpChannel != null) tcpChannel.close().sync(); } catch (Exception ignored) {}
        try { if (tcpBossGroup != null) tcpBossGroup.shutdownGracefully(); } catch (Exception ignored) {}
        try { if (tcpWorkerGroup != null) tcpWorkerGroup.shutdownGracefully(); } catch (Exception ignored) {}
    }

    // --- Config ---

    void migrateLegacyData() {
        try {
            // Resolved relative to the working directory; only config.json is carried over from
            // it.
            Path oldDir = Paths.get("plugins/FenmenexFakePlayers");
            if (!Files.isDirectory(oldDir)) return;
            Path oldConfig = oldDir.resolve("config.json");
            Path newConfig = configDir.resolve("config.json");
            // Copies only when the new location has no config yet, so an existing new config is
            // never replaced. The old directory is then renamed, so later starts find nothing to
            // migrate.
            if (Files.exists(oldConfig) && !Files.exists(newConfig)) {
                Files.copy(oldConfig, newConfig);
                try { Files.move(oldDir, oldDir.resolveSibling("FenmenexFakePlayers_migrated")); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** Set when config.json could not be parsed; loadConfig() then does not
     *  write the file back, so the user's file is left untouched. */
    private boolean configParseFailed = false;

    @SuppressWarnings("unchecked")
    void loadConfig() {
        Path cfgPath = configDir.resolve("config.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Reset on every call, so a successful reload after a failed one writes the file again.
        configParseFailed = false;
        if (Files.exists(cfgPath)) {
            try {
                String json = Files.readString(cfgPath);
                // Strip a UTF-8 BOM
                if (!json.isEmpty() && json.charAt(0) == '\uFEFF') {
                    json = json.substring(1);
                }
                // Gson maps JSON numbers to Double inside a Map<String,Object>, hence the Number
                // casts below. A wrong type for any key throws and the file counts as unparseable,
                // but keys read before the bad one have already been applied.
                Map<String, Object> cfg = gson.fromJson(json, new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType());
                // Keys absent from the file leave the field at its current in-memory value, so
                // after a reload a deleted key keeps the previous setting rather than the default.
                if (cfg.containsKey("maxFakePlayers")) maxFakePlayers = ((Number) cfg.get("maxFakePlayers")).intValue();
                if (cfg.containsKey("maxSpawnedNPCs")) maxSpawnedNPCs = ((Number) cfg.get("maxSpawnedNPCs")).intValue();
                if (cfg.containsKey("chatIntervalMin")) chatIntervalMin = ((Number) cfg.get("chatIntervalMin")).intValue();
                if (cfg.containsKey("chatIntervalMax")) chatIntervalMax = ((Number) cfg.get("chatIntervalMax")).intValue();
                if (cfg.containsKey("chatEnabled")) chatEnabled = (Boolean) cfg.get("chatEnabled");
                if (cfg.containsKey("queryEnabled")) queryEnabled = (Boolean) cfg.get("queryEnabled");
                if (cfg.containsKey("spawnNPCs")) spawnNPCs = (Boolean) cfg.get("spawnNPCs");
                if (cfg.containsKey("dynamicPlayerCount")) dynamicPlayerCount = (Boolean) cfg.get("dynamicPlayerCount");
                if (cfg.containsKey("fluctuation")) fluctuation = ((Number) cfg.get("fluctuation")).doubleValue();
                if (cfg.containsKey("joinLeaveMessages")) joinLeaveMessages = (Boolean) cfg.get("joinLeaveMessages");
                if (cfg.containsKey("npcSpawnRadius")) npcSpawnRadius = ((Number) cfg.get("npcSpawnRadius")).intValue();
                // Only a list of exactly 24 numbers replaces the curve; any other length is
                // ignored, and the old curve is written back by saveConfig.
                if (cfg.containsKey("hourlyCurve")) {
                    List<Number> curve = (List<Number>) cfg.get("hourlyCurve");
                    if (curve.size() == 24) for (int i = 0; i < 24; i++) hourlyCurve[i] = curve.get(i).doubleValue();
                }
                if (cfg.containsKey("npcSpawnLocation")) {
                    // An explicit null or a list whose length is not 3 leaves the previous spawn
                    // location in place.
                    List<Number> loc = (List<Number>) cfg.get("npcSpawnLocation");
                    if (loc != null && loc.size() == 3) npcSpawnLocation = new double[]{loc.get(0).doubleValue(), loc.get(1).doubleValue(), loc.get(2).doubleValue()};
                }
                if (cfg.containsKey("npcSpawnWorld")) npcSpawnWorld = (String) cfg.get("npcSpawnWorld");
                if (cfg.containsKey("serverMotd")) serverMotd = (String) cfg.get("serverMotd");
                if (cfg.containsKey("npcCollision")) npcCollision = (String) cfg.get("npcCollision");
                // Copied into a fresh ArrayList so later clears, adds and shuffles work on a
                // mutable list of its own.
                if (cfg.containsKey("names")) namePool = new ArrayList<>((List<String>) cfg.get("names"));
                if (cfg.containsKey("messages")) messagePool = new ArrayList<>((List<String>) cfg.get("messages"));
            } catch (Exception e) {
                // Config file has a syntax error → DO NOT overwrite it. The previous
                // or default values stay in memory; fix the file and restart or
                // use /fp reload to apply your settings.
                configParseFailed = true;
                try {
                    getLogger().atSevere().log("[FakePlayers] config.json has a syntax error and was IGNORED (running on previous/default values). The file was left untouched - fix it and restart or run /fp reload. Error: " + e.getMessage());
                } catch (Exception ignored) {}
            }
        }
        // Fall back to a built-in name pool if the config did not define one.
        // Names are also capped to maxFakePlayers in generateFakeIdentities().
        if (namePool.isEmpty()) {
            // Filled only when the pool is empty after parsing, which includes a parse failure
            // when no earlier pool was loaded.
            namePool.addAll(Arrays.asList(
                "ShadowHunter_X", "CraftMaster99", "DragonSlayer42", "NightWolf_Pro",
                "StormBlade7", "PixelNinja", "CosmicBuilder", "FrostByte11",
                "ThunderCat3", "IcePhoenix22", "SilverArrow_X", "DarkKnight99",
                "BlazeFury7", "CrystalMage5", "SteelFist13", "LunarEclipse",
                "NovaStar44", "WildFire88", "ArcticFox21", "GoldenEagle16",
                "RuneWarden", "MysticBow_3", "VoidWalker77", "EmberStrike",
                "TitanForge_9", "ZephyrBlade", "ObsidianKing", "StarDust_X",
                "IronClad42", "PhantomRush", "CrimsonFang_8", "AshStorm_22",
                "NebulaKnight", "RoguePixel_5", "SolarFlare99", "FrozenFox_11",
                "ThunderStrike_X", "MidnightOwl", "CopperGolem_3", "WinterWolf42",
                "BlazeRunner_7", "StoneGuard_88", "NeonSparks", "IronViper_13",
                "CoralReef_X", "DuskBlade_44", "SkyForge_21", "RavenClaw_99",
                "MoltenCore_5", "SilentArrow_8", "CrystalWing", "DarkEmber_33",
                "OceanBreeze_7", "ThunderHawk_X", "FrostGiant11", "VolcanicAsh_9",
                "StarBreaker", "MoonRider_55", "IceStorm_22", "BladeRunner_X",
                "ShadowFox_77", "GoldenDrake", "StormChaser_3", "NightShade_88",
                "FireBolt_42", "ArcticWolf_16", "CrimsonStar", "ThunderBolt99",
                "IronPhoenix_5", "CosmicDust_X", "RubyDagger_6", "CloudWalker",
                "BronzeShield_X", "SapphireSky_3", "GhostRider44", "PrismBlade_11",
                "DesertHawk_8", "TidalWave_99", "JungleKing_7", "AmberFrost_X",
                "SteelWing_22", "CedarSword_5", "OnyxHunter", "PearlDiver_33",
                "ViperStrike_9", "DiamondEdge_X", "WillowShade", "GraniteHeart_4",
                "CometTrail_88", "ThornsEnd_11", "MapleFire_6", "HorizonX_42",
                "EchoWolf_17", "BoulderSmash", "SwiftFalcon_X", "DawnBreaker_3",
                "TwilightFox", "CrystalThorn_7", "NorthStar_99", "AshenKnight_X"
            ));
        }
        // Fall back to a built-in message pool if the config did not define one.
        if (messagePool.isEmpty()) {
            messagePool.addAll(Arrays.asList(
                "hey", "hello!", "sup", "hi everyone", "yo",
                "anyone wanna build together?", "where is everyone?",
                "this server is awesome", "love this game",
                "brb", "back", "im back",
                "gg", "nice", "cool", "lol", "haha",
                "anyone found good resources yet?", "where do i find iron?",
                "how do i craft this?", "what level are you guys?",
                "just built a house!", "check out my base",
                "watch out theres mobs over here", "careful east side",
                "anyone want to trade?", "trading wood for stone",
                "where is the shop?", "how do i get money?",
                "this area is so cool", "love the views here",
                "anyone need help?", "can someone help me real quick?",
                "first time here", "been playing all day lol",
                "rip", "ouch", "that hurt",
                "does anyone have food?", "im starving",
                "nice build!", "wow that looks amazing",
                "going exploring", "found a cave!",
                "whats over there?", "has anyone been to the temple?",
                "night time already?", "need torches",
                "almost died lol", "close one",
                "anyone online?", "kinda quiet today",
                "just got some diamonds!", "who wants to party up?",
                "this biome is insane", "how do you tame animals?",
                "can someone show me around?", "is there a map?",
                "lag?", "nah runs smooth for me",
                "what time zone is everyone?", "EU here",
                "anyone got wood to spare?", "i need stone badly",
                "just died to a skeleton lol", "those goblins are brutal",
                "where do i get better armor?", "need a sword",
                "is there pvp here?", "lets build something cool",
                "how long have you been playing?", "just started yesterday",
                "this game is so much better than i expected", "anyone near the desert?",
                "the mountains are beautiful", "i keep getting lost",
                "we should make signs", "whos the owner?",
                "great server honestly", "any events planned?",
                "we should do a build contest", "finally got a house done",
                "took me forever to find this place", "whats the best weapon?",
                "bows are underrated", "the night mobs are scary",
                "i need better tools", "anyone want to explore together?",
                "found a dungeon!", "be right back getting food irl",
                "ok im back whats happening", "this view tho",
                "screenshot worthy", "how do you make potions?",
                "is there a wiki?", "thanks for the help!",
                "np anytime", "good night everyone",
                "see you tomorrow", "just logged on whats up",
                "morning everyone", "the weather system is cool",
                "wait it rains here?", "how big is this world?",
                "feels endless"
            ));
        }
        // Write the config back unless parsing failed; on a syntax error the
        // file is left as-is so the user's settings are kept.
        if (!configParseFailed) saveConfig();
    }

    /**
     * Writes every setting with its current value, so the write-back in loadConfig adds any
     * missing keys. LinkedHashMap fixes the key order in the file, the spawn-location keys are
     * omitted while unset, and write errors are ignored.
     */
    void saveConfig() {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Map<String, Object> cfg = new LinkedHashMap<>();
            cfg.put("maxFakePlayers", maxFakePlayers);
            cfg.put("chatEnabled", chatEnabled);
            cfg.put("chatIntervalMin", chatIntervalMin);
            cfg.put("chatIntervalMax", chatIntervalMax);
            cfg.put("queryEnabled", queryEnabled);
            cfg.put("maxSpawnedNPCs", maxSpawnedNPCs);
            cfg.put("spawnNPCs", spawnNPCs);
            cfg.put("dynamicPlayerCount", dynamicPlayerCount);
            cfg.put("fluctuation", fluctuation);
            cfg.put("npcSpawnRadius", npcSpawnRadius);
            cfg.put("npcCollision", npcCollision);
            if (npcSpawnLocation != null) cfg.put("npcSpawnLocation", Arrays.asList(npcSpawnLocation[0], npcSpawnLocation[1], npcSpawnLocation[2]));
            if (npcSpawnWorld != null) cfg.put("npcSpawnWorld", npcSpawnWorld);
            List<Double> curve = new ArrayList<>();
            for (double v : hourlyCurve) curve.add(v);
            cfg.put("hourlyCurve", curve);
            cfg.put("serverMotd", serverMotd);
            cfg.put("joinLeaveMessages", joinLeaveMessages);
            cfg.put("names", namePool);
            cfg.put("messages", messagePool);
            Files.writeString(configDir.resolve("config.json"), gson.toJson(cfg));
        } catch (Exception ignored) {}
    }

    /**
     * Clears both maps and so also drops all spawned and entity tracking; callers with live NPCs
     * remove them first, as reload does.
     */
    void generateFakeIdentities() {
        allFakePlayers.clear();
        fakePlayers.clear();
        // Generate at most maxFakePlayers identities - this is also the player
        // count subject to the day curve.
        List<String> shuffled = new ArrayList<>(namePool);
        // Shuffling and then taking the first N gives a random subset of names: 100 names with
        // maxFakePlayers 10 yield 10 identities, while 3 names yield only 3.
        Collections.shuffle(shuffled, random);
        int uniqueCount = Math.min(maxFakePlayers, shuffled.size());
        for (int i = 0; i < uniqueCount; i++) {
            FakePlayerData data = new FakePlayerData();
            // A new random UUID is made for every identity on every regeneration; clients keep the
            // old entries until a removal packet naming the old UUIDs reaches them.
            data.uuid = UUID.randomUUID();
            data.name = shuffled.get(i);
            data.spawned = false;
            data.online = false;
            allFakePlayers.put(data.uuid, data);
        }
    }

    /**
     * Gives each pooled identity that has no model a random skin and model. An identity whose five
     * attempts all fail keeps a null skin, and spawnAllFakePlayers skips it.
     */
    void generateFakeSkins() {
        for (FakePlayerData data : allFakePlayers.values()) {
            if (data.model != null) continue;
            // Try a few times to generate a valid skin
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    PlayerSkin skin = CosmeticsModule.get().generateRandomSkin(com.hypixel.hytale.common.util.RandomUtil.getSecureRandom());
                    Model model = CosmeticsModule.get().createModel(skin, 1.0f);
                    if (model != null) {
                        data.skin = skin;
                        data.model = model;
                        break;
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    // --- Dynamic player count based on time of day ---

    int getTargetCount() {
        // Calendar.getInstance uses the JVM's default time zone, so the curve follows the server
        // clock.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        double fraction = minute / 60.0;

        double currentCurve = hourlyCurve[hour % 24];
        double nextCurve = hourlyCurve[(hour + 1) % 24];
        // Cosine easing between this hour's value and the next. At 20:30, with 1.00 and 0.95,
        // fraction 0.5 gives (1 - cos(pi/2))/2 = 0.5 and a factor of 0.975.
        double factor = currentCurve + (nextCurve - currentCurve) * (1 - Math.cos(fraction * Math.PI)) / 2;
        // Adds uniform noise within plus or minus fluctuation, then clamps to 0.02..1.0; with 0.05
        // the value 0.975 becomes something in 0.925..1.0.
        factor = Math.max(0.02, Math.min(1.0, factor + (random.nextDouble() * 2 - 1) * fluctuation));

        // Rounded to a count of at least 1. With maxFakePlayers 10 the example gives 9 or 10; at
        // 03:00, 0.05 plus or minus 0.05 clamps to 0.02..0.10, which can round to 0 and is raised
        // to 1.
        return Math.max(1, (int) Math.round(factor * maxFakePlayers));
    }

    /**
     * Replaces the online set outright with a random subset of target size. It sends no packets,
     * so callers that need clients updated send tab lists afterwards.
     */
    void applyDayCurve() {
        int target = getTargetCount();
        List<FakePlayerData> all = new ArrayList<>(allFakePlayers.values());
        Collections.shuffle(all, random);

        fakePlayers.clear();
        for (int i = 0; i < Math.min(target, all.size()); i++) {
            FakePlayerData data = all.get(i);
            data.online = true;
            fakePlayers.put(data.uuid, data);
        }
    }

    /**
     * Runs every minute and moves the online count by one or two toward the target, telling real
     * players about each change.
     */
    void tickDayCurve() {
        try {
            int target = getTargetCount();
            int current = fakePlayers.size();
            if (current == target) return;

            // Add/remove ~1-2 fakes per minute for smooth transitions
            int change = 1 + random.nextInt(2);

            if (current < target) {
                // Example: current 4, target 9 and change 2 give toAdd 2, so two random offline
                // identities come online this minute.
                int toAdd = Math.min(change, target - current);
                // Pick from offline players
                List<FakePlayerData> offline = new ArrayList<>();
                for (FakePlayerData fake : allFakePlayers.values()) {
                    if (!fake.online) offline.add(fake);
                }
                Collections.shuffle(offline, random);
                for (int i = 0; i < Math.min(toAdd, offline.size()); i++) {
                    FakePlayerData data = offline.get(i);
                    data.online = true;
                    fakePlayers.put(data.uuid, data);
                    // Add to tab list
                    broadcastFakePlayerJoin(data);
                }
            } else {
                int toRemove = Math.min(change, current - target);
                // Remove from online (not spawned ones)
                List<FakePlayerData> online = new ArrayList<>(fakePlayers.values());
                // Identities with a spawned NPC are never taken offline, so while many are spawned
                // the count can stay above target.
                online.removeIf(f -> f.spawned);
                Collections.shuffle(online, random);
                for (int i = 0; i < Math.min(toRemove, online.size()); i++) {
                    FakePlayerData data = online.get(i);
                    data.online = false;
                    fakePlayers.remove(data.uuid);
                    // Remove from tab list
                    broadcastFakePlayerLeave(data);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sends a one-entry add packet with a random ping of 30..109 ms to each real player. Send
     * errors are caught per player, so one broken connection does not stop the rest.
     */
    void broadcastFakePlayerJoin(FakePlayerData data) {
        try {
            ServerPlayerListPlayer entry = new ServerPlayerListPlayer();
            entry.uuid = data.uuid;
            entry.username = data.name;
            entry.ping = 30 + random.nextInt(80);
            AddToServerPlayerList packet = new AddToServerPlayerList();
            packet.players = new ServerPlayerListPlayer[]{ entry };
            for (PlayerRef pr : realPlayers) {
                try {
                    pr.getPacketHandler().writeNoCache(packet);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    void broadcastFakePlayerLeave(FakePlayerData data) {
        try {
            RemoveFromServerPlayerList packet = new RemoveFromServerPlayerList();
            // Find and set the array field via reflection
            for (java.lang.reflect.Field f : RemoveFromServerPlayerList.class.getDeclaredFields()) {
                if (f.getType().isArray()) {
                    f.setAccessible(true);
                    f.set(packet, new UUID[]{ data.uuid });
                    break;
                }
            }
            for (PlayerRef pr : realPlayers) {
                try {
                    pr.getPacketHandler().writeNoCache(packet);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // --- Player events ---

    void onPlayerJoin(AddPlayerToWorldEvent event) {
        try {
            // Only holders that carry a PlayerRef component count as real players.
            PlayerRef playerRef = event.getHolder().getComponent(PlayerRef.getComponentType());
            if (playerRef == null) return;

            realPlayers.add(playerRef);

            // Regenerate identities if none exist.
            if (allFakePlayers.isEmpty()) {
                // The pool is empty after /fp clear, for example, so the next join rebuilds it
                // together with the online set.
                generateFakeIdentities();
                if (dynamicPlayerCount) applyDayCurve();
                else fakePlayers.putAll(allFakePlayers);
            }

            // Skins are created here, once the server is running, and only for identities still
            // lacking a model.
            if (spawnNPCs) generateFakeSkins();

            // Send the fake tab list entries 1 second after join
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // Sends the full online set to this player only, one second after the join.
                sendTabListToPlayer(playerRef);
            }, 1, TimeUnit.SECONDS);

            // Spawn NPCs near the player only if none are spawned yet.
            boolean anyAlive = allFakePlayers.values().stream().anyMatch(f -> f.spawned);
            // Hold off the retry task for 8 seconds.
            nextSpawnRetryMs = System.currentTimeMillis() + 8000;
            if (spawnNPCs && !anyAlive) {
                UUID playerUuid = playerRef.getUuid();
                // After 5 seconds, finds the world that holds this player's entity and queues the
                // spawn on that world's thread; only the first such world is used.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    try {
                        for (World world : Universe.get().getWorlds().values()) {
                            Ref<EntityStore> playerEntRef = world.getEntityRef(playerUuid);
                            if (playerEntRef == null || !playerEntRef.isValid()) continue;
                            world.execute(() -> {
                                try {
                                    Store<EntityStore> store = world.getEntityStore().getStore();
                                    if (!playerEntRef.isValid()) return;
                                    // Remove untracked fake NPCs before spawning.
                                    removeUntrackedFakeNpcs(store);
                                    TransformComponent playerTransform = store.getComponent(playerEntRef, TransformComponent.getComponentType());
                                    if (playerTransform != null) {
                                        // The player's current position is the anchor unless a
                                        // fixed spawn location is set, in which case
                                        // spawnAllFakePlayers uses that instead.
                                        spawnAllFakePlayers(world, store, playerTransform.getPosition());
                                    }
                                } catch (Exception ignored) {}
                            });
                            break;
                        }
                    } catch (Exception ignored) {}
                }, 5, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) {}
    }

    void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // When the last real player leaves, tracking is forgotten but the entities are not removed
        // here. The sweeps later remove them as untracked, and the next join spawns a fresh batch
        // because no identity counts as spawned.
        realPlayers.remove(event.getPlayerRef());
        if (realPlayers.isEmpty()) {
            // No real player left: forget the spawned NPC tracking
            for (FakePlayerData data : allFakePlayers.values()) {
                data.spawned = false;
                data.entityUuid = null;
            }
        }
    }

    // --- Tab list ---

    void sendTabListToPlayer(PlayerRef playerRef) {
        try {
            // Entries need a world UUID. When the player's is unknown, the first world with a
            // configured UUID is used, and with none the send is skipped.
            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) {
                try {
                    for (World w : Universe.get().getWorlds().values()) {
                        if (w.getWorldConfig().getUuid() != null) {
                            worldUuid = w.getWorldConfig().getUuid();
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }
            if (worldUuid == null) return;

            List<ServerPlayerListPlayer> entries = new ArrayList<>();
            for (FakePlayerData data : fakePlayers.values()) {
                ServerPlayerListPlayer entry = new ServerPlayerListPlayer();
                entry.uuid = data.uuid;
                entry.username = data.name;
                entry.worldUuid = worldUuid;
                // Each entry gets its own random ping of 30..109 ms.
                entry.ping = 30 + random.nextInt(80);
                entries.add(entry);
            }
            if (entries.isEmpty()) return;

            AddToServerPlayerList packet = new AddToServerPlayerList();
            packet.players = entries.toArray(new ServerPlayerListPlayer[0]);

            // Sent only to this player; other players received these entries on their own join or
            // through the per-minute join and leave packets.
            playerRef.getPacketHandler().writeNoCache(packet);
        } catch (Exception ignored) {}
    }

    void broadcastFakePing() {
        // Skipped when nobody would receive it or there is nothing to update.
        if (realPlayers.isEmpty() || fakePlayers.isEmpty()) return;
        try {
            // Build uuid→ping map
            Map<UUID, Integer> pings = new java.util.HashMap<>();
            for (FakePlayerData fake : fakePlayers.values()) {
                // Fresh values of 25..114 ms on each run, so fake pings in the tab list change
                // every 15 seconds.
                pings.put(fake.uuid, 25 + random.nextInt(90));
            }
            UpdateServerPlayerListPing packet = new UpdateServerPlayerListPing();
            // Reflection puts the map into the first Map-typed declared field of the packet.
            for (java.lang.reflect.Field f : UpdateServerPlayerListPing.class.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(packet, pings);
                    break;
                }
            }
            for (PlayerRef pr : realPlayers) {
                try {
                    pr.getPacketHandler().writeNoCache(packet);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    void broadcastRemoveFromTabList() {
        // Only currently online fakes are listed; identities taken offline earlier were already
        // removed by broadcastFakePlayerLeave.
        if (fakePlayers.isEmpty()) return;
        try {
            UUID[] uuids = fakePlayers.values().stream().map(f -> f.uuid).toArray(UUID[]::new);
            RemoveFromServerPlayerList packet = new RemoveFromServerPlayerList();
            for (java.lang.reflect.Field f : RemoveFromServerPlayerList.class.getDeclaredFields()) {
                if (f.getType().isArray()) {
                    f.setAccessible(true);
                    f.set(packet, uuids);
                    break;
                }
            }
            for (PlayerRef pr : realPlayers) {
                try {
                    pr.getPacketHandler().writeNoCache(packet);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // --- Fake chat ---

    void scheduleChatTask() {
        // Ends the chain when chat is off or there are no messages; reload restarts it only if the
        // previous link has finished.
        if (!chatEnabled || messagePool.isEmpty()) return;
        // Delay in seconds: with the defaults, 45 + nextInt(135) gives 45..179. If max is not
        // above min, nextInt(1) yields 0 and the delay is exactly min.
        int delay = chatIntervalMin + random.nextInt(Math.max(1, chatIntervalMax - chatIntervalMin));
        // A one-shot task that reschedules itself after sending, so every gap is drawn anew;
        // chatTask always refers to the newest link.
        chatTask = HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            sendFakeChat();
            scheduleChatTask();
        }, delay, TimeUnit.SECONDS);
    }

    void sendFakeChat() {
        // Nothing is sent without a listener, an online sender or a message.
        if (realPlayers.isEmpty() || fakePlayers.isEmpty() || messagePool.isEmpty()) return;
        try {
            List<FakePlayerData> onlineFakes = new ArrayList<>(fakePlayers.values());
            FakePlayerData sender = onlineFakes.get(random.nextInt(onlineFakes.size()));
            String msg = messagePool.get(random.nextInt(messagePool.size()));

            // Uses the server's player-chat translation key, so the line is formatted like real
            // chat under the fake's name.
            Message message = Message.translation("server.chat.playerMessage")
                .param("username", sender.name)
                .param("message", msg);
            ServerMessage packet = new ServerMessage(ChatType.Chat, message.getFormattedMessage());
            for (PlayerRef pr : realPlayers) {
                try {
                    pr.getPacketHandler().writeNoCache(packet);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // --- NPC ---

    /**
     * Spawns fake player NPCs in the given world, around position or at the
     * fixed spawn point if one is set. Returns false when the fixed spawn
     * point lies in another world or no real player is near it;
     * retryPendingSpawns() tries again later. Returns true otherwise, also
     * when the NPC role is missing.
     */
    boolean spawnAllFakePlayers(World world, Store<EntityStore> store, Vector3d position) {
        NPCPlugin npcPlugin = NPCPlugin.get();
        // The NPC role must exist as a loaded asset. A negative index means it does not, and true
        // is returned so callers neither report out-of-range nor retry.
        int roleIdx = npcPlugin.getIndex("FenmenexFakePlayer");
        if (roleIdx < 0) return true;

        // Fixed spawn location: only in the same world, and only when a real
        // player is near it.
        Vector3d spawnLoc = npcSpawnLocation != null
            ? new Vector3d(npcSpawnLocation[0], npcSpawnLocation[1], npcSpawnLocation[2])
            : position;
        if (npcSpawnLocation != null) {
            if (npcSpawnWorld != null && !npcSpawnWorld.equals(world.getName())) {
                return false; // wrong world
            }
            if (!anyRealPlayerNear(world, store, spawnLoc)) {
                noteSpawnDeferred(world, spawnLoc);
                return false;
            }
        }

        // Before adding fakes: clean up FenmenexFakePlayer entities that are not tracked.
        removeUntrackedFakeNpcs(store);

        // With a fixed spawn point, forget tracked NPCs whose entity no longer
        // exists in this world so they spawn again.
        if (npcSpawnLocation != null) {
            for (FakePlayerData data : allFakePlayers.values()) {
                if (!data.spawned || data.entityUuid == null) continue;
                Ref<EntityStore> ref = world.getEntityRef(data.entityUuid);
                if (ref == null || !ref.isValid()) {
                    data.spawned = false;
                    data.entityUuid = null;
                }
            }
        }

        // Spawn up to maxSpawnedNPCs (subset of the player pool).
        int spawned = 0;
        // Counts already spawned entries as it meets them and stops adding once the count reaches
        // maxSpawnedNPCs. Iteration follows map order, so with max 5 and two spawned entries met
        // first, three more are spawned.
        for (FakePlayerData data : allFakePlayers.values()) {
            if (data.spawned) {
                spawned++;
                continue;
            }
            if (spawned >= maxSpawnedNPCs) break;
            // Identities without a skin are skipped and do not count toward the limit.
            if (data.skin == null) continue;
            // Spawning is queued on the world thread, so data.spawned becomes true only later; the
            // local counter covers this call.
            spawnFakePlayer(data, world, store, npcPlugin, roleIdx, spawnLoc);
            spawned++;
        }
        return true;
    }

    /**
     * Removes FenmenexFakePlayer entities whose UUID is NOT in the currently
     * tracked set of spawned fakes.
     */
    void removeUntrackedFakeNpcs(Store<EntityStore> store) {
        try {
            // Same role lookup as spawning; without the role there is nothing to match.
            NPCPlugin npcPlugin = NPCPlugin.get();
            int roleIdx = npcPlugin.getIndex("FenmenexFakePlayer");
            if (roleIdx < 0) return;
            // Snapshot of the entity UUIDs that belong to the pool; any role entity outside it is
            // removed.
            Set<UUID> tracked = new java.util.HashSet<>();
            for (FakePlayerData f : allFakePlayers.values()) {
                if (f.spawned && f.entityUuid != null) tracked.add(f.entityUuid);
            }
            var npcCt = NPCEntity.getComponentType();
            var uuidCt = UUIDComponent.getComponentType();
            List<Ref<EntityStore>> remove = new ArrayList<>();
            // Refs are collected during the chunk walk and removed afterwards, so the store is not
            // changed while it is being iterated.
            store.forEachChunk(npcCt, (chunk, buf) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    var npc = chunk.getComponent(i, npcCt);
                    if (npc == null || npc.getRoleIndex() != roleIdx) continue;
                    var uuidComp = chunk.getComponent(i, uuidCt);
                    // An entity with no UUID component or a null UUID is removed as well.
                    if (uuidComp == null || uuidComp.getUuid() == null
                            || !tracked.contains(uuidComp.getUuid())) {
                        remove.add(chunk.getReferenceTo(i));
                    }
                }
            });
            for (Ref<EntityStore> ref : remove) {
                try { store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** True when any real player is within SPAWN_TICK_RANGE (horizontally) of the spawn point. */
    boolean anyRealPlayerNear(World world, Store<EntityStore> store, Vector3d spawnLoc) {
        // Only players whose entity is in this world and has a transform are checked; height is
        // ignored.
        for (PlayerRef pr : realPlayers) {
            try {
                Ref<EntityStore> ref = world.getEntityRef(pr.getUuid());
                if (ref == null || !ref.isValid()) continue;
                var tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) continue;
                double dx = tc.getPosition().x() - spawnLoc.x();
                double dz = tc.getPosition().z() - spawnLoc.z();
                // Squared distance against 64 squared, which is 4096: a player 40 blocks away
                // along X and 50 along Z gives 1600 + 2500 = 4100 and is out of range.
                if (dx * dx + dz * dz <= SPAWN_TICK_RANGE * SPAWN_TICK_RANGE) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** Records the next-retry time after a deferred spawn and doubles the
     *  backoff (capped at 120s). */
    void noteSpawnDeferred(World world, Vector3d spawnLoc) {
        // Starting from 10 s, the gaps run 10, 20, 40, 80, 120, 120 seconds; a successful spawn
        // sets the backoff back to 10.
        nextSpawnRetryMs = System.currentTimeMillis() + spawnRetryBackoffSec * 1000L;
        spawnRetryBackoffSec = Math.min(120, spawnRetryBackoffSec * 2);
    }

    /**
     * Timer-driven retry of NPC spawns that are still missing, run around the
     * first real player whose world is known.
     */
    void retryPendingSpawns() {
        try {
            // Nothing to do while spawning is off or no real player is online.
            if (!spawnNPCs || realPlayers.isEmpty()) return;
            long now = System.currentTimeMillis();
            if (now < nextSpawnRetryMs) return;

            // Only act if there is still a fake with a skin waiting to spawn.
            int spawnedCount = 0;
            // A fake counts as waiting only if it has both a skin and a model; if every remaining
            // fake lacks them, the task does nothing.
            boolean anyMissing = false;
            for (FakePlayerData f : allFakePlayers.values()) {
                if (f.spawned) spawnedCount++;
                else if (f.skin != null && f.model != null) anyMissing = true;
            }
            if (!anyMissing || spawnedCount >= maxSpawnedNPCs) {
                return;
            }
            // Use a short pause between retries (5s), not the fail-backoff.
            nextSpawnRetryMs = now + 5000;

            // Uses the first real player with a known, loaded world. While a fixed spawn world is
            // set, players in other worlds are passed over.
            for (PlayerRef pr : realPlayers) {
                UUID worldUuid = pr.getWorldUuid();
                if (worldUuid == null) continue;
                World world = Universe.get().getWorld(worldUuid);
                if (world == null) continue;
                // don't spawn in other worlds when a spawn location is fixed
                if (npcSpawnWorld != null && npcSpawnLocation != null && !npcSpawnWorld.equals(world.getName())) continue;
                final UUID playerUuid = pr.getUuid();
                // The player's position is read on the world thread; spawnAllFakePlayers may still
                // defer if a fixed location has nobody near it.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> playerRef = world.getEntityRef(playerUuid);
                        if (playerRef == null || !playerRef.isValid()) return;
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        TransformComponent tc = store.getComponent(playerRef, TransformComponent.getComponentType());
                        if (tc == null) return;
                        spawnAllFakePlayers(world, store, tc.getPosition());
                    } catch (Exception ignored) {}
                });
                // Only one world task is queued per run, even with several eligible players.
                break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Scans from 6 blocks above to 6 blocks below yHint for a solid block with
     * two non-solid blocks above it and returns the Y to stand at. Returns
     * yHint when the chunk isn't loaded or nothing is found.
     */
    double findStandableY(World world, double x, double yHint, double z) {
        try {
            // floor maps negative positions to the right block: -0.5 becomes block -1, not 0.
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            int startY = (int) Math.floor(yHint);
            // chunk isn't loaded → keep the hint
            if (WorldAccess.getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(bx, bz)) == null) return yHint;
            // Scans top-down, so the highest standable spot in the 13-block window wins; a hint of
            // 64.7 checks Y 70 down to 58.
            for (int y = startY + 6; y >= startY - 6; y--) {
                if (!isSolid(world, bx, y - 1, bz)) continue;
                if (isSolid(world, bx, y, bz)) continue;
                if (isSolid(world, bx, y + 1, bz)) continue;
                // The returned Y is the first non-solid block above solid ground, which puts the
                // feet on top of that block.
                return y;
            }
        } catch (Exception ignored) {}
        return yHint;
    }

    /** Solid = a non-empty block with the Solid material. */
    static boolean isSolid(World world, int x, int y, int z) {
        BlockType type = WorldAccess.getBlockType(world, x, y, z);
        // Missing blocks, empty blocks and blocks of any other material all count as passable.
        return type != null && type != BlockType.EMPTY && type.getMaterial() == BlockMaterial.Solid;
    }

    void spawnFakePlayer(FakePlayerData data, World world, Store<EntityStore> store, NPCPlugin npcPlugin, int roleIdx, Vector3d around) {
        // A random direction and a distance from 2 up to 2 + npcSpawnRadius blocks: with radius 5,
        // every NPC lands 2 to just under 7 blocks from the anchor.
        double angle = random.nextDouble() * Math.PI * 2;
        double dist = 2 + random.nextDouble() * npcSpawnRadius;
        double offsetX = Math.cos(angle) * dist;
        double offsetZ = Math.sin(angle) * dist;
        double spawnX = around.x() + offsetX;
        double spawnZ = around.z() + offsetZ;
        // On top of the surface, with 0.05 clearance.
        double spawnY = findStandableY(world, spawnX, around.y(), spawnZ) + 0.05;
        Vector3d spawnPos = new Vector3d(spawnX, spawnY, spawnZ);
        // Only yaw is random; pitch and roll stay 0.
        Rotation3f rotation = new Rotation3f(0f, (float) (random.nextDouble() * Math.PI * 2), 0f);

        // Copied to locals so the queued task uses the references held at queue time.
        PlayerSkin skin = data.skin;
        Model model = data.model;
        String name = data.name;

        // The spawn runs on the world thread, so this method returns before the NPC exists.
        world.execute(() -> {
            try {
                // The callback adds skin, nameplate and collision to the new entity.
                Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(
                    store, roleIdx, spawnPos, rotation, model,
                    (entity, ref, entityStore) -> {
                        entityStore.putComponent(ref, PlayerSkinComponent.getComponentType(), new PlayerSkinComponent(skin));
                        entityStore.putComponent(ref, ApplyRandomSkinPersistedComponent.getComponentType(), ApplyRandomSkinPersistedComponent.INSTANCE);
                        setDisplayName(ref, entityStore, name);
                        applyCollision(ref, entityStore);
                    }
                );
                // Tracking is set only when the new entity has a UUID component. Otherwise the
                // entity stays untracked, and the sweeps remove it later.
                if (result != null) {
                    Ref<EntityStore> spawnedRef = result.first();
                    UUIDComponent uuidComp = store.getComponent(spawnedRef, UUIDComponent.getComponentType());
                    if (uuidComp != null) {
                        data.entityUuid = uuidComp.getUuid();
                        data.spawned = true;
                    }

                    // Spawn succeeded → reset backoff so a future failure retries quickly.
                    spawnRetryBackoffSec = 10;
                } else {
                    // NPC could not be spawned → defer the next retry.
                    noteSpawnDeferred(world, spawnPos);
                }
            } catch (Exception e) {
                // Errors are ignored; the retry task tries again.
            }
        });
    }

    void applyCollision(Ref<EntityStore> ref, Store<EntityStore> store) {
        // null means soft. off, none and false disable collision; hard picks HardCollision, and
        // any other text, typos included, picks SoftCollision.
        String mode = npcCollision == null ? "soft" : npcCollision.trim().toLowerCase();
        if (mode.equals("off") || mode.equals("none") || mode.equals("false")) return;
        String assetId = mode.equals("hard") ? "HardCollision" : "SoftCollision";
        try {
            var cfgAsset = com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollisionConfig.getAssetMap().getAsset(assetId);
            // A missing asset leaves the NPC without hitbox collision.
            if (cfgAsset == null) return;
            store.addComponent(ref,
                com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollision.getComponentType(),
                new com.hypixel.hytale.server.core.modules.entity.hitboxcollision.HitboxCollision(cfgAsset));
        } catch (Exception ignored) {}
    }

    void setDisplayName(Ref<EntityStore> ref, Store<EntityStore> store, String name) {
        try {
            // The class is loaded by name and written through reflection. If it is missing or the
            // store has no public three-argument putComponent, the NPC simply has no nameplate.
            Class<?> nameplateClazz = Class.forName("com.hypixel.hytale.server.core.entity.nameplate.Nameplate");
            Object nameplate = nameplateClazz.getConstructor(String.class).newInstance(name);
            Object compType = nameplateClazz.getMethod("getComponentType").invoke(null);
            for (java.lang.reflect.Method m : store.getClass().getMethods()) {
                if ("putComponent".equals(m.getName()) && m.getParameterCount() == 3) {
                    m.invoke(store, ref, compType, nameplate);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only this store is searched. Tracked NPCs in other worlds lose their tracking here, and the
     * periodic sweep later removes them as untracked.
     */
    void despawnAll(World world, Store<EntityStore> store) {
        for (FakePlayerData data : allFakePlayers.values()) {
            if (data.spawned && data.entityUuid != null) {
                despawnNPC(world, store, data);
            }
        }
        // Also remove any remaining FenmenexFakePlayer NPCs in this store.
        despawnOrphans(world, store);
    }

    /**
     * Removes all {@code FenmenexFakePlayer} NPCs in the given store, tracked or not.
     */
    void despawnOrphans(World world, Store<EntityStore> store) {
        int roleIdx;
        try {
            NPCPlugin npcPlugin = NPCPlugin.get();
            roleIdx = npcPlugin.getIndex("FenmenexFakePlayer");
        } catch (Exception e) {
            return;
        }
        if (roleIdx < 0) return;
        world.execute(() -> {
            try {
                var ct = NPCEntity.getComponentType();
                List<Ref<EntityStore>> remove = new ArrayList<>();
                store.forEachChunk(ct, (chunk, buf) -> {
                    for (int i = 0; i < chunk.size(); i++) {
                        var npc = chunk.getComponent(i, ct);
                        if (npc != null && npc.getRoleIndex() == roleIdx) {
                            remove.add(chunk.getReferenceTo(i));
                        }
                    }
                });
                for (Ref<EntityStore> ref : remove) {
                    try { store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Removes FenmenexFakePlayer NPCs spawned more than 10 seconds ago (or
     * without a spawn instant) that are either untracked, or tracked but
     * without a PlayerSkinComponent. Runs every 30 seconds.
     */
    void sweepNakedNpcs() {
        int roleIdx;
        try {
            NPCPlugin npcPlugin = NPCPlugin.get();
            roleIdx = npcPlugin.getIndex("FenmenexFakePlayer");
        } catch (Exception e) {
            return;
        }
        if (roleIdx < 0) return;
        // NPCs spawned within the last 10 seconds are left alone. The tracked snapshot below is
        // taken before the world task runs, so a brand-new NPC could otherwise look untracked.
        final Instant cutoff = Instant.now().minusSeconds(10);
        // One snapshot is shared by every world's task.
        Set<UUID> tracked = new java.util.HashSet<>();
        for (FakePlayerData f : allFakePlayers.values()) {
            if (f.spawned && f.entityUuid != null) tracked.add(f.entityUuid);
        }

        // One removal task per world; a world whose store cannot be reached is skipped.
        for (World world : Universe.get().getWorlds().values()) {
            Store<EntityStore> store;
            try {
                store = world.getEntityStore().getStore();
            } catch (Exception e) { continue; }
            if (store == null) continue;
            world.execute(() -> {
                try {
                    var npcCt = NPCEntity.getComponentType();
                    var skinCt = PlayerSkinComponent.getComponentType();
                    var uuidCt = UUIDComponent.getComponentType();
                    List<Ref<EntityStore>> remove = new ArrayList<>();
                    store.forEachChunk(npcCt, (chunk, buf) -> {
                        for (int i = 0; i < chunk.size(); i++) {
                            var npc = chunk.getComponent(i, npcCt);
                            if (npc == null) continue;
                            if (npc.getRoleIndex() != roleIdx) continue;
                            Instant spawnTime = npc.getSpawnInstant();
                            // A null spawn instant counts as old enough to be checked.
                            boolean tooYoung = spawnTime != null && spawnTime.isAfter(cutoff);
                            if (tooYoung) continue;
                            var uuidComp = chunk.getComponent(i, uuidCt);
                            boolean isTracked = uuidComp != null && uuidComp.getUuid() != null
                                && tracked.contains(uuidComp.getUuid());
                            if (!isTracked) {
                                remove.add(chunk.getReferenceTo(i));
                            } else {
                                // Tracked fake: additionally require that
                                // PlayerSkinComponent IS present. If not, remove it.
                                var skin = chunk.getComponent(i, skinCt);
                                if (skin == null) remove.add(chunk.getReferenceTo(i));
                            }
                        }
                    });
                    for (Ref<EntityStore> ref : remove) {
                        try { store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    void despawnNPC(World world, Store<EntityStore> store, FakePlayerData data) {
        // Without an entity UUID there is nothing to find.
        if (data.entityUuid == null) return;
        UUID targetUuid = data.entityUuid;
        // Reset tracking before the removal is queued.
        data.spawned = false;
        data.entityUuid = null;
        // Removal runs on the world thread.
        world.execute(() -> {
            try {
                // find the entity by UUID in all NPCEntity chunks
                store.forEachChunk(
                    NPCEntity.getComponentType(),
                    (chunk, buf) -> {
                        for (int i = 0; i < chunk.size(); i++) {
                            var uuidComp = chunk.getComponent(i, UUIDComponent.getComponentType());
                            if (uuidComp != null && targetUuid.equals(uuidComp.getUuid())) {
                                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                                store.removeEntity(ref, RemoveReason.REMOVE);
                                // return ends the walk of this chunk only; remaining chunks are
                                // still visited.
                                return;
                            }
                        }
                    }
                );
            } catch (Exception ignored) {}
        });
    }

    boolean isOp(PlayerRef player) {
        try {
            // Anyone holding the wildcard permission counts as an operator; lookup errors deny
            // access.
            return PermissionsModule.get().hasPermission(player.getUuid(), "*");
        } catch (Exception e) {
            return false;
        }
    }

    // --- Data ---

    static class FakePlayerData {
        /**
         * Tab-list identity. It differs from entityUuid, which is the UUID of the spawned NPC
         * entity.
         */
        UUID uuid;
        String name;
        PlayerSkin skin;
        Model model;
        UUID entityUuid;
        /**
         * True while an NPC for this identity is tracked. The spawn task sets it; despawns, the
         * last player leaving and stale-entity checks clear it.
         */
        boolean spawned;
        /**
         * True while the identity is in the online set; tickDayCurve uses it to find offline
         * candidates.
         */
        boolean online;
    }

    // --- UDP Query Handler (Netty ChannelHandler added to existing pipeline) ---

    @ChannelHandler.Sharable
    static class QueryUdpHandler extends ChannelInboundHandlerAdapter {
        // HyQuery v1 protocol magic strings
        static final byte[] HYQUERY_V1 = "HYQUERY\0".getBytes(StandardCharsets.US_ASCII);  // 8 bytes
        static final byte[] HYREPLY_V1 = "HYREPLY\0".getBytes(StandardCharsets.US_ASCII);  // 8 bytes

        // Extended protocol v2 magic strings
        static final byte[] HYQUERY_V2 = "HYQUERY2".getBytes(StandardCharsets.US_ASCII);   // 8 bytes
        static final byte[] HYREPLY_V2 = "HYREPLY2".getBytes(StandardCharsets.US_ASCII);   // 8 bytes

        // OneQuery protocol magic strings
        static final byte[] ONEQUERY = "ONEQUERY".getBytes(StandardCharsets.US_ASCII);     // 8 bytes
        static final byte[] ONEREPLY = "ONEREPLY".getBytes(StandardCharsets.US_ASCII);     // 8 bytes

        /**
         * Read for counts, names, the port and the challenge key at the moment each reply is
         * built.
         */
        final FenmenexFakePlayers pl;

        QueryUdpHandler(FenmenexFakePlayers pl) { this.pl = pl; }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Anything that is not a datagram passes through untouched.
            if (!(msg instanceof DatagramPacket dp)) {
                ctx.fireChannelRead(msg);
                return;
            }

            ByteBuf buf = dp.content();
            InetSocketAddress sender = dp.sender();

            // HyQuery v1: 8-byte magic + 1-byte request type (9 bytes read)
            if (buf.readableBytes() >= 9 && startsWith(buf, HYQUERY_V1)) {
                // Each query form needs at least an 8-byte magic and a 1-byte request type, hence
                // 9 bytes; A2S requests are matched only at 25 bytes or more.
                handleHyQueryV1(ctx, buf, sender);
                // Handled datagrams are released here because they are not passed on; unmatched
                // ones go to the next handler, which then owns them.
                dp.release();
                return;
            }

            // Extended v2: 8-byte magic + 1-byte request type (+ challenge data)
            if (buf.readableBytes() >= 9 && startsWith(buf, HYQUERY_V2)) {
                handleV2(ctx, buf, sender, HYREPLY_V2);
                dp.release();
                return;
            }

            // OneQuery: 8-byte magic + 1-byte request type (+ challenge data)
            if (buf.readableBytes() >= 9 && startsWith(buf, ONEQUERY)) {
                handleV2(ctx, buf, sender, ONEREPLY);
                dp.release();
                return;
            } else if (buf.readableBytes() >= 25 && isA2S(buf)) {
                handleA2S(ctx, buf, sender);
                dp.release();
                return;
            }

            ctx.fireChannelRead(msg);
        }

        boolean startsWith(ByteBuf buf, byte[] prefix) {
            if (buf.readableBytes() < prefix.length) return false;
            for (int i = 0; i < prefix.length; i++) {
                // Absolute reads leave the reader index untouched, so a handler further down still
                // sees the whole datagram.
                if (buf.getByte(buf.readerIndex() + i) != prefix[i]) return false;
            }
            return true;
        }

        boolean isA2S(ByteBuf buf) {
            // Four 0xFF bytes and then 'T', read by absolute index like startsWith.
            return buf.getByte(buf.readerIndex()) == (byte) 0xFF
                && buf.getByte(buf.readerIndex() + 1) == (byte) 0xFF
                && buf.getByte(buf.readerIndex() + 2) == (byte) 0xFF
                && buf.getByte(buf.readerIndex() + 3) == (byte) 0xFF
                && buf.getByte(buf.readerIndex() + 4) == (byte) 0x54; // 'T'
        }

        /** HyQuery v1: request byte at offset 8; type 0x01 also includes the player list. */
        void handleHyQueryV1(ChannelHandlerContext ctx, ByteBuf buf, InetSocketAddress sender) {
            // Any request type is echoed back; only 0x01 adds the player list.
            byte requestType = buf.getByte(buf.readerIndex() + 8);

            // Reply: magic + type + string16(name) + string16(motd) + int32 + int32 + int32 + string16(ver) [+ players]
            ByteBuf reply = ctx.alloc().buffer(512);
            reply.writeBytes(HYREPLY_V1);
            reply.writeByte(requestType); // Echo request type

            // Server name (string16LE: 2-byte LE length + UTF-8)
            writeString16LE(reply, pl.getServerName());
            // MOTD (string16LE)
            writeString16LE(reply, pl.getMotd());
            // Current players (int32 LE)
            reply.writeIntLE(pl.getTotalPlayerCount());
            // Max players (int32 LE)
            reply.writeIntLE(pl.getMaxPlayers());
            // Port (int32 LE) of the server listener
            reply.writeIntLE(pl.quicPort);
            // Server version (string16LE)
            writeString16LE(reply, pl.getServerVersion());

            if (requestType == 0x01) {
                // Player list
                List<String[]> players = pl.getPlayerList();
                // Every listed player, real or fake, is reported in a world named default.
                reply.writeIntLE(players.size());
                for (String[] p : players) {
                    writeString16LE(reply, p[0]); // name
                    // UUID as 16 bytes (MSB int64 + LSB int64, big-endian)
                    UUID uuid = UUID.fromString(p[1]);
                    reply.writeLong(uuid.getMostSignificantBits());
                    reply.writeLong(uuid.getLeastSignificantBits());
                    // World
                    writeString16LE(reply, "default");
                }
                // Two trailing zero counts
                reply.writeIntLE(0);
                reply.writeIntLE(0);
            }

            // The reply goes out through the same channel to the datagram's sender address.
            ctx.writeAndFlush(new DatagramPacket(reply, sender));
        }

        /** Extended v2/OneQuery protocol: request byte at offset 8, challenge token at offset 9, challenge int32 LE at offset 41 */
        void handleV2(ChannelHandlerContext ctx, ByteBuf buf, InetSocketAddress sender, byte[] replyMagic) {
            byte requestType = buf.getByte(buf.readerIndex() + 8);

            // Type 0x00 needs no token: it returns a fresh token for the sender's address, which
            // the client must echo in its next request.
            if (requestType == 0x00) {
                // Challenge request: return magic + type 0x00 + 32-byte token + 7 reserved bytes (total 48)
                ByteBuf reply = ctx.alloc().buffer(48);
                reply.writeBytes(replyMagic);
                reply.writeByte(0x00); // Type: Challenge
                byte[] token = generateChallengeToken(sender, 0);
                reply.writeBytes(token);
                // Writes nothing, because the HMAC token is always 32 bytes; the whole reply is 8
                // + 1 + 32 + 7 = 48 bytes.
                reply.writeZero(32 - token.length); // Pad to 32 bytes
                reply.writeZero(7); // 7 reserved bytes
                ctx.writeAndFlush(new DatagramPacket(reply, sender));
                return;
            }

            // Other requests need at least 51 bytes
            if (buf.readableBytes() < 51) {
                return; // discard silently
            }
            // The token of the challenge reply, to this sender in this or the previous window
            byte[] token = new byte[32];
            // The token occupies bytes 9..40 and the challenge int bytes 41..44; datagrams under
            // 51 bytes were already dropped without a reply.
            buf.getBytes(buf.readerIndex() + 9, token);
            // Constant-time comparison against the current and the previous 30-second window, so a
            // token stays accepted for 30 to 60 seconds depending on when in its window it was
            // issued.
            if (!java.security.MessageDigest.isEqual(token, generateChallengeToken(sender, 0))
                    && !java.security.MessageDigest.isEqual(token, generateChallengeToken(sender, 1))) {
                return; // discard silently
            }

            int challengeInt = buf.getIntLE(buf.readerIndex() + 41); // offset 41: challenge int32 LE

            // Assemble v2 response
            ByteBuf reply = ctx.alloc().buffer(512);
            // The header is 8 magic + 1 type + 2 + 4 challenge + 2 length, 17 bytes in total; the
            // payload starts after it.
            reply.writeBytes(replyMagic);
            reply.writeByte(0x01); // Type: Response
            reply.writeShortLE(0); // stays 0
            // Challenge int32 LE
            reply.writeIntLE(challengeInt);
            // Payload length placeholder (2 bytes)
            int innerLenPos = reply.writerIndex();
            reply.writeShortLE(0);
            // The length is patched at the end as writerIndex minus this start, so it covers every
            // section written.
            int innerStart = reply.writerIndex();

            // Request types other than 0x01 and 0x02 get a reply whose payload length is 0.
            if (requestType == 0x01) {
                // Section 1: server status, with its own length placeholder
                reply.writeShortLE(1);
                int sectionLenPos = reply.writerIndex();
                reply.writeShortLE(0);
                int sectionStart = reply.writerIndex();
                writeString16LE(reply, pl.getServerName());
                writeString16LE(reply, pl.getMotd());
                reply.writeIntLE(pl.getTotalPlayerCount());
                reply.writeIntLE(pl.getMaxPlayers());
                writeString16LE(reply, pl.getServerVersion());
                reply.writeIntLE(0);
                writeString16LE(reply, "");
                // The section length excludes its own 2-byte id and 2-byte length field; a 60-byte
                // section body stores 60 here.
                reply.setShortLE(sectionLenPos, reply.writerIndex() - sectionStart);
            } else if (requestType == 0x02) {
                // Section 2: player list, with its own length placeholder
                List<String[]> players = pl.getPlayerList();
                reply.writeShortLE(2);
                int sectionLenPos = reply.writerIndex();
                reply.writeShortLE(0);
                int sectionStart = reply.writerIndex();
                reply.writeIntLE(players.size());     // playerCount
                reply.writeIntLE(players.size());     // array length
                reply.writeIntLE(0);
                for (String[] p : players) {
                    writeString16LE(reply, p[0]); // name
                    // uuid - 16 bytes (MSB int64 + LSB int64)
                    UUID uuid = UUID.fromString(p[1]);
                    reply.writeLong(uuid.getMostSignificantBits());
                    reply.writeLong(uuid.getLeastSignificantBits());
                }
                reply.setShortLE(sectionLenPos, reply.writerIndex() - sectionStart);
            }

            // Patch payload length
            reply.setShortLE(innerLenPos, reply.writerIndex() - innerStart);

            ctx.writeAndFlush(new DatagramPacket(reply, sender));
        }

        /** Generates a 32-byte HMAC-SHA256 challenge token */
        byte[] generateChallengeToken(InetSocketAddress sender, int windowsBack) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(pl.challengeSecret, "HmacSHA256"));
                // The window number changes every 30 seconds and is fed in big-endian before the
                // sender's IP bytes. The port is not included, so a client may change source port
                // between challenge and request.
                int timeWindow = (int) (System.currentTimeMillis() / 30000) - windowsBack; // Changes every 30s
                mac.update((byte) (timeWindow >> 24));
                mac.update((byte) (timeWindow >> 16));
                mac.update((byte) (timeWindow >> 8));
                mac.update((byte) timeWindow);
                mac.update(sender.getAddress().getAddress());
                byte[] hmac = mac.doFinal();
                return Arrays.copyOf(hmac, 32); // HMAC-SHA256 = 32 bytes
            } catch (Exception e) {
                return new byte[32]; // Fallback (should not happen)
            }
        }

        /** A2S_INFO response (Source Query Protocol) */
        void handleA2S(ChannelHandlerContext ctx, ByteBuf buf, InetSocketAddress sender) {
            // Answers any matched A2S request with server info; nothing after the header is read.
            ByteBuf reply = ctx.alloc().buffer(256);
            // Header: 0xFFFFFFFF
            reply.writeByte(0xFF); reply.writeByte(0xFF); reply.writeByte(0xFF); reply.writeByte(0xFF);
            reply.writeByte(0x49); reply.writeByte(0x11); // 0x49 = A2S_INFO, protocol version 17

            writeNullTerminated(reply, pl.getServerName());     // Server name
            writeNullTerminated(reply, "default");             // Map
            writeNullTerminated(reply, "hytale");              // Folder
            writeNullTerminated(reply, "Hytale");              // Game
            reply.writeShortLE(0);                              // App ID
            // These counts are single bytes in this reply, so values above 255 are reported as
            // 255.
            reply.writeByte(Math.min(pl.getTotalPlayerCount(), 255)); // Players
            reply.writeByte(Math.min(pl.getMaxPlayers(), 255)); // Max players
            reply.writeByte(0);                                 // Bots
            reply.writeByte(0x64);                              // Server type 'd' (dedicated)
            reply.writeByte(0x6C);                              // Environment 'l' (linux)
            reply.writeByte(0);                                 // Visibility: public
            reply.writeByte(0);                                 // VAC: unsecured
            writeNullTerminated(reply, pl.getServerVersion());  // Version

            ctx.writeAndFlush(new DatagramPacket(reply, sender));
        }

        void writeString16LE(ByteBuf buf, String s) {
            // The length prefix is the UTF-8 byte count, not the character count: four 2-byte
            // characters are written as length 8.
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buf.writeShortLE(bytes.length);
            buf.writeBytes(bytes);
        }

        void writeNullTerminated(ByteBuf buf, String s) {
            buf.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            buf.writeByte(0);
        }
    }

    // --- TCP Minecraft Server List Ping Handler ---

    static class McPingHandler extends ChannelInboundHandlerAdapter {
        final FenmenexFakePlayers pl;
        int state = 0; // 0 = handshake, 1 = status
        ByteBuf pending; // the start of a packet that the last read did not finish

        McPingHandler(FenmenexFakePlayers pl) { this.pl = pl; }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof ByteBuf read)) return;
            // A leftover partial frame is joined with the new read; releasing buf in finally
            // releases both parts.
            ByteBuf buf = pending == null ? read : io.netty.buffer.Unpooled.wrappedBuffer(pending, read);
            pending = null;
            try {
                while (buf.readableBytes() > 0) {
                    // The mark lets an incomplete frame be rewound and kept whole for the next
                    // read.
                    buf.markReaderIndex();
                    int length = readVarInt(buf);
                    // Too few bytes for the announced length: the remainder is copied out before
                    // buf is released and waits in pending.
                    if (length < 0 || buf.readableBytes() < length) { buf.resetReaderIndex(); pending = io.netty.buffer.Unpooled.copiedBuffer(buf); return; }

                    int packetId = readVarInt(buf);

                    // A status connection goes handshake, then a status request answered with
                    // JSON, then a ping answered with a pong that closes the connection.
                    if (state == 0 && packetId == 0x00) {
                        // Handshake
                        readVarInt(buf); // protocol version
                        readString(buf); // host
                        buf.readUnsignedShort(); // port
                        int nextState = readVarInt(buf); // 1 = status, 2 = login
                        if (nextState == 1) {
                            state = 1;
                        } else {
                            // Login and any other next state are refused by closing the
                            // connection.
                            ctx.close();
                            return;
                        }
                    } else if (state == 1 && packetId == 0x00) {
                        // Status Request → send Status Response
                        sendStatusResponse(ctx);
                    } else if (state == 1 && packetId == 0x01) {
                        // Ping → send Pong
                        long payload = buf.readLong();
                        ByteBuf pong = ctx.alloc().buffer();
                        // Frame length 9 is 1 byte of packet id plus the 8-byte payload.
                        writeVarInt(pong, 9); // length
                        writeVarInt(pong, 0x01); // packet id
                        pong.writeLong(payload);
                        ctx.writeAndFlush(pong).addListener(io.netty.channel.ChannelFutureListener.CLOSE);
                    } else {
                        // Any packet out of order or with an unknown id closes the connection.
                        ctx.close();
                        return;
                    }
                }
            } catch (Exception e) {
                // Malformed data, such as an oversized VarInt or a field cut short, closes the
                // connection.
                ctx.close();
            } finally {
                buf.release();
            }
        }

        void sendStatusResponse(ChannelHandlerContext ctx) {
            List<String[]> players = pl.getPlayerList();
            StringBuilder sample = new StringBuilder("[");
            // The sample holds at most 12 players, real ones first in getPlayerList order, while
            // online reports the full total.
            int sampleSize = Math.min(players.size(), 12);
            for (int i = 0; i < sampleSize; i++) {
                if (i > 0) sample.append(",");
                sample.append("{\"name\":\"").append(escapeJson(players.get(i)[0])).append("\"");
                sample.append(",\"id\":\"").append(players.get(i)[1]).append("\"}");
            }
            sample.append("]");

            // The version name is the fixed plugin string and the protocol number is reported as
            // 0.
            String json = "{" +
                "\"version\":{\"name\":\"" + escapeJson(pl.getServerVersion()) + "\",\"protocol\":0}," +
                "\"players\":{\"max\":" + pl.getMaxPlayers() + ",\"online\":" + pl.getTotalPlayerCount() +
                ",\"sample\":" + sample + "}," +
                "\"description\":{\"text\":\"" + escapeJson(pl.getMotd()) + "\"}" +
                "}";

            byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
            ByteBuf response = ctx.alloc().buffer();
            // Calculate inner length
            int innerLen = varIntSize(0x00) + varIntSize(jsonBytes.length) + jsonBytes.length;
            // The frame length counts the packet id, the string's length prefix and the string
            // itself: 100 bytes of JSON give 1 + 1 + 100 = 102.
            writeVarInt(response, innerLen);
            writeVarInt(response, 0x00); // Status Response packet id
            writeVarInt(response, jsonBytes.length);
            response.writeBytes(jsonBytes);
            ctx.writeAndFlush(response);
        }

        String escapeJson(String s) {
            // Only backslash and double quote are escaped. Backslash comes first so the
            // backslashes added for quotes are not doubled again.
            return s.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        int readVarInt(ByteBuf buf) {
            int value = 0, shift = 0;
            do {
                // Seven data bits per byte, lowest group first, with the high bit meaning more
                // follows: 0xAC 0x02 decodes to 44 + (2 << 7) = 300.
                byte b = buf.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
                shift += 7;
            } while (shift < 32);
            // Reached when a fifth byte still has its high bit set, so at most five bytes are ever
            // consumed.
            throw new RuntimeException("VarInt too large");
        }

        String readString(ByteBuf buf) {
            int len = readVarInt(buf);
            // Checked against the bytes actually left before the array is allocated.
            if (len < 0 || len > buf.readableBytes()) throw new RuntimeException("String length out of range");
            byte[] bytes = new byte[len];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        void writeVarInt(ByteBuf buf, int value) {
            // The unsigned shift makes negative values end after five bytes instead of looping
            // forever; 300 is written as 0xAC 0x02.
            while ((value & ~0x7F) != 0) {
                buf.writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            buf.writeByte(value);
        }

        int varIntSize(int value) {
            int size = 0;
            // Counts 7-bit groups: 127 needs 1 byte, 128 and 300 need 2.
            do { size++; value >>>= 7; } while (value != 0);
            return size;
        }
    }

    // --- Command ---

    public static class FPCommand extends AbstractPlayerCommand {
        private final FenmenexFakePlayers pl;
        private final RequiredArg<String> action;

        public FPCommand(FenmenexFakePlayers pl) {
            super("fp", "Fake Players");
            // No framework permission is required; execute checks isOp instead.
            this.requireNoPermission();
            this.pl = pl;
            // A single string argument selects the action, matched case-insensitively in execute.
            this.action = this.withRequiredArg("action", "list|reload|chat|respawn|clear", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Non-operators get a refusal and nothing else runs.
            if (!pl.isOp(playerRef)) {
                ctx.sendMessage(Message.raw("[FP] No permission."));
                return;
            }
            switch (action.get(ctx).toLowerCase()) {
                case "setspawn" -> {
                    // Stores the caller's exact position and world name and saves the config at
                    // once, so the point survives restarts.
                    TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc != null) {
                        Vector3d p = tc.getPosition();
                        pl.npcSpawnLocation = new double[]{ p.x(), p.y(), p.z() };
                        pl.npcSpawnWorld = world.getName();
                        pl.saveConfig();
                        ctx.sendMessage(Message.raw("[FP] NPC spawn set to " + (int)p.x() + ", " + (int)p.y() + ", " + (int)p.z()
                            + " (radius: " + pl.npcSpawnRadius + ")"));
                    }
                }
                case "clearspawn" -> {
                    // Clearing both fields sends later spawns back to the caller's or joining
                    // player's position.
                    pl.npcSpawnLocation = null;
                    pl.npcSpawnWorld = null;
                    pl.saveConfig();
                    ctx.sendMessage(Message.raw("[FP] NPC spawn cleared - will spawn near players."));
                }
                case "list" -> {
                    // Lists only the online set. Positions are looked up in the caller's world, so
                    // NPCs in other worlds show no coordinates.
                    ctx.sendMessage(Message.raw("[FP] === Fake Players (" + pl.fakePlayers.size() + ") ==="));
                    for (FakePlayerData fake : pl.fakePlayers.values()) {
                        String suffix = "";
                        if (fake.spawned && fake.entityUuid != null) {
                            try {
                                Ref<EntityStore> eRef = world.getEntityRef(fake.entityUuid);
                                TransformComponent tc = (eRef != null && eRef.isValid())
                                    ? store.getComponent(eRef, TransformComponent.getComponentType()) : null;
                                if (tc != null) {
                                    Vector3d pos = tc.getPosition();
                                    suffix = " @ " + (int)pos.x() + "," + (int)pos.y() + "," + (int)pos.z();
                                }
                            } catch (Exception ignored) {}
                        }
                        ctx.sendMessage(Message.raw("[FP] " + fake.name + (fake.spawned ? " [spawned]" + suffix : " [tab only]")));
                    }
                }
                case "reload" -> {
                    // Order matters: NPCs and tab entries are removed while the old identities and
                    // UUIDs are still known, and only then do the config and a new pool replace
                    // them.
                    pl.despawnAll(world, store);
                    pl.broadcastRemoveFromTabList();
                    pl.loadConfig();
                    pl.generateFakeIdentities();
                    if (pl.dynamicPlayerCount) pl.applyDayCurve();
                    else pl.fakePlayers.putAll(pl.allFakePlayers);
                    // Day curve and chat timers as the reloaded config asks
                    if (pl.curveTask != null) pl.curveTask.cancel(false);
                    // The curve task is recreated or dropped to match the reloaded
                    // dynamicPlayerCount.
                    pl.curveTask = pl.dynamicPlayerCount ? HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                        pl::tickDayCurve, 60, 60, TimeUnit.SECONDS) : null;
                    if (pl.chatTask == null || pl.chatTask.isDone()) pl.scheduleChatTask();
                    // New identities have no model yet, so skins must be made before the spawn
                    // below.
                    pl.generateFakeSkins();
                    for (PlayerRef pr : pl.realPlayers) pl.sendTabListToPlayer(pr);
                    TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                    // Spawns near the caller, or at the fixed point under its world and range
                    // rules.
                    if (tc != null) pl.spawnAllFakePlayers(world, store, tc.getPosition());
                    ctx.sendMessage(Message.raw("[FP] Reloaded. " + pl.fakePlayers.size() + " fake players."));
                }
                case "chat" -> {
                    pl.sendFakeChat();
                    ctx.sendMessage(Message.raw("[FP] Sent."));
                }
                case "respawn" -> {
                    // despawnAll clears tracking at once, so the following spawn treats every
                    // identity as unspawned even though the removals are still queued.
                    pl.despawnAll(world, store);
                    TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc != null) {
                        // false means the fixed point is in another world or no player is near it;
                        // the retry task will try again later.
                        if (pl.spawnAllFakePlayers(world, store, tc.getPosition())) {
                            ctx.sendMessage(Message.raw("[FP] Respawning up to " + pl.maxSpawnedNPCs + " NPCs" + (pl.npcSpawnLocation != null ? " at the spawn location." : " near you.")));
                        } else {
                            ctx.sendMessage(Message.raw("[FP] Spawn location is out of range (" + (int) SPAWN_TICK_RANGE + " blocks) or in another world - NPCs will appear once a player is nearby."));
                        }
                    }
                }
                case "clear" -> {
                    // Once both maps are cleared, the next player join rebuilds the pool.
                    pl.despawnAll(world, store);
                    pl.broadcastRemoveFromTabList();
                    pl.fakePlayers.clear();
                    pl.allFakePlayers.clear();
                    ctx.sendMessage(Message.raw("[FP] All fake players removed."));
                }
                // Unknown actions print the usage line.
                default -> ctx.sendMessage(Message.raw("[FP] /fp list|reload|chat|respawn|clear|setspawn|clearspawn"));
            }
        }
    }
}
