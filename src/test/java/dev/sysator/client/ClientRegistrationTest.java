package dev.sysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sysator.client.model.ShoreCrabModel;
import dev.sysator.client.render.SimpleMobRenderer;
import dev.sysator.entity.ModBoats;
import dev.sysator.entity.ModEntities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The client entrypoint's layers bake and its renderers build, as the client does at start. */
class ClientRegistrationTest {

    @Test
    void everyLayerBakesAndEveryRendererBuilds() {
        Bootstrap.bootStrap();
        // Another test class in this JVM may have registered the eggs and boats already.
        if (BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("sysator", "shore_crab_spawn_egg")) == null) {
            ModEntities.initialize();
        }
        if (ModBoats.BOATS.isEmpty()) ModBoats.initialize();
        new SysatorClient().onInitializeClient();

        EntityModelSet models = new EntityModelSet(ModelLayerRegistry.createRoots());
        Map<EntityType<?>, EntityRenderer<?>> renderers =
                EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(models));
        assertEquals(254, models.size());
        assertEquals(254, renderers.size());

        // The crab's renderer holds the crab model and points at a texture that exists.
        SimpleMobRenderer<?, ?> crab = assertInstanceOf(SimpleMobRenderer.class, renderers.get(ModEntities.SHORE_CRAB));
        assertInstanceOf(ShoreCrabModel.class, crab.getModel());
        @SuppressWarnings("unchecked")
        Identifier tex = ((SimpleMobRenderer<dev.sysator.entity.ShoreCrab, ?>) crab)
                .getTextureLocation(ModEntities.SHORE_CRAB.create(null));
        assertTrue(Files.isRegularFile(Path.of("src/main/resources/assets", tex.getNamespace(), tex.getPath())), tex.toString());
        // A chest boat's renderer bakes the chest layer of its own family.
        BoatRenderer chest = assertInstanceOf(BoatRenderer.class, renderers.get(ModBoats.CHEST_BOATS.get("titanwood")));
        assertEquals(10, chest.getModel().root().cubeCount());
    }
}
