/*
 * Holds the streambed settings read from data through Mojang serialization codecs: a top-level
 * record of scalars plus a required flow block and optional snap and origin blocks. The snap block
 * nests further xsec, bank, rill, term and ice blocks, and xsec nests a braid block. Each nested
 * record pairs a CODEC that maps snake_case keys to its components with an EMPTY instance, which
 * the enclosing codec supplies when that whole block is absent. Inside a block, keys declared with
 * fieldOf must be present, while optionalFieldOf keys take the literal default written beside
 * them.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Streambed surface knobs.
 */
public record BedConfig(double expSoft, double expHard, double lip,
                        double backwaterSlope, int backwaterReach,
                        double finMin, double finMergeDw, double rillChance,
                        double rillWet, double rillDepth, int rillHops,
                        FlowConfig flow, double sourcePondChance, int springFan,
                        SnapDials snap, OriginDials origin) {

    /**
     * The group lists sixteen fields, the most a RecordCodecBuilder group accepts, so a further
     * top-level setting has to go into a nested record. The getters must stay in constructor order
     * because apply passes the decoded values positionally to BedConfig::new. Keys are separate
     * strings from component names, so renaming a component leaves the data format unchanged, but
     * editing a key string does not.
     */
    public static final Codec<BedConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("bed_exp_soft").forGetter(BedConfig::expSoft),
            Codec.DOUBLE.fieldOf("bed_exp_hard").forGetter(BedConfig::expHard),
            Codec.DOUBLE.fieldOf("bed_lip").forGetter(BedConfig::lip),
            Codec.DOUBLE.fieldOf("backwater_slope").forGetter(BedConfig::backwaterSlope),
            Codec.INT.fieldOf("backwater_reach").forGetter(BedConfig::backwaterReach),
            Codec.DOUBLE.fieldOf("fin_min").forGetter(BedConfig::finMin),
            Codec.DOUBLE.fieldOf("fin_merge_dw").forGetter(BedConfig::finMergeDw),
            Codec.DOUBLE.fieldOf("rill_chance").forGetter(BedConfig::rillChance),
            Codec.DOUBLE.fieldOf("rill_wet").forGetter(BedConfig::rillWet),
            Codec.DOUBLE.fieldOf("rill_depth").forGetter(BedConfig::rillDepth),
            Codec.INT.fieldOf("rill_hops").forGetter(BedConfig::rillHops),
            FlowConfig.CODEC.fieldOf("flow").forGetter(BedConfig::flow),
            Codec.DOUBLE.fieldOf("source_pond_chance").forGetter(BedConfig::sourcePondChance),
            Codec.INT.fieldOf("spring_fan").forGetter(BedConfig::springFan),
            SnapDials.CODEC.optionalFieldOf("snap", SnapDials.EMPTY).forGetter(BedConfig::snap),
            OriginDials.CODEC.optionalFieldOf("origin", OriginDials.EMPTY).forGetter(BedConfig::origin)
    ).apply(i, BedConfig::new));

    /**
     * Snap settings, reached through BedConfig.snap; the six leading scalars must be written in
     * any snap block, and the remaining nine have defaults.
     */
    public record SnapDials(double snapBudget, double snapTurn, double snapCascadeAt,
                            double confRef, double skewAmp, double webWetFloor,
                            XsecDials xsec, BankDials bank, RillDials rill,
                            double snapPerClass, double msinWaveCap,
                            double clearanceAmpFrac, double ampFloorFrac,
                            TermDials term, IceDials ice) {
        /**
         * Fifteen fields, one below the group limit. For example, a snap block holding only the
         * six required keys decodes with xsec, bank and rill set to their EMPTY instances,
         * snap_per_class 0.0, msin_wave_cap 1.0e9, clearance_amp_frac and amp_floor_frac 0.0, and
         * term and ice EMPTY.
         */
        public static final Codec<SnapDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("snap_budget").forGetter(SnapDials::snapBudget),
                Codec.DOUBLE.fieldOf("snap_turn").forGetter(SnapDials::snapTurn),
                Codec.DOUBLE.fieldOf("snap_cascade_at").forGetter(SnapDials::snapCascadeAt),
                Codec.DOUBLE.fieldOf("conf_ref").forGetter(SnapDials::confRef),
                Codec.DOUBLE.fieldOf("skew_amp").forGetter(SnapDials::skewAmp),
                Codec.DOUBLE.fieldOf("web_wet_floor").forGetter(SnapDials::webWetFloor),
                XsecDials.CODEC.optionalFieldOf("xsec", XsecDials.EMPTY).forGetter(SnapDials::xsec),
                BankDials.CODEC.optionalFieldOf("bank", BankDials.EMPTY).forGetter(SnapDials::bank),
                RillDials.CODEC.optionalFieldOf("rill", RillDials.EMPTY).forGetter(SnapDials::rill),
                Codec.DOUBLE.optionalFieldOf("snap_per_class", 0.0).forGetter(SnapDials::snapPerClass),
                Codec.DOUBLE.optionalFieldOf("msin_wave_cap", 1.0e9).forGetter(SnapDials::msinWaveCap),
                Codec.DOUBLE.optionalFieldOf("clearance_amp_frac", 0.0).forGetter(SnapDials::clearanceAmpFrac),
                Codec.DOUBLE.optionalFieldOf("amp_floor_frac", 0.0).forGetter(SnapDials::ampFloorFrac),
                TermDials.CODEC.optionalFieldOf("term", TermDials.EMPTY).forGetter(SnapDials::term),
                IceDials.CODEC.optionalFieldOf("ice", IceDials.EMPTY).forGetter(SnapDials::ice)
        ).apply(i, SnapDials::new));

        /**
         * Used when the bed data has no snap key. Its optional parts match the codec defaults
         * above, including 1.0e9 for msinWaveCap rather than zero, and the six scalars that a
         * written block must give are 0.0 here.
         */
        public static final SnapDials EMPTY = new SnapDials(0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                XsecDials.EMPTY, BankDials.EMPTY, RillDials.EMPTY, 0.0, 1.0e9, 0.0, 0.0, TermDials.EMPTY, IceDials.EMPTY);

        /**
         * Ten settings, every one optional, so an empty term object decodes to the same values as
         * EMPTY.
         */
        public record TermDials(
                double termLake, double termMarsh, double termSinkhole,
                double termWadi, double termGlacier, double concMin,
                double flatMax, double steepMin, double hardMin, int termHops
        ) {
            /**
             * Each double key defaults to 0.0 and term_hops to the integer 0.
             */
            public static final Codec<TermDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("term_lake", 0.0).forGetter(TermDials::termLake),
                    Codec.DOUBLE.optionalFieldOf("term_marsh", 0.0).forGetter(TermDials::termMarsh),
                    Codec.DOUBLE.optionalFieldOf("term_sinkhole", 0.0).forGetter(TermDials::termSinkhole),
                    Codec.DOUBLE.optionalFieldOf("term_wadi", 0.0).forGetter(TermDials::termWadi),
                    Codec.DOUBLE.optionalFieldOf("term_glacier", 0.0).forGetter(TermDials::termGlacier),
                    Codec.DOUBLE.optionalFieldOf("conc_min", 0.0).forGetter(TermDials::concMin),
                    Codec.DOUBLE.optionalFieldOf("flat_max", 0.0).forGetter(TermDials::flatMax),
                    Codec.DOUBLE.optionalFieldOf("steep_min", 0.0).forGetter(TermDials::steepMin),
                    Codec.DOUBLE.optionalFieldOf("hard_min", 0.0).forGetter(TermDials::hardMin),
                    Codec.INT.optionalFieldOf("term_hops", 0).forGetter(TermDials::termHops)
            ).apply(i, TermDials::new));

            /**
             * Same all-zero values the codec gives for an empty object, so leaving out the term
             * block and writing an empty one yield equal records.
             */
            public static final TermDials EMPTY = new TermDials(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
        }

        /**
         * Ice settings; frozenQt is an integer and the other four are doubles.
         */
        public record IceDials(double frozenSheet, int frozenQt, double leadChance,
                               double leadCell, double fallLiquidDrop) {
            /**
             * All five keys are optional with zero defaults, so a block naming only some of them
             * still decodes, with the rest at zero.
             */
            public static final Codec<IceDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("frozen_sheet", 0.0).forGetter(IceDials::frozenSheet),
                    Codec.INT.optionalFieldOf("frozen_qt", 0).forGetter(IceDials::frozenQt),
                    Codec.DOUBLE.optionalFieldOf("lead_chance", 0.0).forGetter(IceDials::leadChance),
                    Codec.DOUBLE.optionalFieldOf("lead_cell", 0.0).forGetter(IceDials::leadCell),
                    Codec.DOUBLE.optionalFieldOf("fall_liquid_drop", 0.0).forGetter(IceDials::fallLiquidDrop)
            ).apply(i, IceDials::new));

            /**
             * Matches the codec defaults; used when the snap block has no ice key.
             */
            public static final IceDials EMPTY = new IceDials(0.0, 0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Rill settings, held by SnapDials; nine of the ten keys are required once a rill block is
     * written.
     */
    public record RillDials(double step, double free, double poolWidths,
                            double perchMax, double manning, double simplify,
                            double snapGain, double backwaterRun,
                            double backwaterLift, double connect) {
        /**
         * Only connect has a default (0.0). The other nine must all appear in a written rill
         * block; only a block that is absent altogether is replaced by EMPTY.
         */
        public static final Codec<RillDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("step").forGetter(RillDials::step),
                Codec.DOUBLE.fieldOf("free").forGetter(RillDials::free),
                Codec.DOUBLE.fieldOf("pool_widths").forGetter(RillDials::poolWidths),
                Codec.DOUBLE.fieldOf("perch_max").forGetter(RillDials::perchMax),
                Codec.DOUBLE.fieldOf("manning").forGetter(RillDials::manning),
                Codec.DOUBLE.fieldOf("simplify").forGetter(RillDials::simplify),
                Codec.DOUBLE.fieldOf("snap_gain").forGetter(RillDials::snapGain),
                Codec.DOUBLE.fieldOf("backwater_run").forGetter(RillDials::backwaterRun),
                Codec.DOUBLE.fieldOf("backwater_lift").forGetter(RillDials::backwaterLift),
                Codec.DOUBLE.optionalFieldOf("connect", 0.0).forGetter(RillDials::connect)
        ).apply(i, RillDials::new));
        /**
         * All ten values are zero, the int literals widening to double; applied when the snap
         * block has no rill key.
         */
        public static final RillDials EMPTY = new RillDials(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Bank settings, held by SnapDials: the first six keys are required in a written block, and
     * the last three default to 0.0.
     */
    public record BankDials(double shoreSoften, double shoreDatum,
                            double shoreAlluvium, double bankRun,
                            double wadeMargin, double fpGrade,
                            double perchReach, double talusSlope,
                            double coverRelate) {
        /**
         * shore_soften through fp_grade use fieldOf and must be present; perch_reach, talus_slope
         * and cover_relate may be left out.
         */
        public static final Codec<BankDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("shore_soften").forGetter(BankDials::shoreSoften),
                Codec.DOUBLE.fieldOf("shore_datum").forGetter(BankDials::shoreDatum),
                Codec.DOUBLE.fieldOf("shore_alluvium").forGetter(BankDials::shoreAlluvium),
                Codec.DOUBLE.fieldOf("bank_run").forGetter(BankDials::bankRun),
                Codec.DOUBLE.fieldOf("wade_margin").forGetter(BankDials::wadeMargin),
                Codec.DOUBLE.fieldOf("fp_grade").forGetter(BankDials::fpGrade),
                Codec.DOUBLE.optionalFieldOf("perch_reach", 0.0).forGetter(BankDials::perchReach),
                Codec.DOUBLE.optionalFieldOf("talus_slope", 0.0).forGetter(BankDials::talusSlope),
                Codec.DOUBLE.optionalFieldOf("cover_relate", 0.0).forGetter(BankDials::coverRelate)
        ).apply(i, BankDials::new));
        /**
         * Zero for all nine, including the six that a written bank block has to state explicitly.
         */
        public static final BankDials EMPTY = new BankDials(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Cross-section settings: five required scalars, four optional scalars with differing
     * defaults, and an optional braid block.
     */
    public record XsecDials(double rampDrag, double perchTaper,
                            double profileDropMax, double profileFree,
                            double benchWeight,
                            double asymAmp, double asymBendRef,
                            double wallFuzz, double cascadeWindow,
                            BraidDials braid) {
        /**
         * Defaults differ by key: asym_bend_ref is 0.35 and cascade_window 1.0e6, while asym_amp
         * and wall_fuzz are 0.0. A missing braid key yields BraidDials.EMPTY.
         */
        public static final Codec<XsecDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("ramp_drag").forGetter(XsecDials::rampDrag),
                Codec.DOUBLE.fieldOf("perch_taper").forGetter(XsecDials::perchTaper),
                Codec.DOUBLE.fieldOf("profile_drop_max").forGetter(XsecDials::profileDropMax),
                Codec.DOUBLE.fieldOf("profile_free").forGetter(XsecDials::profileFree),
                Codec.DOUBLE.fieldOf("bench_weight").forGetter(XsecDials::benchWeight),
                Codec.DOUBLE.optionalFieldOf("asym_amp", 0.0).forGetter(XsecDials::asymAmp),
                Codec.DOUBLE.optionalFieldOf("asym_bend_ref", 0.35).forGetter(XsecDials::asymBendRef),
                Codec.DOUBLE.optionalFieldOf("wall_fuzz", 0.0).forGetter(XsecDials::wallFuzz),
                Codec.DOUBLE.optionalFieldOf("cascade_window", 1.0e6).forGetter(XsecDials::cascadeWindow),
                BraidDials.CODEC.optionalFieldOf("braid", BraidDials.EMPTY).forGetter(XsecDials::braid)
        ).apply(i, XsecDials::new));

        /**
         * Used when the snap block has no xsec key. Unlike the other EMPTY instances it is not all
         * zero: benchWeight is 1.0, and asymBendRef and cascadeWindow carry the codec defaults. So
         * a snap block without xsec yields a bench weight of 1.0, while a written xsec block must
         * state bench_weight itself.
         */
        public static final XsecDials EMPTY = new XsecDials(0, 0, 0, 0, 1.0, 0, 0.35, 0, 1.0e6, BraidDials.EMPTY);

        /**
         * Braid settings, held by XsecDials; all nine keys are optional.
         */
        public record BraidDials(double braidChance, double braidSlopeMax,
                                 double braidCoreFrac, double braidArmMin,
                                 double braidRise, double braidWave,
                                 double braidDuty, double braidEndFade,
                                 double barVegMin) {
            /**
             * bar_veg_min defaults to -1.0 and the other eight keys to 0.0, so an empty braid
             * object decodes equal to EMPTY.
             */
            public static final Codec<BraidDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("braid_chance", 0.0).forGetter(BraidDials::braidChance),
                    Codec.DOUBLE.optionalFieldOf("braid_slope_max", 0.0).forGetter(BraidDials::braidSlopeMax),
                    Codec.DOUBLE.optionalFieldOf("braid_core_frac", 0.0).forGetter(BraidDials::braidCoreFrac),
                    Codec.DOUBLE.optionalFieldOf("braid_arm_min", 0.0).forGetter(BraidDials::braidArmMin),
                    Codec.DOUBLE.optionalFieldOf("braid_rise", 0.0).forGetter(BraidDials::braidRise),
                    Codec.DOUBLE.optionalFieldOf("braid_wave", 0.0).forGetter(BraidDials::braidWave),
                    Codec.DOUBLE.optionalFieldOf("braid_duty", 0.0).forGetter(BraidDials::braidDuty),
                    Codec.DOUBLE.optionalFieldOf("braid_end_fade", 0.0).forGetter(BraidDials::braidEndFade),
                    Codec.DOUBLE.optionalFieldOf("bar_veg_min", -1.0).forGetter(BraidDials::barVegMin)
            ).apply(i, BraidDials::new));
            /**
             * Same values as the codec defaults, including -1.0 for barVegMin.
             */
            public static final BraidDials EMPTY = new BraidDials(0, 0, 0, 0, 0, 0, 0, 0, -1.0);
        }
    }

    /**
     * Origin settings, reached through BedConfig.origin: four required keys and two optional
     * gains.
     */
    public record OriginDials(double hollowGain, double originReach,
                              double seepRingR, double seepRise,
                              double orogenyGain, double twiGain) {
        /**
         * orogeny_gain and twi_gain default to 0.0; the four keys before them must be present in
         * any written origin block.
         */
        public static final Codec<OriginDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("hollow_gain").forGetter(OriginDials::hollowGain),
                Codec.DOUBLE.fieldOf("origin_reach").forGetter(OriginDials::originReach),
                Codec.DOUBLE.fieldOf("seep_ring_r").forGetter(OriginDials::seepRingR),
                Codec.DOUBLE.fieldOf("seep_rise").forGetter(OriginDials::seepRise),
                Codec.DOUBLE.optionalFieldOf("orogeny_gain", 0.0).forGetter(OriginDials::orogenyGain),
                Codec.DOUBLE.optionalFieldOf("twi_gain", 0.0).forGetter(OriginDials::twiGain)
        ).apply(i, OriginDials::new));
        /**
         * All zero; used when the bed data has no origin key.
         */
        public static final OriginDials EMPTY = new OriginDials(0, 0, 0, 0, 0, 0);
    }
}
