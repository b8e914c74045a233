/*
 * Holds the topology layer's tuning values as nested immutable records, each with a Mojang
 * DataFixerUpper codec that maps snake_case keys onto its components in declaration order.
 * Decoding a TopologyConfig fails if any required key is missing, and optional keys or blocks take
 * the defaults named in the codec. The EMPTY constants give complete default sets without any
 * decoding. marginSub() is the only computed value and combines top-level dials with a value
 * nested two records deep, inside basin.accum.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The topology layer dials: the erosion schedule, the waterfall thresholds, the
 * skeleton/ridge geometry and the optional basin, climate, lake and shelf blocks.
 * Optional blocks fall back to their {@code EMPTY} defaults when absent.
 */
public record TopologyConfig(
        double smoothRadius,
        int topoHorizon,
        int basinPad,
        int skelReach,
        double skelAreaMin,
        double ridgeAreaMin,
        int diffusePasses,
        double diffuseK,
        ErosionDials erosion,
        FallsDials falls,
        TableDials table,
        FloodplainDials floodplain,
        BasinDials basin,
        ClimateDials climate,
        LakeDials lake,
        ShelfDials shelf) {

    /**
     * The group lists the sixteen fields in the same order as the record components, because apply
     * passes them positionally to the canonical constructor; swapping two same-typed entries would
     * still compile but would silently cross the values. Sixteen is the largest group size
     * RecordCodecBuilder offers, so a new top-level dial would need to go into a nested record.
     * The erosion, falls, table and floodplain blocks are required even though FloodplainDials has
     * its own EMPTY.
     */
    public static final Codec<TopologyConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("smooth_radius").forGetter(TopologyConfig::smoothRadius),
            Codec.INT.fieldOf("topo_horizon").forGetter(TopologyConfig::topoHorizon),
            Codec.INT.fieldOf("basin_pad").forGetter(TopologyConfig::basinPad),
            Codec.INT.fieldOf("skel_reach").forGetter(TopologyConfig::skelReach),
            Codec.DOUBLE.fieldOf("skel_area_min").forGetter(TopologyConfig::skelAreaMin),
            Codec.DOUBLE.fieldOf("ridge_area_min").forGetter(TopologyConfig::ridgeAreaMin),
            Codec.INT.fieldOf("diffuse_passes").forGetter(TopologyConfig::diffusePasses),
            Codec.DOUBLE.fieldOf("diffuse_k").forGetter(TopologyConfig::diffuseK),
            ErosionDials.CODEC.fieldOf("erosion").forGetter(TopologyConfig::erosion),
            FallsDials.CODEC.fieldOf("falls").forGetter(TopologyConfig::falls),
            TableDials.CODEC.fieldOf("table").forGetter(TopologyConfig::table),
            FloodplainDials.CODEC.fieldOf("floodplain").forGetter(TopologyConfig::floodplain),
            // The remaining blocks are optional and default to EMPTY.
            BasinDials.CODEC.optionalFieldOf("basin", BasinDials.EMPTY).forGetter(TopologyConfig::basin),
            ClimateDials.CODEC.optionalFieldOf("climate", ClimateDials.EMPTY).forGetter(TopologyConfig::climate),
            LakeDials.CODEC.optionalFieldOf("lake", LakeDials.EMPTY).forGetter(TopologyConfig::lake),
            ShelfDials.CODEC.optionalFieldOf("shelf", ShelfDials.EMPTY).forGetter(TopologyConfig::shelf))
            .apply(i, TopologyConfig::new));

    /** Default dial set. */
    public static final TopologyConfig EMPTY = new TopologyConfig(
            32.0, 0, 8, 8, 6.0, 12.0, 3, 0.5,
            new ErosionDials(1.0, 0.5, 1.0, 64.0, 0.6, 0.02, 0.85),
            new FallsDials(0.0, 0.6, 6.0, 2.5, 4.0, 3.0, 3.0, 0.0, 0.0, 0.0),
            new TableDials(0.06, 40.0, 0.0, 6.0, 0.0, 0.0, 4.0, false, 1.0, 1.0, 0),
            FloodplainDials.EMPTY,
            BasinDials.EMPTY,
            ClimateDials.EMPTY,
            LakeDials.EMPTY,
            ShelfDials.EMPTY);

    /** Margin derived from the diffusion passes, the horizon and the widest of the pad/reach dials. */
    public int marginSub() {
        // Adds the diffusion passes plus one and the horizon to the largest of the basin pad, the
        // skeleton reach and the accumulation fill pad. With the EMPTY dials the result is 3 + 1 +
        // 0 + max(8, max(8, 0)) = 12. Because an absent basin block decodes to BasinDials.EMPTY,
        // fillPad is then 0 and never wins the max. A TopologyConfig built directly with a null
        // basin makes this throw NullPointerException.
        return diffusePasses + 1 + topoHorizon
                + Math.max(basinPad, Math.max(skelReach, basin.accum.fillPad));
    }

    /**
     * Basin-scale dials, plus two sub-blocks for accumulation and the drain graph.
     */
    public record BasinDials(
            int catchHops,
            double basinEcology,
            double basinMeanderAmp,
            double basinFuzzAmp,
            double basinRillAmp,
            double ageSpread,
            double tableAgeLean,
            double marchStoneChance,
            double relictAt,
            double basinBlend,
            double floraLeanAmp,
            double bcTrust,
            boolean basinLegacyKey,
            AccumDials accum,
            DrainDials drain) {

        /**
         * If a basin block is present, the first nine keys, catch_hops through relict_at, must all
         * be given. The other six are optional: the three doubles default to 0.0, basin_legacy_key
         * defaults to true, and accum and drain default to their EMPTY sets. A block that omits
         * every optional key therefore matches BasinDials.EMPTY in those six components.
         */
        public static final Codec<BasinDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("catch_hops").forGetter(BasinDials::catchHops),
                Codec.DOUBLE.fieldOf("basin_ecology").forGetter(BasinDials::basinEcology),
                Codec.DOUBLE.fieldOf("basin_meander_amp").forGetter(BasinDials::basinMeanderAmp),
                Codec.DOUBLE.fieldOf("basin_fuzz_amp").forGetter(BasinDials::basinFuzzAmp),
                Codec.DOUBLE.fieldOf("basin_rill_amp").forGetter(BasinDials::basinRillAmp),
                Codec.DOUBLE.fieldOf("age_spread").forGetter(BasinDials::ageSpread),
                Codec.DOUBLE.fieldOf("table_age_lean").forGetter(BasinDials::tableAgeLean),
                Codec.DOUBLE.fieldOf("march_stone_chance").forGetter(BasinDials::marchStoneChance),
                Codec.DOUBLE.fieldOf("relict_at").forGetter(BasinDials::relictAt),
                Codec.DOUBLE.optionalFieldOf("basin_blend", 0.0).forGetter(BasinDials::basinBlend),
                Codec.DOUBLE.optionalFieldOf("flora_lean_amp", 0.0).forGetter(BasinDials::floraLeanAmp),
                Codec.DOUBLE.optionalFieldOf("bc_trust", 0.0).forGetter(BasinDials::bcTrust),
                Codec.BOOL.optionalFieldOf("basin_legacy_key", true).forGetter(BasinDials::basinLegacyKey),
                AccumDials.CODEC.optionalFieldOf("accum", AccumDials.EMPTY).forGetter(BasinDials::accum),
                DrainDials.CODEC.optionalFieldOf("drain", DrainDials.EMPTY).forGetter(BasinDials::drain))
                .apply(i, BasinDials::new));

        /**
         * All values are zero except relictAt, which is 2.0, and basinLegacyKey, which is true to
         * match the codec default.
         */
        public static final BasinDials EMPTY =
                new BasinDials(0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 0.0, 0.0, 0.0, true,
                        AccumDials.EMPTY, DrainDials.EMPTY);
    }

    /** The drain-graph dials. */
    public record DrainDials(double supportArea, double rillSpan, String fillMode,
                             double breachCostMax, double areaRefC, double descentLimit,
                             int approachRun) {
        /**
         * Every key is required, so a drain block that is present must list all seven. Only a
         * drain block that is missing altogether falls back to EMPTY.
         */
        public static final Codec<DrainDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("support_area").forGetter(DrainDials::supportArea),
                Codec.DOUBLE.fieldOf("rill_span").forGetter(DrainDials::rillSpan),
                Codec.STRING.fieldOf("fill_mode").forGetter(DrainDials::fillMode),
                Codec.DOUBLE.fieldOf("breach_cost_max").forGetter(DrainDials::breachCostMax),
                Codec.DOUBLE.fieldOf("area_ref_c").forGetter(DrainDials::areaRefC),
                Codec.DOUBLE.fieldOf("descent_limit").forGetter(DrainDials::descentLimit),
                Codec.INT.fieldOf("approach_run").forGetter(DrainDials::approachRun))
                .apply(i, DrainDials::new));

        /**
         * fillMode here is the string "off", the same default string AccumDials.EMPTY uses.
         */
        public static final DrainDials EMPTY = new DrainDials(8.0, 4.0, "off", 32.0, 16.0, 3.0, 3);
    }

    /** The accumulation stage's dials; the default {@code fillMode} is "off". */
    public record AccumDials(String fillMode, int fillPad, double breachMaxDrop) {
        /**
         * All three keys are required once an accum block is present. fill_pad feeds the max in
         * marginSub, so raising it above both basin_pad and skel_reach widens the margin.
         */
        public static final Codec<AccumDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("fill_mode").forGetter(AccumDials::fillMode),
                Codec.INT.fieldOf("fill_pad").forGetter(AccumDials::fillPad),
                Codec.DOUBLE.fieldOf("breach_max_drop").forGetter(AccumDials::breachMaxDrop))
        .apply(i, AccumDials::new));

        /**
         * fillPad is 0, so the default accumulation stage never adds to marginSub.
         */
        public static final AccumDials EMPTY = new AccumDials("off", 0, 8.0);
    }

    /**
     * Has no EMPTY constant; the only default set is the inline instance passed in
     * TopologyConfig.EMPTY.
     */
    public record ErosionDials(
            double age,
            double mExp,
            double nExp,
            double areaRef,
            double hardCutGain,
            double channelHeadAt,
            double headThin) {
        /**
         * All seven keys are required, and the erosion block itself is required at the top level,
         * so every decoded config must spell out the full schedule.
         */
        public static final Codec<ErosionDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("age").forGetter(ErosionDials::age),
                Codec.DOUBLE.fieldOf("m_exp").forGetter(ErosionDials::mExp),
                Codec.DOUBLE.fieldOf("n_exp").forGetter(ErosionDials::nExp),
                Codec.DOUBLE.fieldOf("area_ref").forGetter(ErosionDials::areaRef),
                Codec.DOUBLE.fieldOf("hard_cut_gain").forGetter(ErosionDials::hardCutGain),
                Codec.DOUBLE.fieldOf("channel_head_at").forGetter(ErosionDials::channelHeadAt),
                Codec.DOUBLE.fieldOf("head_thin").forGetter(ErosionDials::headThin))
                .apply(i, ErosionDials::new));
    }

    /**
     * Like ErosionDials, this has no EMPTY; the default set is built inline in
     * TopologyConfig.EMPTY, with fallChance and the last three values at 0.0.
     */
    public record FallsDials(
            double fallChance,
            double fallHardMin,
            double fallDropMin,
            double fallOverhang,
            double plungeR,
            double alcoveDepth,
            double fallWidthMax,
            double fallConfluenceResidualMax,
            double cataractChance,
            double cataractWidthMax) {
        /**
         * The first seven keys are required. The confluence-residual and both cataract keys
         * default to 0.0, the same values TopologyConfig.EMPTY uses, so a falls block that omits
         * them decodes to the same trailing values.
         */
        public static final Codec<FallsDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("fall_chance").forGetter(FallsDials::fallChance),
                Codec.DOUBLE.fieldOf("fall_hard_min").forGetter(FallsDials::fallHardMin),
                Codec.DOUBLE.fieldOf("fall_drop_min").forGetter(FallsDials::fallDropMin),
                Codec.DOUBLE.fieldOf("fall_overhang").forGetter(FallsDials::fallOverhang),
                Codec.DOUBLE.fieldOf("plunge_r").forGetter(FallsDials::plungeR),
                Codec.DOUBLE.fieldOf("alcove_depth").forGetter(FallsDials::alcoveDepth),
                Codec.DOUBLE.fieldOf("fall_width_max").forGetter(FallsDials::fallWidthMax),
                Codec.DOUBLE.optionalFieldOf("fall_confluence_residual_max", 0.0)
                        .forGetter(FallsDials::fallConfluenceResidualMax),
                Codec.DOUBLE.optionalFieldOf("cataract_chance", 0.0)
                        .forGetter(FallsDials::cataractChance),
                Codec.DOUBLE.optionalFieldOf("cataract_width_max", 0.0)
                        .forGetter(FallsDials::cataractWidthMax))
                .apply(i, FallsDials::new));
    }

    /** The lake dials. */
    public record LakeDials(
            double levelset,
            double coreFrac,
            double outReach,
            double sinkBand,
            double islandHeadroom,
            double shoreBand) {

        /**
         * Declared before CODEC, which is harmless because neither initializer reads the other.
         * coreFrac (0.35) and sinkBand (6.0) are nonzero defaults, while the other four are zero.
         */
        public static final LakeDials EMPTY = new LakeDials(0.0, 0.35, 0.0, 6.0, 0.0, 0.0);

        /**
         * All six keys are required inside a lake block. Only leaving out the whole block falls
         * back to EMPTY.
         */
        public static final Codec<LakeDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("levelset").forGetter(LakeDials::levelset),
                Codec.DOUBLE.fieldOf("core_frac").forGetter(LakeDials::coreFrac),
                Codec.DOUBLE.fieldOf("out_reach").forGetter(LakeDials::outReach),
                Codec.DOUBLE.fieldOf("sink_band").forGetter(LakeDials::sinkBand),
                Codec.DOUBLE.fieldOf("island_headroom").forGetter(LakeDials::islandHeadroom),
                Codec.DOUBLE.fieldOf("shore_band").forGetter(LakeDials::shoreBand)).apply(i, LakeDials::new));
    }

    /** The subaqueous-shelf dials. */
    public record ShelfDials(
            double shelfReach,
            double shelfDepthMax,
            double shelfRelictDepth,
            double shelfWidthTaper) {

        /**
         * shelfReach defaults to 0.0, while the depth and taper defaults are nonzero, at 24.0, 4.0
         * and 0.5.
         */
        public static final ShelfDials EMPTY = new ShelfDials(0.0, 24.0, 4.0, 0.5);

        /**
         * All four keys are required once a shelf block is present.
         */
        public static final Codec<ShelfDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("shelf_reach").forGetter(ShelfDials::shelfReach),
                Codec.DOUBLE.fieldOf("shelf_depth_max").forGetter(ShelfDials::shelfDepthMax),
                Codec.DOUBLE.fieldOf("shelf_relict_depth").forGetter(ShelfDials::shelfRelictDepth),
                Codec.DOUBLE.fieldOf("shelf_width_taper").forGetter(ShelfDials::shelfWidthTaper)).apply(i, ShelfDials::new));
    }

    /**
     * Water-table and spring dials, including floodCaves, the only boolean among them, and
     * rimSweep, the only int.
     */
    public record TableDials(
            double tableDecay,
            double tableDepthMax,
            double springBand,
            double springTwiMin,
            double springChance,
            double basinLakeAgeMax,
            double basinLakeFreeboard,
            boolean floodCaves,
            double sumpKarstMul,
            double sumpRadiusMul,
            int rimSweep) {
        /**
         * The first eight keys are required, including the boolean flood_caves. The two sump
         * multipliers default to 1.0 and rim_sweep to 0, which are the values TopologyConfig.EMPTY
         * passes for them too.
         */
        public static final Codec<TableDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("table_decay").forGetter(TableDials::tableDecay),
                Codec.DOUBLE.fieldOf("table_depth_max").forGetter(TableDials::tableDepthMax),
                Codec.DOUBLE.fieldOf("spring_band").forGetter(TableDials::springBand),
                Codec.DOUBLE.fieldOf("spring_twi_min").forGetter(TableDials::springTwiMin),
                Codec.DOUBLE.fieldOf("spring_chance").forGetter(TableDials::springChance),
                Codec.DOUBLE.fieldOf("basin_lake_age_max").forGetter(TableDials::basinLakeAgeMax),
                Codec.DOUBLE.fieldOf("basin_lake_freeboard").forGetter(TableDials::basinLakeFreeboard),
                Codec.BOOL.fieldOf("flood_caves").forGetter(TableDials::floodCaves),
                Codec.DOUBLE.optionalFieldOf("sump_karst_mul", 1.0).forGetter(TableDials::sumpKarstMul),
                Codec.DOUBLE.optionalFieldOf("sump_radius_mul", 1.0).forGetter(TableDials::sumpRadiusMul),
                Codec.INT.optionalFieldOf("rim_sweep", 0).forGetter(TableDials::rimSweep))
                .apply(i, TableDials::new));
    }

    /** The floodplain dials. */
    public record FloodplainDials(
            double floodHalfBase,
            double floodHalfGain,
            double floodAgeGain,
            double eroRef,
            double terracePitch,
            int terraceMax,
            double floorLift,
            double overbankGain) {
        /**
         * All eight keys are required. Even though this EMPTY exists, the top-level codec reads
         * floodplain as a required block, so EMPTY is reached only through TopologyConfig.EMPTY or
         * direct construction.
         */
        public static final Codec<FloodplainDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("flood_half_base").forGetter(FloodplainDials::floodHalfBase),
                Codec.DOUBLE.fieldOf("flood_half_gain").forGetter(FloodplainDials::floodHalfGain),
                Codec.DOUBLE.fieldOf("flood_age_gain").forGetter(FloodplainDials::floodAgeGain),
                Codec.DOUBLE.fieldOf("ero_ref").forGetter(FloodplainDials::eroRef),
                Codec.DOUBLE.fieldOf("terrace_pitch").forGetter(FloodplainDials::terracePitch),
                Codec.INT.fieldOf("terrace_max").forGetter(FloodplainDials::terraceMax),
                Codec.DOUBLE.fieldOf("floor_lift").forGetter(FloodplainDials::floorLift),
                Codec.DOUBLE.fieldOf("overbank_gain").forGetter(FloodplainDials::overbankGain))
                .apply(i, FloodplainDials::new));

        /** All dials zero. */
        public static final FloodplainDials EMPTY = new FloodplainDials(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** The climate dials. */
    public record ClimateDials(
            double rainBase,
            double oceanPickup,
            double oroRef,
            double shedFrac,
            double landDecay,
            double rainGain,
            double lakeDryAt,
            double infilRef,
            double tableRainGain,
            double springRainFloor,
            double springRainGain,
            double poolRainGain) {
        /**
         * All twelve keys are required inside a climate block. An absent block becomes EMPTY at
         * the top level.
         */
        public static final Codec<ClimateDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("rain_base").forGetter(ClimateDials::rainBase),
                Codec.DOUBLE.fieldOf("ocean_pickup").forGetter(ClimateDials::oceanPickup),
                Codec.DOUBLE.fieldOf("oro_ref").forGetter(ClimateDials::oroRef),
                Codec.DOUBLE.fieldOf("shed_frac").forGetter(ClimateDials::shedFrac),
                Codec.DOUBLE.fieldOf("land_decay").forGetter(ClimateDials::landDecay),
                Codec.DOUBLE.fieldOf("rain_gain").forGetter(ClimateDials::rainGain),
                Codec.DOUBLE.fieldOf("lake_dry_at").forGetter(ClimateDials::lakeDryAt),
                Codec.DOUBLE.fieldOf("infil_ref").forGetter(ClimateDials::infilRef),
                Codec.DOUBLE.fieldOf("table_rain_gain").forGetter(ClimateDials::tableRainGain),
                Codec.DOUBLE.fieldOf("spring_rain_floor").forGetter(ClimateDials::springRainFloor),
                Codec.DOUBLE.fieldOf("spring_rain_gain").forGetter(ClimateDials::springRainGain),
                Codec.DOUBLE.fieldOf("pool_rain_gain").forGetter(ClimateDials::poolRainGain))
                .apply(i, ClimateDials::new));

        /**
         * Only oroRef (32.0) and infilRef (1.0) are nonzero; every gain, base and threshold is
         * 0.0.
         */
        public static final ClimateDials EMPTY = new ClimateDials(0.0, 0.0, 32.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0,
                0.0, 0.0);
    }

}
