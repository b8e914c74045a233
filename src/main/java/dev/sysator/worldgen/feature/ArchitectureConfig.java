package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The wood-architecture genome: how the stem and its first-order limbs are laid out.
 *
 * <p>{@code kind} is a closed string set in this jar &mdash; {@code
 * decurrent} or {@code excurrent}. An unknown kind fails in the codec.
 */
public record ArchitectureConfig(
        String kind,     // decurrent | excurrent
        int scaffolds,   // first-order scaffold count
        double forkHeight,
        double limbRise,
        double sweep,
        int whorlStep
) {
    /** Closed set of architectures this jar knows. */
    public static final List<String> KINDS = List.of("decurrent", "excurrent");

    /**
     * Validating here makes an unknown kind fail while the JSON is decoded, and the error lists
     * KINDS. A new kind has to be added to KINDS before any data can use it.
     */
    private static final Codec<String> KIND_CODEC = Codec.STRING.validate(k ->
            KINDS.contains(k)
                    ? DataResult.success(k)
                    : DataResult.error(() -> "unknown architecture kind '" + k + "' — this jar knows " + KINDS));

    /**
     * All six fields are required and none has a default. The group order must match the record
     * components, because apply passes the values to the constructor by position.
     */
    public static final Codec<ArchitectureConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            KIND_CODEC.fieldOf("kind").forGetter(ArchitectureConfig::kind),
            Codec.INT.fieldOf("scaffolds").forGetter(ArchitectureConfig::scaffolds),
            Codec.DOUBLE.fieldOf("fork_height").forGetter(ArchitectureConfig::forkHeight),
            Codec.DOUBLE.fieldOf("limb_rise").forGetter(ArchitectureConfig::limbRise),
            Codec.DOUBLE.fieldOf("sweep").forGetter(ArchitectureConfig::sweep),
            Codec.INT.fieldOf("whorl_step").forGetter(ArchitectureConfig::whorlStep)
    ).apply(i, ArchitectureConfig::new));
}
