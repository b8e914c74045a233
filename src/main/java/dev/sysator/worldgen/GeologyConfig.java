/*
 * Decodes a geology configuration from serialized data using Mojang's codec library. Each nested
 * record owns a RecordCodecBuilder codec that maps snake_case keys onto its components. The
 * top-level CODEC composes those codecs under the keys provinces, voronoi, derive, couple,
 * orogeny, route and wind, and ProvinceSpec in turn nests Band's codec for its strata list. EMPTY
 * is a hand-built instance that bypasses decoding; of its parts, only WindDials.EMPTY also serves
 * as a decode default.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Data-driven geology: the province catalog and the tuning dials, decoded from data
 * so that province sizing and dials stay out of code.
 */
public record GeologyConfig(
        List<ProvinceSpec> provinces,
        VoronoiDials voronoi,
        DeriveDials derive,
        CoupleDials couple,
        OrogenyDials orogeny,
        RouteDials route,
        WindDials wind) {

    /** Wind field dials; the default has zero speed and spread. */
    public record WindDials(int salt, double speedMin, double speedMax, double angleSpread) {
        /**
         * Each group entry is handed to WindDials::new by position, so entry order must follow
         * component order. All four keys are required inside a wind object, though the object as a
         * whole may be absent (see the top-level CODEC).
         */
        public static final Codec<WindDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("salt").forGetter(WindDials::salt),
                Codec.DOUBLE.fieldOf("speed_min").forGetter(WindDials::speedMin),
                Codec.DOUBLE.fieldOf("speed_max").forGetter(WindDials::speedMax),
                Codec.DOUBLE.fieldOf("angle_spread").forGetter(WindDials::angleSpread)
        ).apply(i, WindDials::new));

        /**
         * Serves both as the top-level default when the wind key is missing and as the wind part
         * of GeologyConfig.EMPTY, so a config without wind decodes with salt 111 and zero speed
         * range and spread.
         */
        public static final WindDials EMPTY = new WindDials(111, 0, 0, 0);
    }

    /** The channel routing dials; the saddle dials are optional and default to 0. */
    public record RouteDials(double hardGain, double oceanPull, double saddleGain, int saddleProbe) {
        /**
         * hard_gain and ocean_pull are required, so a route object lacking either fails to decode.
         * A route written as {hard_gain: 1.5, ocean_pull: 0.2} decodes to RouteDials(1.5, 0.2,
         * 0.0, 0).
         */
        public static final Codec<RouteDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("hard_gain").forGetter(RouteDials::hardGain),
                Codec.DOUBLE.fieldOf("ocean_pull").forGetter(RouteDials::oceanPull),
                Codec.DOUBLE.optionalFieldOf("saddle_gain", 0.0).forGetter(RouteDials::saddleGain),
                Codec.INT.optionalFieldOf("saddle_probe", 0).forGetter(RouteDials::saddleProbe)
        ).apply(i, RouteDials::new));
    }

    /** A catalog entry: a geology kind and its fill. */
    public record ProvinceSpec(String id, int weight, double fertilityBase, double hardness,
                               String soil, boolean karst, List<String> ore,
                               List<Band> strata, String basement) {
        /**
         * Nine required keys map positionally onto the constructor. Because fertilityBase and
         * hardness are both doubles, swapping their group entries would still compile but silently
         * exchange the values. The strata list is decoded entry by entry through Band.CODEC, and
         * ore is a plain list of strings; both keys must be present even when the list is empty.
         */
        public static final Codec<ProvinceSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(ProvinceSpec::id),
                Codec.INT.fieldOf("weight").forGetter(ProvinceSpec::weight),
                Codec.DOUBLE.fieldOf("fertility_base").forGetter(ProvinceSpec::fertilityBase),
                Codec.DOUBLE.fieldOf("hardness").forGetter(ProvinceSpec::hardness),
                Codec.STRING.fieldOf("soil").forGetter(ProvinceSpec::soil),
                Codec.BOOL.fieldOf("karst").forGetter(ProvinceSpec::karst),
                Codec.STRING.listOf().fieldOf("ore").forGetter(ProvinceSpec::ore),
                Band.CODEC.listOf().fieldOf("strata").forGetter(ProvinceSpec::strata),
                Codec.STRING.fieldOf("basement").forGetter(ProvinceSpec::basement)
        ).apply(i, ProvinceSpec::new));
    }

    /** One stratum band, by FAMILY. */
    public record Band(int thickness, String family) {
        /**
         * Both thickness and family are required, and the codec only reads thickness as an
         * integer, placing no bound on its sign or size.
         */
        public static final Codec<Band> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("thickness").forGetter(Band::thickness),
                Codec.STRING.fieldOf("family").forGetter(Band::family)
        ).apply(i, Band::new));
    }

    /** The Voronoi selector dials. */
    public record VoronoiDials(int cellSize, int salt, int intrusionScale, double intrusionChance) {
        /**
         * All four keys are required, so unlike route or orogeny this object has no optional
         * dials, and a partial voronoi block fails to decode.
         */
        public static final Codec<VoronoiDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("cell_size").forGetter(VoronoiDials::cellSize),
                Codec.INT.fieldOf("salt").forGetter(VoronoiDials::salt),
                Codec.INT.fieldOf("intrusion_scale").forGetter(VoronoiDials::intrusionScale),
                Codec.DOUBLE.fieldOf("intrusion_chance").forGetter(VoronoiDials::intrusionChance)
        ).apply(i, VoronoiDials::new));
    }

    /** DERIVED-PROPERTY tuning: regolith depth, exposure, alluvium and weathering. */
    public record DeriveDials(int regolithFlat, int regolithSteep, double slopeSoft, double slopeHard,
                              double exposureGain, double alluviumReach, int alluviumOrderMin,
                              double weatherBase, double weatherTempGain, double weatherHumidGain) {
        /**
         * Ten keys, none optional, mapped in constructor order. A config missing any one of them
         * fails decoding rather than falling back to the values held in EMPTY.
         */
        public static final Codec<DeriveDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("regolith_flat").forGetter(DeriveDials::regolithFlat),
                Codec.INT.fieldOf("regolith_steep").forGetter(DeriveDials::regolithSteep),
                Codec.DOUBLE.fieldOf("slope_soft").forGetter(DeriveDials::slopeSoft),
                Codec.DOUBLE.fieldOf("slope_hard").forGetter(DeriveDials::slopeHard),
                Codec.DOUBLE.fieldOf("exposure_gain").forGetter(DeriveDials::exposureGain),
                Codec.DOUBLE.fieldOf("alluvium_reach").forGetter(DeriveDials::alluviumReach),
                Codec.INT.fieldOf("alluvium_order_min").forGetter(DeriveDials::alluviumOrderMin),
                Codec.DOUBLE.fieldOf("weather_base").forGetter(DeriveDials::weatherBase),
                Codec.DOUBLE.fieldOf("weather_temp_gain").forGetter(DeriveDials::weatherTempGain),
                Codec.DOUBLE.fieldOf("weather_humid_gain").forGetter(DeriveDials::weatherHumidGain)
        ).apply(i, DeriveDials::new));
    }

    /** SURFACE COUPLING tuning: the karst weathering threshold and fertility terms. */
    public record CoupleDials(double karstWeatherMin, double fertilityGain, double alluviumFertBonus,
                              double screeFertPenalty) {
        /**
         * All four keys are required. A missing couple object makes the whole GeologyConfig fail
         * to decode, since only wind has a top-level default.
         */
        public static final Codec<CoupleDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("karst_weather_min").forGetter(CoupleDials::karstWeatherMin),
                Codec.DOUBLE.fieldOf("fertility_gain").forGetter(CoupleDials::fertilityGain),
                Codec.DOUBLE.fieldOf("alluvium_fert_bonus").forGetter(CoupleDials::alluviumFertBonus),
                Codec.DOUBLE.fieldOf("scree_fert_penalty").forGetter(CoupleDials::screeFertPenalty)
        ).apply(i, CoupleDials::new));
    }

    /** The OROGENY field dials; everything after foothill is optional and defaults to 0. */
    public record OrogenyDials(int cell, int salt, double chance, double lift, int width,
                               double foothill, double oceanLift, double trenchDepth, double arcLift,
                               double riftChance, double plateSpeed, double convergeGain,
                               double riftDepth, double riftShoulder, double transformLift) {
        /**
         * Fifteen group entries, close to the sixteen-field limit of RecordCodecBuilder's group,
         * so further orogeny dials would need a nested record. Omitting all nine optional keys
         * yields zero for each, which matches the values EMPTY uses for them.
         */
        public static final Codec<OrogenyDials> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("cell").forGetter(OrogenyDials::cell),
                Codec.INT.fieldOf("salt").forGetter(OrogenyDials::salt),
                Codec.DOUBLE.fieldOf("chance").forGetter(OrogenyDials::chance),
                Codec.DOUBLE.fieldOf("lift").forGetter(OrogenyDials::lift),
                Codec.INT.fieldOf("width").forGetter(OrogenyDials::width),
                Codec.DOUBLE.fieldOf("foothill").forGetter(OrogenyDials::foothill),
                Codec.DOUBLE.optionalFieldOf("ocean_lift", 0.0).forGetter(OrogenyDials::oceanLift),
                Codec.DOUBLE.optionalFieldOf("trench_depth", 0.0).forGetter(OrogenyDials::trenchDepth),
                Codec.DOUBLE.optionalFieldOf("arc_lift", 0.0).forGetter(OrogenyDials::arcLift),
                Codec.DOUBLE.optionalFieldOf("rift_chance", 0.0).forGetter(OrogenyDials::riftChance),
                Codec.DOUBLE.optionalFieldOf("plate_speed", 0.0).forGetter(OrogenyDials::plateSpeed),
                Codec.DOUBLE.optionalFieldOf("converge_gain", 0.0).forGetter(OrogenyDials::convergeGain),
                Codec.DOUBLE.optionalFieldOf("rift_depth", 0.0).forGetter(OrogenyDials::riftDepth),
                Codec.DOUBLE.optionalFieldOf("rift_shoulder", 0.0).forGetter(OrogenyDials::riftShoulder),
                Codec.DOUBLE.optionalFieldOf("transform_lift", 0.0).forGetter(OrogenyDials::transformLift)
        ).apply(i, OrogenyDials::new));
    }

    /**
     * A ready-made instance built directly from constructors, not from CODEC. It has no provinces
     * (an immutable empty list) and fixed non-zero voronoi, derive, couple and orogeny dials. Its
     * route dials are all zero, the same values RouteDials's codec gives its two optional saddle
     * keys.
     */
    public static final GeologyConfig EMPTY =
            new GeologyConfig(List.of(),
                    new VoronoiDials(1536, 27, 384, 0.06),
                    new DeriveDials(4, 0, 0.03, 0.18, 1.0, 2.5, 2, 0.5, 0.25, 0.25),
                    new CoupleDials(0.35, 1.0, 0.2, 0.3),
                    new OrogenyDials(4096, 34, 0.0, 0.0, 320, 1.6, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
                    new RouteDials(0.0, 0.0, 0.0, 0),
                    WindDials.EMPTY);

    /**
     * Only wind is optional here; provinces, voronoi, derive, couple, orogeny and route must all
     * be present, so EMPTY's dial values are never substituted for a missing section. An empty
     * provinces list still decodes, giving a config with no catalog entries.
     */
    public static final Codec<GeologyConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            ProvinceSpec.CODEC.listOf().fieldOf("provinces").forGetter(GeologyConfig::provinces),
            VoronoiDials.CODEC.fieldOf("voronoi").forGetter(GeologyConfig::voronoi),
            DeriveDials.CODEC.fieldOf("derive").forGetter(GeologyConfig::derive),
            CoupleDials.CODEC.fieldOf("couple").forGetter(GeologyConfig::couple),
            OrogenyDials.CODEC.fieldOf("orogeny").forGetter(GeologyConfig::orogeny),
            RouteDials.CODEC.fieldOf("route").forGetter(GeologyConfig::route),
            WindDials.CODEC.optionalFieldOf("wind", WindDials.EMPTY).forGetter(GeologyConfig::wind)
    ).apply(i, GeologyConfig::new));
}
