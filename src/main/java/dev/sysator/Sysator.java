/*
 * Mod entry point: on load it registers world generation, the wood, stone and ground block sets,
 * workshop interactions, entities, boats, creative tabs, block entities and three commands in a
 * fixed order, then logs how many blocks and block-entity types were registered.
 */
package dev.sysator;

import dev.sysator.block.ModCreativeTabs;
import dev.sysator.block.ModGround;
import dev.sysator.block.ModStones;
import dev.sysator.block.ModWoods;
import dev.sysator.block.ModWorkshop;
import dev.sysator.block.entity.ModBlockEntities;
import dev.sysator.command.BasinCommand;
import dev.sysator.command.GeologyCommand;
import dev.sysator.command.TopologyCommand;
import dev.sysator.entity.ModBoats;
import dev.sysator.entity.ModEntities;
import dev.sysator.worldgen.SysatorWorldgen;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sysator implements ModInitializer {

	public static final String MOD_ID = "sysator";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		SysatorWorldgen.initialize();
		ModWoods.initialize();
		ModStones.initialize();
		ModGround.initialize();
		ModWorkshop.registerInteractions();
		ModEntities.initialize();
		ModBoats.initialize();
		// Creative tabs read the block maps filled above.
		ModCreativeTabs.initialize();
		ModBlockEntities.initialize();
		GeologyCommand.register();
		TopologyCommand.register();
		BasinCommand.register();

		// Counts are the sizes of the registration maps once every initializer above has run;
		// ground blocks are not included in the figure.
		LOGGER.info("[sysator] registry v1 bound: {} wood/leaf + {} stone blocks, {} block-entity types",
				ModWoods.BLOCKS.size(), ModStones.BLOCKS.size(), ModBlockEntities.TYPES.size());
	}
}
