// Stand-in for the game's /tick command (net.minecraft): plain, `/tick step [n]` runs n game ticks: the time of day
// advances, natural spawning tries near the player, every entity ticks; each tick prints each entity's type,
// position and motion (a boat also its water status; sounds played that tick).
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandinServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.phys.Vec3;

/**
 * Runs n ticks inside the command, each advancing the day time by one, trying natural spawns near
 * the player and ticking every live entity with a line per entity; the game's /tick step only
 * works while the game is frozen and leaves the ticks to the server loop.
 */
public final class TickCommand {
    private static final RandomSource SPAWN_RANDOM = RandomSource.create(StandinServer.seedProperty() * 31 + 7);

    private TickCommand() {
    }

    public static int run(StandinServer server, CommandSourceStack source, String[] args)
            throws CommandSyntaxException {
        if (args.length < 1 || args.length > 2 || !args[0].equals("step")) {
            throw new CommandSyntaxException("Usage: /tick step [<count>]");
        }
        int n = 1;
        if (args.length == 2) {
            try {
                n = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a whole number, got '" + args[1] + "'");
            }
            if (n < 1) throw new CommandSyntaxException("The tick count must be at least 1, got " + n);
        }
        ServerLevel level = source.getLevel();
        for (int i = 0; i < n; i++) {
            long t = level.getDayTime() + 1;
            level.setDayTime(t);
            for (Entity e : NaturalSpawner.spawnAround(level, server.player(), SPAWN_RANDOM)) {
                source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "[tick %d] spawned #%d %s at %d %d %d", t, e.getId(), e.getType(),
                        e.getBlockX(), e.getBlockY(), e.getBlockZ())), false);
            }
            List<Entity> entities = level.getAllEntities();
            for (Entity e : new ArrayList<>(entities)) {
                if (e.isRemoved()) continue;
                e.tick();
                String line = describe(t, e);
                source.sendSuccess(() -> Component.literal(line), false);
            }
            entities.removeIf(Entity::isRemoved);
        }
        int ticks = n;
        source.sendSuccess(() -> Component.literal("Stepped " + ticks + " tick(s); " + level.getAllEntities().size()
                + " entities"), false);
        return n;
    }

    private static String describe(long t, Entity e) {
        Vec3 m = e.getDeltaMovement();
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "[tick %d] #%d %s pos=(%.3f, %.3f, %.3f) motion=(%.4f, %.4f, %.4f)", t, e.getId(), e.getType(),
                e.getX(), e.getY(), e.getZ(), m.x, m.y, m.z));
        if (e instanceof AbstractBoat boat) sb.append(" status=").append(boat.status());
        for (SoundEvent s : e.takeSounds()) sb.append(" sound=").append(s);
        return sb.toString();
    }
}
