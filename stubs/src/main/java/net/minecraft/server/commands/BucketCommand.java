// Stand-in for the player using a water bucket on an entity (net.minecraft): plain, `/bucket <entity id>` scoops a
// fish into its bucket item (the fish leaves the level) and reports the item.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandinServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;

/**
 * Scoops a fish by entity id and removes it, but only reports the bucket item: unlike in the game,
 * no water bucket is spent and the player gets nothing.
 */
public final class BucketCommand {

    private BucketCommand() {
    }

    public static int run(StandinServer server, CommandSourceStack source, String[] args)
            throws CommandSyntaxException {
        if (args.length != 1) throw new CommandSyntaxException("Usage: /bucket <entity id>");
        int id;
        try {
            id = Integer.parseInt(args[0].startsWith("#") ? args[0].substring(1) : args[0]);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected an entity id, got '" + args[0] + "'");
        }
        Entity target = null;
        for (Entity e : source.getLevel().getAllEntities()) {
            if (e.getId() == id && !e.isRemoved()) target = e;
        }
        if (target == null) throw new CommandSyntaxException("No entity #" + id);
        if (!(target instanceof AbstractFish fish)) {
            throw new CommandSyntaxException(target.getType() + " #" + id + " cannot be picked up with a bucket");
        }
        ItemStack stack = fish.pickUpWithBucket();
        source.getLevel().getAllEntities().remove(fish);
        source.sendSuccess(() -> Component.literal("Scooped " + fish.getType() + " #" + id + " into "
                + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount()), false);
        return 1;
    }
}
