/*
 * Registers four mob entity types and two fish buckets while the class initializes, then four
 * spawn eggs when initialize runs. Each entry goes through register, egg or bucket, which build a
 * sysator key, add the entry to the game registry, bump a counter and, for items, append to
 * TAB_ITEMS. Static fields initialize in source order, so TAB_ITEMS must come before any field
 * that calls bucket.
 */
package dev.sysator.entity;

import dev.sysator.Sysator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

/**
 * Hand-wired entity types {@code sysator:shore_crab}, {@code strandwader},
 * {@code silverfin} and {@code lagoon_ray}, with their spawn eggs and the two
 * fish buckets.
 */
public final class ModEntities {
    /** The spawn eggs and buckets, for the creative tab. */
    public static final List<Item> TAB_ITEMS = new ArrayList<>();

    /**
     * Ground crab, spawning on the general mob check rather than the animal check the strandwader
     * uses.
     */
    public static final EntityType<ShoreCrab> SHORE_CRAB = register("shore_crab",
            FabricEntityType.Builder.createMob(ShoreCrab::new, MobCategory.CREATURE,
                    mob -> mob.spawnPlacement(SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            Mob::checkMobSpawnRules)
                            .defaultAttributes(ShoreCrab::createAttributes))
                    .sized(0.9F, 0.4F)
                    .clientTrackingRange(8));

    public static final EntityType<Strandwader> STRANDWADER = register("strandwader",
            FabricEntityType.Builder.createMob(Strandwader::new, MobCategory.CREATURE,
                    mob -> mob.spawnPlacement(SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            Animal::checkAnimalSpawnRules)
                            .defaultAttributes(Strandwader::createAttributes))
                    .sized(0.5F, 1.2F)
                    .clientTrackingRange(10));

    /**
     * The silverfin and lagoon ray share placement, spawn rule and fish attributes; they differ in
     * mob category and width.
     */
    public static final EntityType<Silverfin> SILVERFIN = register("silverfin",
            FabricEntityType.Builder.createMob(Silverfin::new, MobCategory.WATER_AMBIENT,
                    mob -> mob.spawnPlacement(SpawnPlacementTypes.IN_WATER, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            WaterAnimal::checkSurfaceWaterAnimalSpawnRules)
                            .defaultAttributes(AbstractFish::createAttributes))
                    .sized(0.5F, 0.3F)
                    .clientTrackingRange(4));

    public static final EntityType<LagoonRay> LAGOON_RAY = register("lagoon_ray",
            FabricEntityType.Builder.createMob(LagoonRay::new, MobCategory.WATER_CREATURE,
                    mob -> mob.spawnPlacement(SpawnPlacementTypes.IN_WATER, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            WaterAnimal::checkSurfaceWaterAnimalSpawnRules)
                            .defaultAttributes(AbstractFish::createAttributes))
                    .sized(0.8F, 0.3F)
                    .clientTrackingRange(4));

    /**
     * These follow the types they carry and run during class initialization, so both buckets enter
     * TAB_ITEMS ahead of every egg.
     */
    public static final Item SILVERFIN_BUCKET = bucket("silverfin_bucket", SILVERFIN);
    public static final Item LAGOON_RAY_BUCKET = bucket("lagoon_ray_bucket", LAGOON_RAY);

    /**
     * Calling this first forces class initialization, so all types and buckets exist before any
     * egg is made; a second call would register the same egg keys again.
     */
    public static void initialize() {
        egg("shore_crab_spawn_egg", SHORE_CRAB);
        egg("strandwader_spawn_egg", STRANDWADER);
        egg("silverfin_spawn_egg", SILVERFIN);
        egg("lagoon_ray_spawn_egg", LAGOON_RAY);

        // On the first call this logs 4 types, 4 eggs and 2 buckets; types and buckets were
        // counted during class initialization.
        Sysator.LOGGER.info("[sysator] entities v1 bound: {} types, {} eggs, {} buckets",
                nTypes, nEggs, nBuckets);
    }

    /**
     * Having no initializer keeps these counts intact; an explicit = 0 here would run after the
     * fields above and zero the type and bucket counts.
     */
    private static int nTypes, nEggs, nBuckets;

    /**
     * Creates the key first because the builder needs it to build the type, and returns the
     * registered type for the field.
     */
    private static <T extends Entity> EntityType<T> register(String name,
                                                             EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("sysator", name));
        nTypes++;
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * The egg is bound to its type through the item properties and is kept only in the registry
     * and TAB_ITEMS.
     */
    private static void egg(String name, EntityType<?> type) {
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("sysator", name));
        Item item = Registry.register(BuiltInRegistries.ITEM, ik,
                new SpawnEggItem(new Item.Properties().setId(ik).spawnEgg(type)));
        TAB_ITEMS.add(item);
        nEggs++;
    }

    /**
     * Stacks to one and releases the given type into placed water with the fish bucket sound;
     * returned so a static field can hold it.
     */
    private static Item bucket(String name, EntityType<? extends Mob> type) {
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("sysator", name));
        Item item = Registry.register(BuiltInRegistries.ITEM, ik,
                new MobBucketItem(type, Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH,
                        new Item.Properties().setId(ik).stacksTo(1)));
        TAB_ITEMS.add(item);
        nBuckets++;
        return item;
    }

    private ModEntities() {
    }
}
