package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The crown's outer shape.
 *
 * <ul>
 *   <li>{@code kind} &mdash; one of {@link #KINDS}; an unknown kind fails in the codec.</li>
 *   <li>{@code radius} &mdash; the horizontal radius of the crown, in blocks.</li>
 *   <li>{@code height} &mdash; the crown's vertical extent, in blocks.</li>
 *   <li>{@code offset} &mdash; where the widest section sits.</li>
 *   <li>{@code squash} &mdash; vertical squash of the shape.</li>
 *   <li>{@code lumps} &mdash; number of lobes around the rim.</li>
 * </ul>
 */
public record EnvelopeConfig(
        String kind,
        double radius,
        double height,
        double offset,
        double squash,
        int lumps
) {
    /** The closed set of envelope kinds. */
    public static final List<String> KINDS =
            List.of("ellipsoid", "disc", "hemisphere", "lumpy", "weeping", "cone");

    /**
     * This gives the same decode-time rejection as the other kind codecs, and the KINDS list also
     * serves as the error text.
     */
    private static final Codec<String> KIND_CODEC = Codec.STRING.validate(k ->
            KINDS.contains(k)
                    ? DataResult.success(k)
                    : DataResult.error(() -> "unknown envelope kind '" + k + "' — this jar knows " + KINDS));

    /**
     * All six keys are required. Field order must match the record components, because apply
     * builds the record by position.
     */
    public static final Codec<EnvelopeConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            KIND_CODEC.fieldOf("kind").forGetter(EnvelopeConfig::kind),
            Codec.DOUBLE.fieldOf("radius").forGetter(EnvelopeConfig::radius),
            Codec.DOUBLE.fieldOf("height").forGetter(EnvelopeConfig::height),
            Codec.DOUBLE.fieldOf("offset").forGetter(EnvelopeConfig::offset),
            Codec.DOUBLE.fieldOf("squash").forGetter(EnvelopeConfig::squash),
            Codec.INT.fieldOf("lumps").forGetter(EnvelopeConfig::lumps)
    ).apply(i, EnvelopeConfig::new));
}
