// Brigadier replacement: a literal command tree (same-named literals merge) that executes typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Matches only literal words, split on any run of whitespace after trimming, and throws
 * plain-message errors; Brigadier's dispatcher also parses argument nodes, redirects and forks,
 * and uses typed exceptions.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Runs a line of space-separated literals (no leading slash) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        String[] words = input.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            CommandNode<S> next = node.getChild(words[i]);
            if (next == null) {
                throw new CommandSyntaxException(i == 0
                        ? "Unknown command: " + words[i]
                        : "Unknown argument '" + words[i] + "' after: " + String.join(" ", java.util.Arrays.copyOf(words, i)));
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
