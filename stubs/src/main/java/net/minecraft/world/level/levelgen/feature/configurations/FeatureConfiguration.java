// Stand-in for the game's feature configuration marker (net.minecraft): plain, a marker interface.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
