package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * The foliage crown of a branching tree.
 *
 * <ul>
 *   <li>{@code leafRadius} &mdash; leaf radius around each attractor, in blocks.</li>
 *   <li>{@code weep} &mdash; how much of the foliage droops.</li>
 *   <li>{@code clumps} / {@code clumpRadius} &mdash; leaf clumps and their radius.</li>
 *   <li>{@code vine}/{@code vineLength} &mdash; the hanging vine block and its length.</li>
 *   <li>{@code form} &mdash; how the crown is carved; one of {@link #FORMS}, {@code blob}
 *       by default. An unknown form fails in the codec.</li>
 *   <li>{@code clumpTaper} &mdash; taper of the clumps, 0 by default.</li>
 * </ul>
 */
public record CrownConfig(
        double leafRadius,
        double weep,
        int clumps,
        double clumpRadius,
        double sparsity,
        int strands,
        BlockStateProvider vine,
        double vineLength,
        String form,
        double clumpTaper
) {
    /** The closed set of crown forms. */
    public static final List<String> FORMS = List.of("blob", "spray", "frond", "plate", "tuft", "none");

    /**
     * The "blob" default from the codec below never passes through this check, so it must stay in
     * FORMS.
     */
    private static final Codec<String> FORM_CODEC = Codec.STRING.validate(f ->
            FORMS.contains(f) ? DataResult.success(f)
                    : DataResult.error(() -> "unknown crown form '" + f + "' — this jar knows " + FORMS));

    /**
     * Only form and clump_taper are optional. Every other key, including vine, is required.
     */
    public static final Codec<CrownConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("leaf_radius").forGetter(CrownConfig::leafRadius),
            Codec.DOUBLE.fieldOf("weep").forGetter(CrownConfig::weep),
            Codec.INT.fieldOf("clumps").forGetter(CrownConfig::clumps),
            Codec.DOUBLE.fieldOf("clump_radius").forGetter(CrownConfig::clumpRadius),
            Codec.DOUBLE.fieldOf("sparsity").forGetter(CrownConfig::sparsity),
            Codec.INT.fieldOf("strands").forGetter(CrownConfig::strands),
            BlockStateProvider.CODEC.fieldOf("vine").forGetter(CrownConfig::vine),
            Codec.DOUBLE.fieldOf("vine_length").forGetter(CrownConfig::vineLength),
            FORM_CODEC.optionalFieldOf("form", "blob").forGetter(CrownConfig::form),
            Codec.DOUBLE.optionalFieldOf("clump_taper", 0.0).forGetter(CrownConfig::clumpTaper)
    ).apply(i, CrownConfig::new));
}
