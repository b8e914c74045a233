// Stand-in for the game's built-in entity types (net.minecraft): only the vanilla types a sysator job meets.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;

public final class EntityTypes {
    public static final EntityType<EnderMan> ENDERMAN = register("enderman",
            EntityType.Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<ServerPlayer> PLAYER = register("player",
            EntityType.Builder.<ServerPlayer>of((t, l) -> new ServerPlayer((ServerLevel) l), MobCategory.MISC)
                    .sized(0.6F, 1.8F));

    static {
        // The game's default attribute table is a fixed map with no put, whereas this stub adds
        // the enderman's set to its own changeable table.
        DefaultAttributes.put(ENDERMAN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).build());
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private EntityTypes() {
    }
}
