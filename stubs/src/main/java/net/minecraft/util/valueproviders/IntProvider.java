// Stand-in for the game's integer provider (net.minecraft): plain, only what sysator calls.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
}
