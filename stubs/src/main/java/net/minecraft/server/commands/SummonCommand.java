// Stand-in for the game's /summon command (net.minecraft): plain, `/summon <type> x y z` creates the entity through
// its registered type's factory and adds it to the level.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandinServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Creates an entity at plain numbers; the game's /summon makes the position optional, defaulting
 * to the source, and also accepts ~ or ^ coordinates and nbt.
 */
public final class SummonCommand {

    private SummonCommand() {
    }

    public static int run(StandinServer server, CommandSourceStack source, String[] args)
            throws CommandSyntaxException {
        if (args.length != 4) throw new CommandSyntaxException("Usage: /summon <type> <x> <y> <z>");
        Identifier id = Identifier.tryParse(args[0]);
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) throw new CommandSyntaxException("Unknown entity type: " + args[0]);
        double[] xyz = coords(args, 1);
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        entity.setPos(xyz[0], xyz[1], xyz[2]);
        level.addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Summoned new %s #%d at %.2f, %.2f, %.2f",
                type, entity.getId(), entity.getX(), entity.getY(), entity.getZ())), false);
        return 1;
    }

    /** Three numbers from args[from..from+2]. */
    static double[] coords(String[] args, int from) throws CommandSyntaxException {
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                xyz[i] = Double.parseDouble(args[from + i]);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a number, got '" + args[from + i] + "'");
            }
        }
        return xyz;
    }
}
