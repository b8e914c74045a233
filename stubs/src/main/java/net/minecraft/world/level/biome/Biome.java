// Stand-in for the game's biome (net.minecraft): plain, climate numbers, colours and spawners from the data pack.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;

public final class Biome {
    /**
     * Reads only climate numbers, colours and spawners and ignores fields such as features and
     * carvers; absent temperature, downfall or effects take defaults, where the game requires
     * them.
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("temperature", 0.5F).forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.optionalFieldOf("downfall", 0.5F).forGetter(Biome::getDownfall),
            BiomeSpecialEffects.CODEC.optionalFieldOf("effects", BiomeSpecialEffects.DEFAULT)
                    .forGetter(Biome::getSpecialEffects),
            MobSpawnSettings.CODEC.forGetter(Biome::getMobSettings))
            .apply(i, Biome::new));

    /** A biome by id ("ns:path", resolved in the biome registry) or inline. */
    public static final Codec<Holder<Biome>> CODEC = RegistryOps.holderCodec(Registries.BIOME, DIRECT_CODEC);

    private final float temperature;
    private final float downfall;
    private final BiomeSpecialEffects specialEffects;
    private final MobSpawnSettings mobSettings;

    public Biome(float temperature, float downfall, BiomeSpecialEffects specialEffects, MobSpawnSettings mobSettings) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.specialEffects = specialEffects;
        this.mobSettings = mobSettings;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }
}
