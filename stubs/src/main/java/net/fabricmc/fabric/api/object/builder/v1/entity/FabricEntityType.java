// Stand-in for Fabric API's mob type builder: createMob gives an EntityType.Builder whose build also records the
// spawn placement (SpawnPlacements) and default attributes (DefaultAttributes) that the Mob options set.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FabricEntityType {
    public static final class Builder {
        public static <T extends net.minecraft.world.entity.Mob> EntityType.Builder<T> createMob(
                EntityType.EntityFactory<T> factory, MobCategory category, UnaryOperator<Mob<T>> options) {
            return options.apply(new Mob<>(factory, category)).builder;
        }

        public static final class Mob<T extends net.minecraft.world.entity.Mob> {
            private final MobBuilder<T> builder;

            private Mob(EntityType.EntityFactory<T> factory, MobCategory category) {
                this.builder = new MobBuilder<>(factory, category);
            }

            public Mob<T> spawnPlacement(SpawnPlacementType placement, Heightmap.Types heightmap,
                                         SpawnPlacements.SpawnPredicate<T> predicate) {
                builder.placement = placement;
                builder.heightmap = heightmap;
                builder.predicate = predicate;
                return this;
            }

            public Mob<T> defaultAttributes(Supplier<AttributeSupplier.Builder> attributes) {
                builder.attributes = attributes;
                return this;
            }
        }

        private Builder() {
        }
    }

    private static final class MobBuilder<T extends net.minecraft.world.entity.Mob> extends EntityType.Builder<T> {
        private SpawnPlacementType placement;
        private Heightmap.Types heightmap;
        private SpawnPlacements.SpawnPredicate<T> predicate;
        private Supplier<AttributeSupplier.Builder> attributes;

        private MobBuilder(EntityType.EntityFactory<T> factory, MobCategory category) {
            super(factory, category);
        }

        @Override
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityType<T> type = super.build(key);
            if (predicate != null) SpawnPlacements.register(type, placement, heightmap, predicate);
            if (attributes != null) DefaultAttributes.put(type, attributes.get().build());
            return type;
        }
    }

    private FabricEntityType() {
    }
}
