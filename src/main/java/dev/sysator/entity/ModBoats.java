package dev.sysator.entity;

import dev.sysator.block.ModWoods;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;

/**
 * One plain boat and one chest boat per wood family in
 * {@link ModWoods#FAMILIES}, each with its entity type and its item.
 */
public final class ModBoats {
    /** Registered boat types, keyed by wood family. */
    public static final Map<String, EntityType<Boat>> BOATS = new LinkedHashMap<>();
    /**
     * Keyed by the same family names as BOATS, and filled in the same loop, so both maps hold the
     * same keys in the same order.
     */
    public static final Map<String, EntityType<ChestBoat>> CHEST_BOATS = new LinkedHashMap<>();

    /** The boat items, in registration order, for the creative tab. */
    public static final Set<Item> TAB_ITEMS = new LinkedHashSet<>();

    /**
     * Registers the boat and chest boat entity types and items of every wood family.
     */
    public static void initialize() {
        // Each family yields the ids <family>_boat and <family>_chest_boat, so a family listed
        // twice would try to register the same ids twice.
        for (String f : ModWoods.FAMILIES) {
            Identifier boatId = Identifier.fromNamespaceAndPath("sysator", f + "_boat");
            Identifier chestId = Identifier.fromNamespaceAndPath("sysator", f + "_chest_boat");
            ResourceKey<EntityType<?>> bk = ResourceKey.create(Registries.ENTITY_TYPE, boatId);
            ResourceKey<EntityType<?>> ck = ResourceKey.create(Registries.ENTITY_TYPE, chestId);

            // Vanilla wood-boat geometry; the drop item is looked up lazily by id.
            EntityType<Boat> boat = EntityType.Builder.<Boat>of(
                    (t, l) -> new Boat(t, l, () -> BuiltInRegistries.ITEM.getValue(boatId)), MobCategory.MISC)
                    .noLootTable().sized(1.375F, 0.5625F).eyeHeight(0.5625F).clientTrackingRange(10)
                    .build(bk);
            // The same size as the plain boat. Its drop is also resolved by id when needed,
            // because its item is only registered further down in this loop.
            EntityType<ChestBoat> chest = EntityType.Builder.<ChestBoat>of(
                    (t, l) -> new ChestBoat(t, l, () -> BuiltInRegistries.ITEM.getValue(chestId)), MobCategory.MISC)
                    .noLootTable().sized(1.375F, 0.5625F).eyeHeight(0.5625F).clientTrackingRange(10)
                    .build(ck);

            // Entity types go in before the items, because each BoatItem is built around its
            // registered type.
            Registry.register(BuiltInRegistries.ENTITY_TYPE, bk, boat);
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ck, chest);
            BOATS.put(f, boat);
            CHEST_BOATS.put(f, chest);

            // These item paths must stay equal to boatId and chestId, or the drop lookups above
            // find a different item.
            registerItem(f + "_boat", boat);
            registerItem(f + "_chest_boat", chest);
        }
    }

    private static void registerItem(String name, EntityType<? extends AbstractBoat> type) {
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("sysator", name));
        // Boat items never stack, matching vanilla boats.
        Item item = Registry.register(BuiltInRegistries.ITEM, ik,
                new BoatItem(type, new Item.Properties().setId(ik).stacksTo(1)));
        // Plain boat then chest boat for each family, in FAMILIES order.
        TAB_ITEMS.add(item);
    }

    private ModBoats() {
    }
}
