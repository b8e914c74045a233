/*
 * Adds /sysator topology, which reads the topology field attached to the current level's
 * RandomState and reports on the player's block column. run fails with 0 when no field is bound or
 * it is disabled. Otherwise it takes one TopoHit for surface derivatives, then makes separate
 * per-column calls for drainage, erosion, basin, distances and water table. It appends the field's
 * running tile-build count and average build time, and sends everything as one chat line.
 */
package dev.sysator.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sysator.worldgen.TopoHit;
import dev.sysator.worldgen.TopologyField;
import dev.sysator.worldgen.TopologyFieldHolder;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * /sysator topology &mdash; probe the terrain-topology field at the
 * standing column: surface derivatives, drainage and basin answers, and
 * how many tiles have been built so far with their average build time.
 */
public final class TopologyCommand {

    private TopologyCommand() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
                dispatcher.register(Commands.literal("sysator")
                        .then(Commands.literal("topology")
                                .executes(TopologyCommand::run))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = ctx.getSource().getLevel();
        RandomState rs = level.getChunkSource().randomState();
        TopologyField topo = ((TopologyFieldHolder) (Object) rs).sysator$topologyField();
        // A present but disabled field is rejected the same way as a missing one, before any
        // per-column query runs.
        if (topo == null || !topo.enabled()) {
            ctx.getSource().sendFailure(Component.literal(
                    "[topology] no field bound here (non-overworld dimension, or "
                            + "topology config empty \u2014 regenerate terrain.json)"));
            return 0;
        }
        int x = player.getBlockX();
        int z = player.getBlockZ();
        TopoHit h = topo.at(x, z);
        // A basin id of 0 is printed as OPEN; any other id is printed in hex, e.g. 6699 becomes
        // "1a2b".
        long basin = topo.basinId(x, z);
        // A NaN fill is printed as "-"; it is formatted on its own so that %.0f never prints
        // "NaN".
        double fill = topo.basinFill(x, z);
        // The %+ flags force a sign on curvature values, e.g. a concavity of 0.00123 prints as
        // "+0.0012"; Locale.ROOT keeps '.' as the decimal separator.
        String msg = String.format(Locale.ROOT,
                "[topology] (%d,%d) grad=%.3f asp=%d\u00b0 conc=%+.4f plan=%+.3f prof=%+.3f "
                        + "relief16/48=%.0f/%.0f | A=%.0f head=%.3f eIdx=%.3f latConc=%+.5f | "
                        + "basin=%s fill=%s vDist=%.0f rDist=%.0f table=%.0f | tiles=%d avg=%.1fms",
                x, z, h.gradMag(), h.aspectDeg(), h.concavity(), h.planCurv(), h.profCurv(),
                h.relief16(), h.relief48(), topo.drainArea(x, z), topo.headIndex(x, z),
                topo.erosionIndex(x, z), topo.latticeConcavity(x, z),
                basin == 0L ? "OPEN" : Long.toHexString(basin),
                Double.isNaN(fill) ? "-" : String.format(Locale.ROOT, "%.0f", fill),
                topo.valleyDist(x, z), topo.ridgeDist(x, z), topo.waterTable(x, z),
                topo.tileBuildCount(), topo.avgBuildMs());
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}
