// Stand-in for the game's command source: who runs a command, in which level, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerLevel level;
    private final ServerPlayer player;
    private final BiConsumer<Boolean, Component> output;

    /** player may be null (a console source); output receives (success, message). */
    public CommandSourceStack(ServerLevel level, ServerPlayer player, BiConsumer<Boolean, Component> output) {
        this.level = level;
        this.player = player;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(true, message.get());
    }

    public void sendFailure(Component message) {
        output.accept(false, message);
    }
}
