/*
 * Holds the immutable river generation settings and their codec. The record codec decodes sixteen
 * required fields and gives the last two fields default values. Two nested mapPair layers then add
 * the optional tip_frac and width_ladder fields, and xmap through rebuild replaces the defaults
 * with the decoded values. Encoding splits a config back into the same nested pairs. corridorMax
 * derives a width bound from widthMax and bank.
 */
package dev.sysator.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record RiverConfig(
        int spacing,
        double springChance,
        int horizon,
        double widthBase,
        double widthMax,
        double depthBase,
        double depthMax,
        double bank,
        double levee,
        double meander,
        double lakeRadius,
        double riverLakeChance,
        int seaLevel,
        boolean dryCaves,
        DeepConfig deep,
        TerrainField terrain,
        double tipFrac,
        WidthLadder widthLadder) {

    /**
     * This is the default for tip_frac when the field is absent, and the placeholder written by
     * the inner decoder before rebuild runs.
     */
    private static final double TIP_FRAC_KILL = 0.35;

    /**
     * The group here holds sixteen fields; tipFrac and widthLadder are carried in the outer pairs,
     * so the inner constructor call fills them with default values.
     */
    public static final Codec<RiverConfig> CODEC = Codec.mapPair(Codec.mapPair(RecordCodecBuilder.<RiverConfig>mapCodec(i -> i
            .group(Codec.INT.fieldOf("spacing").forGetter(RiverConfig::spacing),
                    Codec.DOUBLE.fieldOf("spring_chance").forGetter(RiverConfig::springChance),
                    Codec.INT.fieldOf("horizon").forGetter(RiverConfig::horizon),
                    Codec.DOUBLE.fieldOf("width_base").forGetter(RiverConfig::widthBase),
                    Codec.DOUBLE.fieldOf("width_max").forGetter(RiverConfig::widthMax),
                    Codec.DOUBLE.fieldOf("depth_base").forGetter(RiverConfig::depthBase),
                    Codec.DOUBLE.fieldOf("depth_max").forGetter(RiverConfig::depthMax),
                    Codec.DOUBLE.fieldOf("bank").forGetter(RiverConfig::bank),
                    Codec.DOUBLE.fieldOf("levee").forGetter(RiverConfig::levee),
                    Codec.DOUBLE.fieldOf("meander").forGetter(RiverConfig::meander),
                    Codec.DOUBLE.fieldOf("lake_radius").forGetter(RiverConfig::lakeRadius),
                    Codec.DOUBLE.fieldOf("river_lake_chance").forGetter(RiverConfig::riverLakeChance),
                    Codec.INT.fieldOf("sea_level").forGetter(RiverConfig::seaLevel),
                    Codec.BOOL.fieldOf("dry_caves").forGetter(RiverConfig::dryCaves),
                    DeepConfig.CODEC.fieldOf("deep").forGetter(RiverConfig::deep),
                    TerrainField.CODEC.fieldOf("terrain").forGetter(RiverConfig::terrain))
            .apply(i, (spacing, springChance, horizon, widthBase, widthMax,
                       depthBase, depthMax, bank, levee, meander,
                       lakeRadius, riverLakeChance, seaLevel, dryCaves, deep, terrain) ->
                    new RiverConfig(spacing, springChance, horizon, widthBase, widthMax,
                            depthBase, depthMax, bank, levee, meander,
                            lakeRadius, riverLakeChance, seaLevel, dryCaves, deep, terrain,
                            TIP_FRAC_KILL, WidthLadder.KILL))),
            Codec.DOUBLE.optionalFieldOf("tip_frac", TIP_FRAC_KILL)),
            WidthLadder.CODEC.optionalFieldOf("width_ladder", WidthLadder.KILL))
            .xmap(p -> rebuild(p.getFirst().getFirst(), p.getFirst().getSecond(), p.getSecond()),
                    cfg -> Pair.of(Pair.of(cfg, cfg.tipFrac()), cfg.widthLadder()))
            .codec();

    /**
     * Copies every field from base except the last two, which come from the outer pair values.
     */
    private static RiverConfig rebuild(RiverConfig base, double tipFrac, WidthLadder widthLadder) {
        return new RiverConfig(base.spacing(), base.springChance(), base.horizon(),
                base.widthBase(), base.widthMax(), base.depthBase(), base.depthMax(),
                base.bank(), base.levee(), base.meander(), base.lakeRadius(),
                base.riverLakeChance(), base.seaLevel(), base.dryCaves(),
                base.deep(), base.terrain(), tipFrac, widthLadder);
    }

    public double corridorMax() {
        // The result is linear in widthMax and bank; for example, widthMax = 10 and bank = 6 give
        // (40 + 6 + 110) * 1.4 + 4 = 222.4.
        return (widthMax * 1.6 * 2.5 + bank + 110.0) * 1.4 + 4.0;
    }
}
