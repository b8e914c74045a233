/*
 * Registers the three subcommands through Fabric's registration event into a fresh Brigadier
 * dispatcher. It then checks the shape of the tree, and that running a subcommand from a source
 * with no entity behind it fails.
 */
package dev.sysator.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.junit.jupiter.api.Test;

/** The three /sysator commands share one root literal, and they need a player to run. */
class CommandTreeTest {

    @Test
    void threeSubcommandsUnderOneRootAndAConsoleSourceFails() {
        GeologyCommand.register();
        TopologyCommand.register();
        BasinCommand.register();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The tree only appears once the event's invoker runs with a dispatcher.
        CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);

        // A single child at the root means all three share the sysator literal rather than each
        // adding its own.
        assertEquals(1, dispatcher.getRoot().getChildren().size());
        // The expected order is the order of the register calls above.
        assertEquals(List.of("geology", "topology", "basin"),
                dispatcher.getRoot().getChild("sysator").getChildren().stream().map(CommandNode::getName).toList());
        CommandSourceStack console = new CommandSourceStack(null, null, (ok, msg) -> { });
        // This source has no entity behind it, so the requirement for a player makes execution
        // throw.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sysator basin", console));
    }
}
