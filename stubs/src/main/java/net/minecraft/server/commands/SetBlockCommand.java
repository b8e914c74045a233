// Stand-in for the game's /setblock command (net.minecraft): plain, `/setblock x y z <block>[prop=value,...]`.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandinServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Sets one block state from plain numbers and a block[prop=value] string; unlike the game's
 * /setblock, it takes no ~ or ^ coordinates, no destroy, keep or replace mode and no nbt part.
 */
public final class SetBlockCommand {

    private SetBlockCommand() {
    }

    public static int run(StandinServer server, CommandSourceStack source, String[] args)
            throws CommandSyntaxException {
        if (args.length != 4) throw new CommandSyntaxException("Usage: /setblock <x> <y> <z> <block>[<prop>=<value>,...]");
        double[] xyz = SummonCommand.coords(args, 0);
        BlockPos pos = BlockPos.containing(xyz[0], xyz[1], xyz[2]);
        BlockState state = parseState(args[3]);
        if (!source.getLevel().setBlock(pos, state, 3)) throw new CommandSyntaxException("Could not set the block");
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", "
                + pos.getZ() + " to " + state), false);
        return 1;
    }

    static BlockState parseState(String text) throws CommandSyntaxException {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Identifier id = Identifier.tryParse(name);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type: " + name);
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        if (!text.endsWith("]")) throw new CommandSyntaxException("Expected ']' to close the block properties: " + text);
        String props = text.substring(open + 1, text.length() - 1);
        if (props.isEmpty()) return state;
        // A property given twice keeps its last value here, where the game's block state parser
        // rejects the repeat.
        for (String pair : props.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) throw new CommandSyntaxException("Expected '=' in property '" + pair + "'");
            String key = pair.substring(0, eq).strip();
            String value = pair.substring(eq + 1).strip();
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + key + "'");
            state = with(state, property, value, id);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
                                                             Identifier id) throws CommandSyntaxException {
        Optional<T> v = property.getValue(value);
        if (v.isEmpty()) {
            throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + property.getName());
        }
        return state.setValue(property, v.get());
    }
}
