// Stand-in for the game's packed colour value (net.minecraft): plain, only what sysator calls.
package net.minecraft.util;

public record ColorRGBA(int rgba) {
}
