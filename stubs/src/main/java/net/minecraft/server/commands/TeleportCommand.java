// Stand-in for the game's /tp command (net.minecraft): plain, `/tp x y z` moves the player.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandinServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Moves the player to three plain numbers; ~ or ^ coordinates, which the game's /tp accepts, fail
 * here as not a number.
 */
public final class TeleportCommand {

    private TeleportCommand() {
    }

    public static int run(StandinServer server, CommandSourceStack source, String[] args)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (args.length != 3) throw new CommandSyntaxException("Usage: /tp <x> <y> <z>");
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                xyz[i] = Double.parseDouble(args[i]);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a number, got '" + args[i] + "'");
            }
        }
        player.teleportTo(xyz[0], xyz[1], xyz[2]);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Teleported Player to %.2f, %.2f, %.2f",
                player.getX(), player.getY(), player.getZ())), false);
        return 1;
    }
}
