/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A command typed by a player; it runs on the thread of the player's world. */
public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private final List<RequiredArg<?>> arguments = new ArrayList<>();
    private boolean requiresPermission = true;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /** Anyone may run the command; it checks permissions itself. */
    protected void requireNoPermission() {
        requiresPermission = false;
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> argument = new RequiredArg<>(name, type);
        arguments.add(argument);
        return argument;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Runs the command as the player typed it, with the words after its name. */
    public void run(PlayerRef player, List<String> words) {
        Map<String, String> input = new HashMap<>();
        for (int i = 0; i < Math.min(words.size(), arguments.size()); i++) input.put(arguments.get(i).getName(), words.get(i));
        CommandContext ctx = new CommandContext(player, input);
        if (requiresPermission && !PermissionsModule.get().hasPermission(player.getUuid(), "*")) {
            ctx.sendMessage(Message.raw("You may not use /" + name + "."));
        } else if (words.size() < arguments.size()) {
            StringBuilder usage = new StringBuilder("Usage: /" + name);
            for (RequiredArg<?> argument : arguments) usage.append(" <").append(argument.getName()).append(">");
            ctx.sendMessage(Message.raw(usage + " - " + description));
        } else {
            World world = Universe.get().getWorld(player.getWorldUuid());
            world.runAndWait(() -> execute(ctx, world.getEntityStore().getStore(), world.getEntityRef(player.getUuid()), player, world));
        }
    }
}
