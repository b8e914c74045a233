/*
 * Adds /sysator geology, which reads the geology field attached to the current level's RandomState
 * and reports on the player's block column. run fails with 0 when no field is bound or it has no
 * provinces. Otherwise it samples geologyAt once and reuses the hit's province index and bedrockY
 * for the province id, ore list and three rock samples, all formatted into one chat line.
 */
package dev.sysator.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sysator.worldgen.GeoHit;
import dev.sysator.worldgen.GeologyField;
import dev.sysator.worldgen.GeologyFieldHolder;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * /sysator geology &mdash; probe the geology field at the standing column.
 */
public final class GeologyCommand {

    private GeologyCommand() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
                dispatcher.register(Commands.literal("sysator")
                        .then(Commands.literal("geology")
                                .executes(GeologyCommand::run))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = ctx.getSource().getLevel();
        RandomState rs = level.getChunkSource().randomState();
        // The cast goes through Object so it compiles whatever RandomState declares; at runtime it
        // succeeds only if the instance implements GeologyFieldHolder.
        GeologyField geo = ((GeologyFieldHolder) (Object) rs).sysator$geologyField();
        // Checking provinceCount first means geologyAt and province lookups never run against an
        // empty province table.
        if (geo == null || geo.provinceCount() == 0) {
            ctx.getSource().sendFailure(Component.literal(
                    "[geology] no field bound here (non-overworld dimension, or "
                            + "geology config empty \u2014 regenerate terrain.json)"));
            return 0;
        }
        int x = player.getBlockX();
        int z = player.getBlockZ();
        GeoHit g = geo.geologyAt(x, z);
        String prov = geo.province(g.province()).id();
        List<String> ore = geo.province(g.province()).ore();
        // Rock is sampled at bedrockY and at 6 and 16 blocks below it; with bedrockY 40 that reads
        // rockAt at y 40, 34 and 24, joined with " / ".
        String strata = geo.rockAt(x, g.bedrockY(), z) + " / "
                + geo.rockAt(x, g.bedrockY() - 6, z) + " / "
                + geo.rockAt(x, g.bedrockY() - 16, z);
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is.
        String msg = String.format(Locale.ROOT,
                "[geology] (%d,%d) province=%s soil=%s fert=%.2f exp=%.2f weather=%.2f "
                        + "karst=%b regolith=%d bedrockY=%d strata=%s ore=%s",
                x, z, prov, g.soil(), g.fertility(), g.exposure(), g.weathering(),
                g.karstProne(), g.regolithDepth(), g.bedrockY(), strata, ore);
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        // Brigadier takes 1 as one success; the failure branch returns 0.
        return 1;
    }
}
