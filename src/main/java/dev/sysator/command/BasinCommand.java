package dev.sysator.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sysator.worldgen.RiverNetwork;
import dev.sysator.worldgen.RiverNetworkHolder;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * /sysator basin &mdash; reports the basin catch at the standing column:
 * the catch key, which path owned it, the 7-axis character vector, and a
 * timed latency sample.
 */
public final class BasinCommand {

    /** Basin character axis names, in {@code basinAxis} index order. */
    private static final String[] AXES = {
            "flora", "fauna", "meander", "fuzz", "rill", "age", "myth"};

    private BasinCommand() {
    }

    public static void register() {
        // Each command registers its own "sysator" literal. Brigadier merges nodes with the same
        // name, so basin, geology and topology end up under one root.
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
                dispatcher.register(Commands.literal("sysator")
                        .then(Commands.literal("basin")
                                .executes(BasinCommand::run))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws when no player runs the command, for example from the console, and the command
        // fails.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = ctx.getSource().getLevel();
        RandomState rs = level.getChunkSource().randomState();
        // The cast goes through Object because a direct cast from RandomState to the holder
        // interface would not compile. A null network means none is bound to this level.
        var network = ((RiverNetworkHolder) (Object) rs).sysator$riverNetwork();
        if (network == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "[basin] no river network bound here (non-overworld dimension?)"));
            return 0;
        }
        int x = player.getBlockX();
        int z = player.getBlockZ();
        // Only the catchKeyAt call is timed. Nanoseconds are divided by 1e6, so 250000 ns prints
        // as 0.25ms.
        long t0 = System.nanoTime();
        RiverNetwork.CatchHit hit = network.catchKeyAt(x, z);
        double ms = (System.nanoTime() - t0) / 1.0e6;

        // Any path char other than a, b or d is reported as the unkeyed case.
        String pathName = switch (hit.path()) {
            case 'a' -> "a:corridor(link)";
            case 'b' -> "b:closed-basin";
            case 'd' -> "d:sheds-to-sea";
            default -> "c:unkeyed(cap/disabled)";
        };
        StringBuilder vec = new StringBuilder();
        // A zero key means no catch, so the axes are not queried and "-" and "NONE" are printed
        // instead.
        if (hit.key() != 0L) {
            for (int i = 0; i < AXES.length; i++) {
                // Locale.ROOT keeps the decimal point fixed whatever the server's default locale
                // is.
                vec.append(String.format(Locale.ROOT, "%s%s=%.2f",
                        i == 0 ? "" : " ", AXES[i], network.basinAxis(hit.key(), i)));
            }
        } else {
            vec.append("-");
        }
        String msg = String.format(Locale.ROOT,
                "[basin] (%d,%d) key=%s path=%s | %s | %.2fms",
                x, z,
                hit.key() == 0L ? "NONE" : Long.toHexString(hit.key()),
                pathName, vec, ms);
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}
