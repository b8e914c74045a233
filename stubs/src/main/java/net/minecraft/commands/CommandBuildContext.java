// Stand-in for the game's command build context (passed to command callbacks; sysator does not read it).
package net.minecraft.commands;

public final class CommandBuildContext {
}
