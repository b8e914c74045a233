// Stand-in for the game's sapling tree grower (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.level.block.grower;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * This record only stores the feature keys; the game's grower also grows the tree.
 */
public record TreeGrower(String name, float secondaryChance,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryMegaTree,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryTree,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers,
                         Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryFlowers) {
}
