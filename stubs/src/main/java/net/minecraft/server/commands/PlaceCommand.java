// Stand-in for the game's /place command (net.minecraft): plain, `/place feature <id> [x y z]` places a configured feature.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandinServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Places only configured features, with a random seeded from the world seed and the position, so a
 * repeat at one spot draws the same sequence; the game's /place uses the level's random, also
 * offers jigsaw, structure and template, and reports no changed block count.
 */
public final class PlaceCommand {
    private PlaceCommand() {
    }

    /** Places at the given position, or at the player's block position; reports where and how many blocks changed. */
    public static int run(StandinServer server, CommandSourceStack source, String[] args) throws CommandSyntaxException {
        if (args.length < 2 || !args[0].equals("feature") || (args.length != 2 && args.length != 5)) {
            throw new CommandSyntaxException("Usage: /place feature <id> [<x> <y> <z>]");
        }
        Identifier id = Identifier.tryParse(args[1]);
        if (id == null) throw new CommandSyntaxException("Invalid id '" + args[1] + "'");
        BlockPos pos;
        if (args.length == 5) {
            pos = new BlockPos(coordinate(args[2]), coordinate(args[3]), coordinate(args[4]));
        } else {
            ServerPlayer player = source.getPlayerOrException();
            pos = new BlockPos(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        }
        ConfiguredFeature<?, ?> feature = server.registries().lookupOrThrow(Registries.CONFIGURED_FEATURE).getValue(id);
        if (feature == null) throw new CommandSyntaxException("Unknown configured feature '" + id + "'");

        ServerLevel level = source.getLevel();
        RandomSource random = RandomSource.create(server.seed() ^ (31L * pos.getX() + 17L * pos.getZ() + pos.getY()));
        level.startRecording();
        boolean placed;
        int changed;
        try {
            placed = feature.place(level, server.generator(), random, pos);
        } finally {
            changed = level.stopRecording();
        }
        String where = pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        if (!placed) {
            source.sendFailure(Component.literal("Failed to place feature " + id + " at " + where
                    + " (" + changed + " blocks changed)"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Placed feature " + id + " at " + where
                + " (" + changed + " blocks changed)"), true);
        return 1;
    }

    private static int coordinate(String word) throws CommandSyntaxException {
        try {
            return (int) Math.floor(Double.parseDouble(word));
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, got '" + word + "'");
        }
    }
}
