/*
 * Registers client-side model layers and renderers for four mobs and for each wood family's boat
 * and chest boat. onInitializeClient first registers each mob's layer definition, then a renderer
 * factory that bakes that same layer with a texture from tex. It then loops over
 * ModWoods.FAMILIES, building per-family layer locations backed by the stock boat models and
 * binding BoatRenderers to the entity types looked up by family name in ModBoats. It ends by
 * logging counts taken from MOB_LAYERS and FAMILIES.
 */
package dev.sysator.client;

import dev.sysator.Sysator;
import dev.sysator.block.ModWoods;
import dev.sysator.client.model.LagoonRayModel;
import dev.sysator.client.model.ShoreCrabModel;
import dev.sysator.client.model.SilverfinModel;
import dev.sysator.client.model.StrandwaderModel;
import dev.sysator.client.render.SimpleMobRenderer;
import dev.sysator.entity.ModBoats;
import dev.sysator.entity.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.object.boat.BoatModel;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.resources.Identifier;

/**
 * Client layer: entity model layer and renderer registration, including
 * per-family boat and chest boat renderers.
 */
public class SysatorClient implements ClientModInitializer {

    /**
     * For example, "shore_crab" gives the location sysator:shore_crab on layer "main".
     */
    private static ModelLayerLocation layer(String id) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("sysator", id), "main");
    }

    public static final ModelLayerLocation SHORE_CRAB = layer("shore_crab");
    public static final ModelLayerLocation STRANDWADER = layer("strandwader");
    public static final ModelLayerLocation SILVERFIN = layer("silverfin");
    public static final ModelLayerLocation LAGOON_RAY = layer("lagoon_ray");

    /**
     * For example, "shore_crab" resolves to sysator:textures/entity/shore_crab.png.
     */
    private static Identifier tex(String id) {
        return Identifier.fromNamespaceAndPath("sysator", "textures/entity/" + id + ".png");
    }

    @Override
    public void onInitializeClient() {
        // The renderer factories below call ctx.bakeLayer with these same locations, so each mob's
        // layer id and renderer must use the same constant.
        ModelLayerRegistry.registerModelLayer(SHORE_CRAB, ShoreCrabModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(STRANDWADER, StrandwaderModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(SILVERFIN, SilverfinModel::createBodyLayer);
        ModelLayerRegistry.registerModelLayer(LAGOON_RAY, LagoonRayModel::createBodyLayer);

        // The factory runs later, when renderers are created, not at this call; it bakes the
        // SHORE_CRAB layer registered above.
        EntityRendererRegistry.register(ModEntities.SHORE_CRAB,
                ctx -> new SimpleMobRenderer<>(ctx, new ShoreCrabModel(ctx.bakeLayer(SHORE_CRAB)),
                        tex("shore_crab"), 0.35F));
        EntityRendererRegistry.register(ModEntities.STRANDWADER,
                ctx -> new SimpleMobRenderer<>(ctx, new StrandwaderModel(ctx.bakeLayer(STRANDWADER)),
                        tex("strandwader"), 0.3F));
        EntityRendererRegistry.register(ModEntities.SILVERFIN,
                ctx -> new SimpleMobRenderer<>(ctx, new SilverfinModel(ctx.bakeLayer(SILVERFIN)),
                        tex("silverfin"), 0.2F));
        EntityRendererRegistry.register(ModEntities.LAGOON_RAY,
                ctx -> new SimpleMobRenderer<>(ctx, new LagoonRayModel(ctx.bakeLayer(LAGOON_RAY)),
                        tex("lagoon_ray"), 0.3F));

        // Boats — stock vanilla models (client), per-family layer location.
        for (String family : ModWoods.FAMILIES) {
            // Each family needs its own layer ids, sysator:boat/<family> and
            // sysator:chest_boat/<family>, both on the "main" layer. The lambdas below capture
            // these per-iteration locations.
            ModelLayerLocation boatLayer = new ModelLayerLocation(
                    Identifier.fromNamespaceAndPath("sysator", "boat/" + family), "main");
            ModelLayerLocation chestBoatLayer = new ModelLayerLocation(
                    Identifier.fromNamespaceAndPath("sysator", "chest_boat/" + family), "main");
            // Plain boats use createBoatModel and chest boats use createChestBoatModel, each on
            // its own layer location.
            ModelLayerRegistry.registerModelLayer(boatLayer, BoatModel::createBoatModel);
            ModelLayerRegistry.registerModelLayer(chestBoatLayer, BoatModel::createChestBoatModel);
            // The family string keys both ModBoats.BOATS and ModBoats.CHEST_BOATS, so every entry
            // in FAMILIES needs a matching entry in both maps.
            EntityRendererRegistry.register(ModBoats.BOATS.get(family),
                    ctx -> new BoatRenderer(ctx, boatLayer));
            EntityRendererRegistry.register(ModBoats.CHEST_BOATS.get(family),
                    ctx -> new BoatRenderer(ctx, chestBoatLayer));
        }

        // The mob count is MOB_LAYERS.length (4), not a count of the register calls above, so a
        // new mob's layer must also be added to that array for the log to include it.
        Sysator.LOGGER.info("[sysator] client v2: {} entity renderers + {} boat pairs registered",
                MOB_LAYERS.length,
                ModWoods.FAMILIES.length);
    }

    /**
     * Static fields initialise in textual order, so the four layer constants above are already set
     * when this array is built.
     */
    private static final ModelLayerLocation[] MOB_LAYERS = {
            SHORE_CRAB, STRANDWADER, SILVERFIN, LAGOON_RAY};
}
