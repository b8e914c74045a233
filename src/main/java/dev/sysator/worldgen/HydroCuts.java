/*
 * Groups the river, lake and shore tuning values into one immutable record that is decoded from
 * data through Mojang's serialization codecs. Six scalars are required. A file that lacks any of
 * them fails to decode. The remaining scalars and the four nested dial records fall back to zero,
 * or to the matching ZERO constant, so a minimal file needs only the six required keys. Each
 * nested record owns its own CODEC and ZERO, and the outer CODEC combines them under the keys
 * bathy, reach, fallsbio and shore.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Hand-tuned thresholds and amplitudes for rivers, lakes and shores, in one
 *  codec-backed record. Every field after {@code karst_chance}, and each nested
 *  dial group, is optional and defaults to zero. */
public record HydroCuts(
        double deltaCut,
        double torrentSlope, double braidedSlope, double tarnRise,
        int backwaterOrder, double karstChance,
        double riftLakeCut,     // optional, 0 when absent
        double cenoteRMax,      // optional, 0 when absent
        double mereRMin,        // optional, 0 when absent
        double mereDepthMax,    // optional, 0 when absent
        int calderaMask,        // optional, 0 when absent
        BathyDials bathy,
        ReachDials reach,
        FallsBioDials fallsbio,
        ShoreDials shore) {

    /**
     * HydroCuts::new receives the decoded values by position, so the order of the group entries
     * must match the order of the record components. Swapping two entries of the same type would
     * still compile but would silently swap the values. The group already holds fifteen of the
     * sixteen fields that RecordCodecBuilder's group accepts.
     */
    public static final Codec<HydroCuts> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.fieldOf("delta_cut").forGetter(HydroCuts::deltaCut),
                    Codec.DOUBLE.fieldOf("torrent_slope").forGetter(HydroCuts::torrentSlope),
                    Codec.DOUBLE.fieldOf("braided_slope").forGetter(HydroCuts::braidedSlope),
                    Codec.DOUBLE.fieldOf("tarn_rise").forGetter(HydroCuts::tarnRise),
                    Codec.INT.fieldOf("backwater_order").forGetter(HydroCuts::backwaterOrder),
                    Codec.DOUBLE.fieldOf("karst_chance").forGetter(HydroCuts::karstChance),
                    // Optional with a default of 0, so older files without these
                    // entries still decode.
                    Codec.DOUBLE.optionalFieldOf("rift_lake_cut", 0.0).forGetter(HydroCuts::riftLakeCut),
                    Codec.DOUBLE.optionalFieldOf("cenote_r_max", 0.0).forGetter(HydroCuts::cenoteRMax),
                    Codec.DOUBLE.optionalFieldOf("mere_r_min", 0.0).forGetter(HydroCuts::mereRMin),
                    Codec.DOUBLE.optionalFieldOf("mere_depth_max", 0.0).forGetter(HydroCuts::mereDepthMax),
                    Codec.INT.optionalFieldOf("caldera_mask", 0).forGetter(HydroCuts::calderaMask),
                    BathyDials.CODEC.optionalFieldOf("bathy", BathyDials.ZERO).forGetter(HydroCuts::bathy),
                    ReachDials.CODEC.optionalFieldOf("reach", ReachDials.ZERO).forGetter(HydroCuts::reach),
                    FallsBioDials.CODEC.optionalFieldOf("fallsbio", FallsBioDials.ZERO).forGetter(HydroCuts::fallsbio),
                    ShoreDials.CODEC.optionalFieldOf("shore", ShoreDials.ZERO).forGetter(HydroCuts::shore))
            .apply(i, HydroCuts::new));

    /** Bathymetry dials; all zero when absent. */
    public record BathyDials(double shelfD,
                             double slopeD,
                             double trenchLift, double riseLift) {
        /**
         * The outer codec uses this record when the bathy key is absent. On encoding, a bathy
         * value equal to ZERO is left out, because record equality compares each component.
         */
        public static final BathyDials ZERO = new BathyDials(0, 0, 0, 0);
        /**
         * Once a bathy object is present, all four of its keys are required. A partial object such
         * as one with only shelf_d fails to decode; it does not fill the missing keys with zeros.
         */
        public static final Codec<BathyDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("shelf_d").forGetter(BathyDials::shelfD),
                Codec.DOUBLE.fieldOf("slope_d").forGetter(BathyDials::slopeD),
                Codec.DOUBLE.fieldOf("trench_lift").forGetter(BathyDials::trenchLift),
                Codec.DOUBLE.fieldOf("rise_lift").forGetter(BathyDials::riseLift))
                .apply(i, BathyDials::new));
    }

    /** River reach dials; all zero when absent. */
    public record ReachDials(double sectionScale, double rapidSlope, double wadeSlope) {
        /**
         * The outer codec uses this record when the reach key is missing. It holds the three reach
         * values in component order.
         */
        public static final ReachDials ZERO = new ReachDials(0, 0, 0);
        /**
         * Inside a present reach object, section_scale, rapid_slope and wade_slope are all
         * required.
         */
        public static final Codec<ReachDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("section_scale").forGetter(ReachDials::sectionScale),
                Codec.DOUBLE.fieldOf("rapid_slope").forGetter(ReachDials::rapidSlope),
                Codec.DOUBLE.fieldOf("wade_slope").forGetter(ReachDials::wadeSlope))
                .apply(i, ReachDials::new));
    }

    /** Waterfall and gorge dials; all zero when absent. */
    public record FallsBioDials(double gorgeR, double mistR, double dropMin) {
        /**
         * The outer codec uses this record when the fallsbio key is absent.
         */
        public static final FallsBioDials ZERO = new FallsBioDials(0, 0, 0);
        /**
         * Inside a present fallsbio object, gorge_r, mist_r and drop_min must all appear, or
         * decoding fails.
         */
        public static final Codec<FallsBioDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("gorge_r").forGetter(FallsBioDials::gorgeR),
                Codec.DOUBLE.fieldOf("mist_r").forGetter(FallsBioDials::mistR),
                Codec.DOUBLE.fieldOf("drop_min").forGetter(FallsBioDials::dropMin))
                .apply(i, FallsBioDials::new));
    }

    /** Shore dials; all zero when absent. */
    public record ShoreDials(double reliefCut,
                             double hardMin,
                             double inciseCut,
                             double isleRingR, double isleBeachRise,
                             double gateC, double seaC,
                             double mouthLushK) {
        /**
         * It holds eight zeros in component order, matching the eight arguments of the canonical
         * constructor.
         */
        public static final ShoreDials ZERO = new ShoreDials(0, 0, 0, 0, 0, 0, 0, 0);
        /**
         * Only mouth_lush_k may be left out of a present shore object. The other seven keys are
         * required, so an object that supplies only mouth_lush_k fails to decode.
         */
        public static final Codec<ShoreDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("relief_cut").forGetter(ShoreDials::reliefCut),
                Codec.DOUBLE.fieldOf("hard_min").forGetter(ShoreDials::hardMin),
                Codec.DOUBLE.fieldOf("incise_cut").forGetter(ShoreDials::inciseCut),
                Codec.DOUBLE.fieldOf("isle_ring_r").forGetter(ShoreDials::isleRingR),
                Codec.DOUBLE.fieldOf("isle_beach_rise").forGetter(ShoreDials::isleBeachRise),
                Codec.DOUBLE.fieldOf("gate_c").forGetter(ShoreDials::gateC),
                Codec.DOUBLE.fieldOf("sea_c").forGetter(ShoreDials::seaC),
                // Optional with a default of 0.
                Codec.DOUBLE.optionalFieldOf("mouth_lush_k", 0.0)
                        .forGetter(ShoreDials::mouthLushK))
                .apply(i, ShoreDials::new));
    }
}
