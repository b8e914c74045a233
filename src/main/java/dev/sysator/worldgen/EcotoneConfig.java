package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Ecotone tuning data: montane target biomes, the treeline band, fuzz and
 * dither noise dials, per-biome blend entries, and the speckle and tectonic
 * dials.
 */
public record EcotoneConfig(
        Map<String, Holder<Biome>> montane,
        double orogenyLiftMin, double treelineYLo, double treelineYHi,
        double fuzzAmp, double fuzzScale, int fuzzSalt,
        double ditherAmp, double ditherScale,
        Map<String, List<EcotoneConfig.BlendEntry>> blends,
        double blendAmp, double blendScale, int blendSalt, double blendGate,
        EcotoneConfig.SpeckleDials speckle, EcotoneConfig.TectonicDials tectonic) {

    /**
     * Every field is required except tectonic; a missing required key fails the decode.
     */
    public static final Codec<EcotoneConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("montane").forGetter(EcotoneConfig::montane),
            Codec.DOUBLE.fieldOf("orogeny_lift_min").forGetter(EcotoneConfig::orogenyLiftMin),
            Codec.DOUBLE.fieldOf("treeline_y_lo").forGetter(EcotoneConfig::treelineYLo),
            Codec.DOUBLE.fieldOf("treeline_y_hi").forGetter(EcotoneConfig::treelineYHi),
            Codec.DOUBLE.fieldOf("fuzz_amp").forGetter(EcotoneConfig::fuzzAmp),
            Codec.DOUBLE.fieldOf("fuzz_scale").forGetter(EcotoneConfig::fuzzScale),
            Codec.INT.fieldOf("fuzz_salt").forGetter(EcotoneConfig::fuzzSalt),
            Codec.DOUBLE.fieldOf("dither_amp").forGetter(EcotoneConfig::ditherAmp),
            Codec.DOUBLE.fieldOf("dither_scale").forGetter(EcotoneConfig::ditherScale),
            Codec.unboundedMap(Codec.STRING, BlendEntry.CODEC.listOf()).fieldOf("blends")
                    .forGetter(EcotoneConfig::blends),
            Codec.DOUBLE.fieldOf("blend_amp").forGetter(EcotoneConfig::blendAmp),
            Codec.DOUBLE.fieldOf("blend_scale").forGetter(EcotoneConfig::blendScale),
            Codec.INT.fieldOf("blend_salt").forGetter(EcotoneConfig::blendSalt),
            Codec.DOUBLE.fieldOf("blend_gate").forGetter(EcotoneConfig::blendGate),
            SpeckleDials.CODEC.fieldOf("speckle").forGetter(EcotoneConfig::speckle),
            // Optional: an absent tectonic block reads as zero bias.
            TectonicDials.CODEC.optionalFieldOf("tectonic", new TectonicDials(0, 1.0, 0))
                    .forGetter(EcotoneConfig::tectonic))
            .apply(i, EcotoneConfig::new));

    /** One neighbor's blend entry, with an optional ecotone biome. */
    public record BlendEntry(String neighbor, Optional<Holder<Biome>> eco) {
        /**
         * An absent eco decodes as Optional.empty().
         */
        public static final Codec<BlendEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("neighbor").forGetter(BlendEntry::neighbor),
                Biome.CODEC.optionalFieldOf("eco").forGetter(BlendEntry::eco))
                .apply(i, BlendEntry::new));
    }

    /** Speckle noise dials: amplitude, scale, salt and gate. */
    public record SpeckleDials(double amp, double scale, int salt, double gate) {
        public static final Codec<SpeckleDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("amp").forGetter(SpeckleDials::amp),
                Codec.DOUBLE.fieldOf("scale").forGetter(SpeckleDials::scale),
                Codec.INT.fieldOf("salt").forGetter(SpeckleDials::salt),
                Codec.DOUBLE.fieldOf("gate").forGetter(SpeckleDials::gate)).apply(i, SpeckleDials::new));
    }

    /** Tectonic erosion-bias dials driven by the lift field. */
    public record TectonicDials(double bias, double liftRef, double capQ) {
        public static final Codec<TectonicDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("bias").forGetter(TectonicDials::bias),
                Codec.DOUBLE.fieldOf("lift_ref").forGetter(TectonicDials::liftRef),
                Codec.DOUBLE.fieldOf("cap_q").forGetter(TectonicDials::capQ)).apply(i, TectonicDials::new));

        /** The erosion offset at a block's lift: bias ramps in linearly up to
         *  {@code liftRef}, is capped at {@code capQ}, and is returned negated
         *  in units of 1/10000. Zero when bias, liftRef or lift is not positive. */
        public long erosionOffset(double lift) {
            // This guard also keeps lift / liftRef from dividing by zero.
            if (bias <= 0 || liftRef <= 0 || lift <= 0) return 0;
            // Lift past liftRef saturates at the full bias.
            double f = Math.min(1.0, lift / liftRef);
            // With bias 0.3, liftRef 2 and capQ 0.2, lift 1 gives 0.15, returning -1500; lift 4
            // hits the cap, returning -2000.
            return -Math.round(Math.min(capQ, bias * f) * 10000);
        }
    }
}
