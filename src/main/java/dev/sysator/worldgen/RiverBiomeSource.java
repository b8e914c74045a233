/*
 * Chooses the biome for each quart cell by wrapping a base biome source and replacing its answer
 * with configured substitute hosts. getNoiseBiome keeps a per-thread 4×4 cache of column records.
 * On a cache miss, classify fills a record once from the river network, the climate sampler, and
 * the topology and geology fields, and every later height in that column reuses it. Each lookup
 * then tries the underground bands, the base pick through pickAt, an ecotone patch, and the water,
 * isle, shore, bathymetry, zone and montane hosts in that order. Except for the underground hosts,
 * the winner passes through withFauna. The noise helpers depend only on position, salt and scale,
 * so results do not depend on call order.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.LoggerFactory;

/**
 * Wraps a base biome source and swaps in stream, lake, shore, bathymetry, zone, montane and fauna hosts
 * according to the river network and terrain at each column. When the base is a
 * {@link MultiNoiseBiomeSource}, climate is read from the {@link Climate.Sampler} and shifted by the
 * column's offsets before the base is asked for a biome.
 */
public final class RiverBiomeSource extends BiomeSource {

    // biome id → host
    private static Codec<Map<String, Holder<Biome>>> bmap() {
        // Each call builds a fresh codec that maps string keys to decoded biome holders.
        return Codec.unboundedMap(Codec.STRING, Biome.CODEC);
    }

    /** Stream class keys, indexed by {@code Col.wcls} for stream columns. */
    private static final String[] STREAM_CLASS =
            {"brook", "creek", "stream", "river", "grand", "estuary", "torrent", "braided", "rill",
             "wade", "rush", "rapid"};
    /** Lake class keys, indexed by {@code Col.wcls} for lake columns. */
    private static final String[] LAKE_CLASS =
            {"pond", "lake", "backwater", "tarn", "riftlake", "cenote", "mere", "caldera"};

    /** Bathymetry sub-zone keys, indexed by {@code Col.bathy}. */
    private static final String[] BATHY_SUB = {"shelf", "slope", "abyss", "trench", "ridge", "arc", "rise"};

    /** Lakeshore sub-zone for a lake class. */
    private static String shoreSub(int wcls) {
        // Indices 4–7 are the special lake classes in LAKE_CLASS (riftlake, cenote, mere,
        // caldera), each with its own shore sub. Every ordinary class shares "all"; for example,
        // wcls 1 ("lake") gives "all".
        return switch (wcls) {
            case 4 -> "rift";
            case 5 -> "cenote_rim";
            case 6 -> "mere";
            case 7 -> "caldera";
            default -> "all";
        };
    }

    // class → biome id → host
    private static Codec<Map<String, Map<String, Holder<Biome>>>> cmap() {
        // Nests bmap under a second string key, giving the class → biome id → host shape used by
        // streams and lakes.
        return Codec.unboundedMap(Codec.STRING, bmap());
    }

    // zone → sub → biome id → host
    private static Codec<Map<String, Map<String, Map<String, Holder<Biome>>>>> zmap() {
        return Codec.unboundedMap(Codec.STRING, cmap());
    }

    /**
     * apply passes the decoded values to RiverBiomeSource::new by position, so the group order
     * must match the constructor's parameter order. Every field except mood uses fieldOf, so a
     * config missing any of them fails to decode.
     */
    public static final MapCodec<RiverBiomeSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    BiomeSource.CODEC.fieldOf("base").forGetter(s -> s.base),
                    cmap().fieldOf("streams").forGetter(s -> s.streams),
                    cmap().fieldOf("lakes").forGetter(s -> s.lakes),
                    bmap().fieldOf("strand").forGetter(s -> s.strand),
                    bmap().fieldOf("cliffs").forGetter(s -> s.cliffs),
                    bmap().fieldOf("drowned").forGetter(s -> s.drowned),
                    // zone_maps = zone → sub → id → host.
                    zmap().fieldOf("zone_maps").forGetter(s -> s.zoneMaps),
                    // underground = role → host.
                    bmap().fieldOf("underground").forGetter(s -> s.underground),
                    // fauna = biome id → alternate hosts.
                    Codec.unboundedMap(Codec.STRING, Codec.list(Biome.CODEC)).fieldOf("fauna")
                            .forGetter(s -> s.fauna),
                    Codec.DOUBLE.fieldOf("cliff_cut").forGetter(s -> s.cliffCut),
                    Codec.DOUBLE.fieldOf("drown_cut").forGetter(s -> s.drownCut),
                    Codec.DOUBLE.fieldOf("biome_margin").forGetter(s -> s.biomeMargin),
                    ZoneConfig.CODEC.fieldOf("zones").forGetter(s -> s.zones),
                    EcotoneConfig.CODEC.fieldOf("ecotone").forGetter(s -> s.ecotone),
                    // Optional; a missing "mood" decodes to WorldMoodDials.NEUTRAL.
                    WorldMoodDials.CODEC.optionalFieldOf("mood", WorldMoodDials.NEUTRAL).forGetter(s -> s.mood))
                    .apply(i, RiverBiomeSource::new));

    /** Per-column state, filled by {@code classify()} once per (qx,qz). */
    private static final class Col {
        /**
         * Starting value that marks a fresh slot as not yet filled, so the first lookup that lands
         * in it runs classify.
         */
        long key = Long.MIN_VALUE;
        int kind;          // 0 none, 1 stream corridor, 2 lake
        int wcls;          // stream or lake class
        String zone;       // null = none
        String zsub;
        boolean mouth;
        boolean mouthNear; // river mouth within the lush radius scaled by mouthLushK
        double surf;       // terrain surface height
        double macroY;     // macro terrain height
        /**
         * uLo = 1 with uHi = 0 is the empty band written by classify; getNoiseBiome tests by >=
         * uLo && by <= uHi, which no height satisfies then.
         */
        double uLo, uHi, uWY; // underground river band and its water level (uLo > uHi = none)
        double pocketW;    // flooded pocket water level, NaN = none
        /**
         * Both are quantized climate deltas: pickAt adds humQ to humidity and subtracts a faded
         * share of coolQ from temperature.
         */
        long humQ, coolQ;  // humidity boost near water / cooling with elevation
        long region;       // region hash for fauna substitution
        /**
         * Quantized at 10000 units per climate unit and sampled at the quart corner, not at the
         * centre block used for the network.
         */
        long qT, qH, qC, qE, qW; // quantized climate at the column
        long fuzzT, fuzzH; // ecotone and mood climate offsets
        boolean montaneOK;
        long tectQ;        // tectonic erosion offset
        String patchParent;   // biome replaced by the ecotone patch
        Holder<Biome> patchHolder; // ecotone patch host
        int bathy;         // index into BATHY_SUB, -1 = none
        String sect;       // rush/wade/rapid section, null = none
        /**
         * A NaN value makes every relief comparison in the shore branch of getNoiseBiome false.
         */
        double relief16;   // local relief, NaN = not sampled
        double hardness;   // substrate hardness, NaN = not sampled
        boolean isle;      // land ringed by open sea
    }

    /**
     * One 16-slot array of column records per thread, indexed by the low two bits of qx and qz, so
     * a 4×4 block of columns stays cached without locking. Each record is overwritten in place
     * when a new column claims its slot.
     */
    private final ThreadLocal<Col[]> colCache = ThreadLocal.withInitial(() -> {
        Col[] a = new Col[16];
        for (int i = 0; i < 16; i++) a[i] = new Col();
        return a;
    });

    /**
     * Any biome source. Only a MultiNoiseBiomeSource enables the climate offsets and the ecotone
     * patches.
     */
    private final BiomeSource base;
    private final Map<String, Map<String, Holder<Biome>>> streams;   // stream class → biome id → host
    private final Map<String, Map<String, Holder<Biome>>> lakes;     // lake class → biome id → host
    private final Map<String, Holder<Biome>> strand;   // biome id → beach host
    private final Map<String, Holder<Biome>> cliffs;   // biome id → cliff host
    private final Map<String, Holder<Biome>> drowned;  // biome id → drowned host
    private final Map<String, Map<String, Map<String, Holder<Biome>>>> zoneMaps; // zone → sub → id → host
    private final Map<String, Holder<Biome>> underground; // role → underground host
    private final Map<String, List<Holder<Biome>>> fauna; // biome id → alternate hosts
    /**
     * cliffCut and drownCut are block offsets above and below sea level for the shore hosts.
     * biomeMargin widens the wet half-width when classify decides whether a column is water.
     */
    private final double cliffCut, drownCut, biomeMargin;
    private final ZoneConfig zones;
    private final EcotoneConfig ecotone;
    private final WorldMoodDials mood; // per-world climate mood dials

    public RiverBiomeSource(BiomeSource base,
                            Map<String, Map<String, Holder<Biome>>> streams,
                            Map<String, Map<String, Holder<Biome>>> lakes,
                            Map<String, Holder<Biome>> strand,
                            Map<String, Holder<Biome>> cliffs,
                            Map<String, Holder<Biome>> drowned,
                            Map<String, Map<String, Map<String, Holder<Biome>>>> zoneMaps,
                            Map<String, Holder<Biome>> underground,
                            Map<String, List<Holder<Biome>>> fauna,
                            double cliffCut, double drownCut, double biomeMargin,
                            ZoneConfig zones, EcotoneConfig ecotone, WorldMoodDials mood) {
        // Stores the decoded config as given, then publishes this instance through PAINTER. The
        // log call reads the zones.hydro(), ecotone and mood sub-records, so each of them must be
        // non-null here.
        this.ecotone = ecotone;
        this.mood = mood;
        this.base = base;
        this.streams = streams;
        this.lakes = lakes;
        this.strand = strand;
        this.cliffs = cliffs;
        this.drowned = drowned;
        this.zoneMaps = zoneMaps;
        this.underground = underground;
        this.fauna = fauna;
        this.cliffCut = cliffCut;
        this.drownCut = drownCut;
        this.biomeMargin = biomeMargin;
        this.zones = zones;
        // Set during construction, so painter() returns whichever source was constructed last.
        PAINTER = this;
        LoggerFactory.getLogger("sysator-hydrology").info(
                "[sysator] biome source v15.3 (wave J gradient + J.1 quart-exact stipple owner + per-world climate mood + THE NARROW STRAND shore/isle: blend oct {} / speckle oct {}): zones {} maps, streams {} classes, lakes {} classes, hydro(delta {}, torrent {}, braided {}, tarn {}, backwater ord {}, karst {}) lakecuts(rift {}, cenote {}, mere {}/{}, caldera 0x{}) coupling(hum {}, temp {}/block) fauna {} parents, underground {}, blend(amp {} scale {} salt {} gate {} parents {}) speckle(amp {} scale {} gate {}) mood(amp_t {} amp_h {} bias_t {} bias_h {}) bathy(shelf {} slope {} trench {} rise {}) sect(scale {} rapid {} wade {}) gorge(g {} m {}) shore(relief {} hard {} incise {} isle_r {} isle_rise {} mouth_k {})",
                BLEND_OCTAVES, SPECKLE_OCTAVES, zoneMaps.size(), streams.size(), lakes.size(),
                zones.hydro().deltaCut(), zones.hydro().torrentSlope(), zones.hydro().braidedSlope(),
                zones.hydro().tarnRise(), zones.hydro().backwaterOrder(), zones.hydro().karstChance(),
                zones.hydro().riftLakeCut(), zones.hydro().cenoteRMax(), zones.hydro().mereRMin(),
                zones.hydro().mereDepthMax(), Integer.toHexString(zones.hydro().calderaMask()),
                zones.humWetAmp(), zones.tempElevAmp(), fauna.size(), underground.size(),
                ecotone.blendAmp(), ecotone.blendScale(), ecotone.blendSalt(), ecotone.blendGate(),
                ecotone.blends().size(), ecotone.speckle().amp(), ecotone.speckle().scale(),
                ecotone.speckle().gate(),
                mood.ampT(), mood.ampH(), mood.biasT(), mood.biasH(),
                zones.hydro().bathy().shelfD(), zones.hydro().bathy().slopeD(),
                zones.hydro().bathy().trenchLift(), zones.hydro().bathy().riseLift(),
                zones.hydro().reach().sectionScale(), zones.hydro().reach().rapidSlope(),
                zones.hydro().reach().wadeSlope(), zones.hydro().fallsbio().gorgeR(),
                zones.hydro().fallsbio().mistR(), zones.hydro().shore().reliefCut(),
                zones.hydro().shore().hardMin(), zones.hydro().shore().inciseCut(),
                zones.hydro().shore().isleRingR(), zones.hydro().shore().isleBeachRise(),
                zones.hydro().shore().mouthLushK());
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        // Returns the same MAP_CODEC that decoded this source, so it writes back in its own config
        // format.
        return MAP_CODEC;
    }

    /**
     * Merges the base's biomes with every host map, the montane hosts and the optional eco host of
     * each blend entry. distinct drops holders reachable from several maps. Blend and speckle
     * probes without an eco host are picked from the base itself, so they are already covered.
     */
    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Every substitute host must be listed, or it could not be located.
        return Stream.of(
                base.possibleBiomes().stream(),
                streams.values().stream().flatMap(m -> m.values().stream()),
                lakes.values().stream().flatMap(m -> m.values().stream()),
                strand.values().stream(), cliffs.values().stream(), drowned.values().stream(),
                zoneMaps.values().stream().flatMap(z -> z.values().stream()).flatMap(m -> m.values().stream()),
                underground.values().stream(),
                fauna.values().stream().flatMap(List::stream),
                ecotone.montane().values().stream(),
                ecotone.blends().values().stream().flatMap(List::stream)
                        .flatMap(e -> e.eco().stream()) // ecotone patch hosts
        ).flatMap(s -> s).distinct();
    }

    /**
     * Caches holder → id string. ConcurrentHashMap stores no mapping when the function yields
     * null, so an unregistered holder is resolved again on each call and keeps returning null.
     */
    private final ConcurrentHashMap<Holder<Biome>, String> idMemo = new ConcurrentHashMap<>();

    private String idOf(Holder<Biome> b) {
        return idMemo.computeIfAbsent(b, h -> h.unwrapKey()
                .map(k -> k.identifier().toString()).orElse(null));
    }

    /** Keeps a quantized climate value within ±20000. */
    private static long clampQ(long v) {
        // Example: 25000 → 20000 and -30000 → -20000; values inside the range pass unchanged.
        return Math.max(-20000, Math.min(20000, v));
    }

    /** Unit vectors of the isle ring probe, precomputed once. */
    private static final int ISLE_RING_N = 24;
    /**
     * Filled by the static block below with 24 unit vectors at 15° steps.
     */
    private static final double[] ISLE_RING_DX = new double[ISLE_RING_N];
    private static final double[] ISLE_RING_DZ = new double[ISLE_RING_N];
    /** Isle ring radii as fractions of isleRingR. */
    private static final double[] ISLE_RING_RADII_FRAC = {0.5, 1.0};

    /**
     * Length scale, in blocks, of the jitter applied to catchment lookups in classify.
     */
    private static final double CATCH_BLEND_SCALE = 160.0;
    private static final int BLEND_OCTAVES = 3;
    private static final int SPECKLE_OCTAVES = 2;
    /**
     * Scales the noise length per octave, so each octave has half the feature size of the one
     * before.
     */
    private static final double BLEND_LACUNARITY = 0.5;
    /**
     * First extra-octave salts for blend and speckle. octSalt steps from here by 5, so the
     * per-axis +1..+3 offsets never collide with the next octave's salts.
     */
    private static final int BLEND_OCT_SALT = 171;
    private static final int SPECKLE_OCT_SALT = 181;
    /**
     * Salt for the run-section wobble noise in classify.
     */
    private static final int SALT_SECTION = 224;

    static {
        // For example, k = 6 gives 90°, that is (0, 1) up to rounding.
        for (int k = 0; k < ISLE_RING_N; k++) {
            double rad = Math.toRadians(360.0 * k / ISLE_RING_N);
            ISLE_RING_DX[k] = Math.cos(rad);
            ISLE_RING_DZ[k] = Math.sin(rad);
        }
    }

    /** Continentalness at a block position, evaluated directly. */
    private static double continentalnessAt(Climate.Sampler sampler, int x, int z) {
        // Samples at y = 0 with a fresh single-point context. The isle ring probe calls this up to
        // 48 times for one column.
        return sampler.continentalness().compute(new DensityFunction.SinglePointContext(x, 0, z));
    }

    /** Temperature at a block position, evaluated directly. */
    public static double temperatureAt(Climate.Sampler sampler, int x, int z) {
        return sampler.temperature().compute(new DensityFunction.SinglePointContext(x, 0, z));
    }

    /** Quantized ecotone offset for one climate axis: fuzz octave plus dither octave, zero when both are off. */
    private long ecotoneFuzz(int x, int z, int axis) {
        // Axis 0 is temperature and axis 1 is humidity, so each axis reads its own field: the fuzz
        // octave uses fuzzSalt + 0/+1 and the dither octave fuzzSalt + 2/+3; fuzzSalt + 4 is taken
        // by the montane rag in classify. Example: fuzzAmp 0.05 with noise 0.4 adds round(500 ×
        // 0.4) = 200 quantized units.
        long v = 0L;
        if (ecotone.fuzzAmp() > 0) {
            double amp = ecotone.fuzzAmp() * 10000.0, sc = ecotone.fuzzScale();
            v += Math.round(amp * valueNoise2(x, z, ecotone.fuzzSalt() + axis, sc));
        }
        if (ecotone.ditherAmp() > 0) { // dither octave uses salts +2, +3
            double amp = ecotone.ditherAmp() * 10000.0, sc = ecotone.ditherScale();
            v += Math.round(amp * valueNoise2(x, z, ecotone.fuzzSalt() + 2 + axis, sc));
        }
        return v;
    }

    /** Temperature offset: ecotone fuzz plus per-world mood. */
    public long fuzzTAt(Climate.Sampler sampler, int x, int z) {
        // Example: ampT 0.1, mood temperature 0.5 and biasT 0.2 give round(1000 × 0.7) = 700. The
        // clamp caps the mood shift at ±ampT × 10000.
        long v = ecotoneFuzz(x, z, 0);
        if (mood.ampT() > 0)
            v += Math.round(mood.ampT() * 10000.0 * Math.clamp(SysatorWorldgen.moodFor(sampler).temperature() + mood.biasT(), -1.0, 1.0));
        return v;
    }

    /** Humidity offset: ecotone fuzz plus per-world mood. */
    private long fuzzHAt(Climate.Sampler sampler, int x, int z) {
        // Same as fuzzTAt, but on the humidity axis with ampH and biasH and ecotone axis 1.
        long v = ecotoneFuzz(x, z, 1);
        if (mood.ampH() > 0)
            v += Math.round(mood.ampH() * 10000.0 * Math.clamp(SysatorWorldgen.moodFor(sampler).humidity() + mood.biasH(), -1.0, 1.0));
        return v;
    }

    /** Most recently constructed source, for callers without a handle to it. */
    private static volatile RiverBiomeSource PAINTER;

    /**
     * Returns null until a source has been constructed.
     */
    public static RiverBiomeSource painter() {
        return PAINTER;
    }

    /** Fills the column state for quart column (qx, qz), sampled at the column's centre block. */
    private void classify(RiverNetwork net, Climate.Sampler sampler, int qx, int qz, Col c) {
        // Quart to block: qx = 3 gives block 14, inside the quart's blocks 12–15.
        int x = (qx << 2) + 2;
        int z = (qz << 2) + 2;
        RiverNetwork.ColumnInfo info = net.columnInfo(x, z);
        RiverNetwork.Hit h = info.hit();
        int sea = net.seaLevel();
        HydroCuts hy = zones.hydro();
        c.surf = info.surfaceY();
        c.macroY = info.macroY();
        // A column is water when the nearest hit lies within its wet half-width plus biomeMargin.
        // For example, with wetHalf 4 and margin 1.5, dist 5 is water and dist 6 is not. Lake hits
        // give kind 2; channel hits give kind 1.
        c.kind = h != null && h.dist() < h.wetHalf() + biomeMargin ? (h.lake() ? 2 : 1) : 0;
        double lakeL = info.lakeL();
        boolean basinLake = false;
        // A dry column whose surface sits below a basin lake level also counts as lake, even with
        // no hit reaching it. lakeClassOf is then called with basin = true.
        if (c.kind == 0 && !Double.isNaN(lakeL) && c.surf < lakeL) {
            c.kind = 2;
            basinLake = true;
        }
        // Only channel hits whose water lies at most deltaCut above sea are mouths; lake hits
        // never are.
        c.mouth = h != null && !h.lake() && h.waterY() <= sea + hy.deltaCut();
        // Class order: mouth → estuary (5), order-0 channel → rill (8), steep → torrent (6),
        // gentle with order ≥ 4 → braided (7), otherwise order mapped to 0–4. For example, order 3
        // → min(5, max(1, 3)) − 1 = 2 ("stream"), and order 9 → 4 ("grand").
        if (c.kind == 1) {
            if (c.mouth) {
                c.wcls = 5;
            } else if (h.order() == 0) {
                c.wcls = 8;
            } else if (h.slope() >= hy.torrentSlope()) {
                c.wcls = 6;
            } else if (h.slope() <= hy.braidedSlope() && h.order() >= 4) {
                c.wcls = 7;
            } else {
                c.wcls = Math.min(5, Math.max(1, h.order())) - 1;
            }
        } else {
            // Lake columns get their class later, once the climate needed by lakeClassOf is
            // sampled.
            c.wcls = 0;
        }

        // Run sections: slope leans the reach towards wade or rapid, noise wobbles it.
        c.sect = null;
        // Only the ordinary classes 0–4 get a section, and a sectionScale of zero turns sections
        // off.
        if (c.kind == 1 && c.wcls <= 4 && hy.reach().sectionScale() > 0.0) {
            double wadeSl = hy.reach().wadeSlope(), rapidSl = hy.reach().rapidSlope();
            double lean;
            // Lean is linear between the two slopes. With wadeSlope 0.02, rapidSlope 0.1 and slope
            // 0.06, lean = 2 × 0.04 / 0.08 − 1 = 0, so the noise alone decides. A score ≥ 0.6 is
            // rapid and ≤ −0.6 is wade.
            if (h.slope() <= wadeSl) lean = -1.0;
            else if (h.slope() >= rapidSl) lean = 1.0;
            else lean = 2.0 * (h.slope() - wadeSl) / (rapidSl - wadeSl) - 1.0;
            double score = lean + valueNoise2(x, z, SALT_SECTION, hy.reach().sectionScale());
            c.sect = score >= 0.6 ? "rapid" : score <= -0.6 ? "wade" : "rush";
        }

        // Climate is sampled at y = 0 on the quart corner, not at the centre block used for the
        // network query.
        DensityFunction.SinglePointContext cctx = new DensityFunction.SinglePointContext(qx << 2, 0, qz << 2);
        c.qT = Climate.quantizeCoord((float) sampler.temperature().compute(cctx));
        c.qH = Climate.quantizeCoord((float) sampler.humidity().compute(cctx));
        c.qC = Climate.quantizeCoord((float) sampler.continentalness().compute(cctx));
        c.qE = Climate.quantizeCoord((float) sampler.erosion().compute(cctx));
        c.qW = Climate.quantizeCoord((float) sampler.weirdness().compute(cctx));

        // Reference water level for the zone cuts: the hit's water, else the basin lake level,
        // else sea, and never below sea.
        double waterRef = h != null ? Math.max(h.waterY(), sea) : !Double.isNaN(lakeL) ? Math.max(lakeL, sea) : sea;
        // Without a hit, ripR and lushR are −1; the branches that compare distances against them
        // first check for a hit.
        double ripR = h == null ? -1.0
                : h.lake() ? h.wetHalf() + zones.ripLake() : h.wetHalf() * zones.ripScale() + zones.ripBase();
        // Humidity stretches the lush radius by up to ±25%. For example, wetHalf 4, lushScale 2
        // and lushBase 8 give 16, and qH 5000 multiplies that by 1.125 to give 18.
        double lushR = h == null ? -1.0
                : (h.wetHalf() * zones.lushScale() + zones.lushBase())
                * (1.0 + 0.25 * Math.max(-1.0, Math.min(1.0, c.qH / 10000.0)));

        // Floodplain overbank widens the lush and wet bands with drainage area.
        double obLush = 1.0, obWet = 1.0;
        double fillY = Double.NaN;
        TopologyField topo = SysatorWorldgen.topologyFor(sampler);
        if (topo != null && topo.enabled()) {
            fillY = topo.basinFill(x, z);
            if (h != null && topo.floodplain().overbankGain() > 0.0) {
                double aN = topo.areaNorm(x, z);
                // Smoothstep of the normalized drainage area. For example, aN 0.5 → 0.25 × 2 =
                // 0.5; with gain 1 the lush factor is 1.5 and the wet factor min(2, 1.5) = 1.5.
                double dq = aN * aN * (3.0 - 2.0 * aN);
                obLush = 1.0 + topo.floodplain().overbankGain() * dq;
                obWet = Math.min(2.0, obLush);
            }
        }
        // Overbank growth is capped at 40 extra blocks: 18 × 1.5 = 27 stays, but 100 × 1.5 becomes
        // 140.
        if (lushR > 0.0) lushR = Math.min(lushR * obLush, lushR + 40.0);
        // With mouthLushK ≤ 0, any mouth counts as near; otherwise the hit must lie within lushR ×
        // mouthLushK.
        c.mouthNear = c.mouth
                && (hy.shore().mouthLushK() <= 0.0 || lushR > 0.0 && h.dist() < lushR * hy.shore().mouthLushK());

        // Shore: local relief and hardness for cliffs, ring probe for isles.
        c.relief16 = Double.NaN;
        c.hardness = Double.NaN;
        c.isle = false;
        HydroCuts.ShoreDials sd = hy.shore();
        // Shore probes run only seaward of the quantized gateC, and only when a relief cut or an
        // isle radius is set.
        if ((sd.reliefCut() > 0.0 || sd.isleRingR() > 0.0) && c.qC < Climate.quantizeCoord((float) sd.gateC())) {
            // Relief is sampled only on dry land above sea with topology on; otherwise it stays
            // NaN. Hardness defaults to 0.5 when there is no geology field.
            if (sd.reliefCut() > 0.0 && c.surf > sea && c.kind == 0 && topo != null && topo.enabled()) {
                c.relief16 = topo.relief16At(x, z);
                if (sd.hardMin() > 0.0) {
                    GeologyField geo = SysatorWorldgen.geologyFor(sampler);
                    c.hardness = geo != null ? geo.hardnessAt(x, z) : 0.5;
                }
            }
            // Isle test: all 24 directions at half and full isleRingR must read continentalness
            // below seaC. The first landward probe ends both loops through the ring label.
            if (sd.isleRingR() > 0.0 && c.surf > sea + sd.isleBeachRise() && c.kind == 0) {
                boolean allSea = true;
                ring:
                for (double frac : ISLE_RING_RADII_FRAC) {
                    double rr = sd.isleRingR() * frac;
                    for (int k = 0; k < ISLE_RING_N; k++) {
                        int rx = (int) Math.round(x + rr * ISLE_RING_DX[k]);
                        int rz = (int) Math.round(z + rr * ISLE_RING_DZ[k]);
                        if (continentalnessAt(sampler, rx, rz) >= sd.seaC()) {
                            allSea = false;
                            break ring;
                        }
                    }
                }
                c.isle = allSea;
            }
        }
        if (c.kind == 2) {
            // Basin lakes are classed at their owner position, and hit lakes through their hit.
            c.wcls = lakeClassOf(net, sampler, topo, hy, h, lakeL, basinLake, x, z, sea, c.qC, c.qH);
        }

        // Zones, first match wins.
        double fillAnchor = !Double.isNaN(lakeL) ? lakeL : fillY;
        double lkShoreBand = topo != null && topo.enabled() ? topo.config().lake().shoreBand() : 0.0;
        // Water columns take no zone. The other branches are tried in order, and the first match
        // wins.
        if (c.kind != 0) {
            c.zone = null;
            c.zsub = null;
        } else if (c.mouth && h.dist() < lushR) {
            c.zone = "delta";
            c.zsub = "all";
        } else if (h != null && h.dist() < ripR) {
            // The lakeshore sub follows the class of the nearby hit lake, computed here with basin
            // = false.
            if (h.lake()) {
                c.zone = "lakeshore";
                c.zsub = shoreSub(lakeClassOf(net, sampler, topo, hy, h, lakeL, false, x, z, sea, c.qC, c.qH));
            } else {
                c.zone = "riparian";
                HydroCuts.FallsBioDials fb = hy.fallsbio();
                // Mist applies when the channel is a torrent, or when the column lies within mistR
                // of a fall and is not on the side marked by fallsSide > 0.
                boolean mist = h.slope() >= hy.torrentSlope()
                        || fb.mistR() > 0.0 && info.fallsD() <= fb.mistR() && !(info.fallsSide() > 0);
                if (mist) {
                    c.zsub = "mist";
                } else if (fb.gorgeR() > 0.0 && info.fallsD() <= fb.gorgeR() && info.fallsDrop() >= fb.dropMin()) {
                    c.zsub = "gorge";
                } else {
                    // Order 0–2 → glen, 3–4 → banks, 5 and above → gallery.
                    c.zsub = h.order() <= 2 ? "glen" : h.order() <= 4 ? "banks" : "gallery";
                }
            }
        } else if (!Double.isNaN(lakeL) && lkShoreBand > 0.0 && c.surf >= lakeL && c.surf <= lakeL + lkShoreBand) {
            // Reached only when no hit lies within ripR: a shore band around a basin lake, from
            // lakeL up to lakeL + shoreBand.
            c.zone = "lakeshore";
            c.zsub = shoreSub(lakeClassOf(net, sampler, topo, hy, null, lakeL, true, x, z, sea, c.qC, c.qH));
        } else if (net.playaAt(x, z, c.surf)) {
            c.zone = "basinfloor";
            c.zsub = "playa";
        } else if (c.surf > waterRef - 0.5 && (info.macroY() < waterRef + zones.wetlandCut() * obWet
                || c.surf <= fillAnchor - 1.0 + zones.wetlandCut() * obWet)) {
            // Macro terrain below sea + 2 makes saltmarsh. Otherwise a lake hit or basin level
            // makes marsh, and anything else is backswamp.
            c.zone = "wetland";
            c.zsub = info.macroY() < sea + 2.0 ? "saltmarsh"
                    : h != null && h.lake() || !Double.isNaN(lakeL) ? "marsh" : "backswamp";
        } else if (h != null && h.dist() < lushR && info.macroY() < waterRef + zones.lushRise()) {
            c.zone = "lush";
            c.zsub = h.lake() ? "lakelush" : "riverlush";
        } else if (c.surf > waterRef + zones.uplandCut()) {
            // Whether the region is karst is decided by the network from karstChance.
            c.zone = "upland";
            c.zsub = net.karstRegion(x, z, hy.karstChance()) ? "karst" : "dry";
        } else {
            c.zone = null;
            c.zsub = null;
        }

        // Humidity rises towards the water; temperature falls with height.
        double prox = h != null && !(ripR <= h.wetHalf())
                ? 1.0 - Math.min(1.0, Math.max(0.0, (h.dist() - h.wetHalf()) / (ripR - h.wetHalf()))) : 0.0;
        // prox falls linearly from 1 at the wet edge to 0 at ripR. For example, with wetHalf 4,
        // ripR 12 and dist 8, prox is 0.5, and humWetAmp 0.1 then adds 500. The ripR ≤ wetHalf
        // guard keeps the divisor positive.
        c.humQ = Math.round(zones.humWetAmp() * prox * 10000.0);
        // Cooling grows linearly above tempElevRef. For example, amp 0.001 with surf 100 and ref
        // 64 gives round(0.036 × 10000) = 360.
        c.coolQ = Math.round(zones.tempElevAmp() * Math.max(0.0, c.surf - zones.tempElevRef()) * 10000.0);

        // Fauna region: the catchment key when basin ecology is on, else a plain region hash.
        TopologyConfig.BasinDials bd = topo != null && topo.enabled() ? topo.config().basin()
                : TopologyConfig.BasinDials.EMPTY;
        // Catchment keys need fauna, basin ecology and catch hops. The lookup point is jittered by
        // up to basinBlend blocks, and a zero key falls back to the region hash.
        if (!fauna.isEmpty() && bd.basinEcology() > 0.0 && bd.catchHops() > 0) {
            double jx = 0, jz = 0;
            if (bd.basinBlend() > 0.0) {
                jx = bd.basinBlend() * valueNoise2(x, z, 91, CATCH_BLEND_SCALE);
                jz = bd.basinBlend() * valueNoise2(x, z, 92, CATCH_BLEND_SCALE);
            }
            RiverNetwork.CatchHit hit = net.catchKeyAt((int) Math.round(x + jx), (int) Math.round(z + jz));
            c.region = hit.key() != 0L ? hit.key() : net.regionId(x, z, zones.faunaRegionSize(), zones.faunaSalt());
        } else {
            // Region 0 when there are no fauna entries, since withFauna then returns early.
            c.region = fauna.isEmpty() ? 0L : net.regionId(x, z, zones.faunaRegionSize(), zones.faunaSalt());
        }

        RiverNetwork.UnderHit u = info.under();
        if (u != null) {
            // The band spans from 10 blocks below to 12 above the underground water level.
            c.uLo = u.waterY() - 10.0;
            c.uHi = u.waterY() + 12.0;
            c.uWY = u.waterY();
        } else {
            // empty band
            c.uLo = 1.0;
            c.uHi = 0.0;
            c.uWY = 0.0;
        }
        double pw = info.pocketW();
        // Pockets under low ground (macroY below sea + 2) are dropped.
        c.pocketW = !Double.isNaN(pw) && info.macroY() >= sea + 2.0 ? pw : Double.NaN;
        // Computed once per column, so pickAt reuses these offsets for every height and every
        // probe.
        c.fuzzT = fuzzTAt(sampler, x, z);
        c.fuzzH = fuzzHAt(sampler, x, z);

        // Montane: treeline band with a ragged edge, gated by orogenic lift.
        boolean montanePossible = !ecotone.montane().isEmpty();
        boolean inBand = false;
        if (montanePossible) {
            // The rag shifts both treeline bounds together by up to ±6 blocks. It uses fuzzSalt +
            // 4 at four times the dither scale.
            double rag = 6.0 * valueNoise2(x, z, ecotone.fuzzSalt() + 4, ecotone.ditherScale() * 4.0);
            inBand = c.surf >= ecotone.treelineYLo() + rag && c.surf <= ecotone.treelineYHi() + rag;
        }
        EcotoneConfig.TectonicDials td = ecotone.tectonic();
        double lift = 0.0;
        // Lift is read only when the tectonic bias is on or the column is in the band; otherwise
        // it stays 0, and erosionOffset receives 0.
        if (td.bias() > 0.0 || inBand && montanePossible) {
            GeologyField geo = SysatorWorldgen.geologyFor(sampler);
            if (geo != null) lift = geo.orogenyLift(x, z, c.qC / 10000.0);
        }
        c.tectQ = td.erosionOffset(lift);
        // Montane requires the band, at least one montane host, and lift at or above
        // orogenyLiftMin.
        c.montaneOK = inBand && montanePossible && lift >= ecotone.orogenyLiftMin();

        // Bathymetry: depth bands, overridden by trench or rise from geology.
        c.bathy = -1;
        HydroCuts.BathyDials bathyD = hy.bathy();
        if (c.kind == 0 && (bathyD.shelfD() > 0.0 || bathyD.slopeD() > 0.0 || bathyD.trenchLift() > 0.0
                || bathyD.riseLift() > 0.0)) {
            double cUnit = c.qC / 10000.0;
            // Only dry ocean columns below sea get a sub, chosen by depth: shelf (0), slope (1) or
            // abyss (2). For example, with sea 63, shelfD 10, slopeD 30 and surf 40, the surface
            // is below 53 but at least 33, so the sub is slope.
            if (cUnit < TerrainField.OCEAN_CONT && c.surf < sea) {
                int sub = c.surf >= sea - bathyD.shelfD() ? 0 : c.surf >= sea - bathyD.slopeD() ? 1 : 2;
                GeologyField geoSea = SysatorWorldgen.geologyFor(sampler);
                if (geoSea != null) {
                    double[] seaProbe = geoSea.seaProbe(x, z, cUnit);
                    double sLift = seaProbe[0], sConv = seaProbe[1];
                    // A strong negative lift makes a trench (3). A strong positive lift makes a
                    // rise, split by convergence: NaN → rise (6), ≥ 0 → arc (5), < 0 → ridge (4).
                    if (bathyD.trenchLift() > 0.0 && sLift <= -bathyD.trenchLift()) {
                        sub = 3;
                    } else if (bathyD.riseLift() > 0.0 && sLift >= bathyD.riseLift()) {
                        sub = Double.isNaN(sConv) ? 6 : sConv >= 0.0 ? 5 : 4;
                    }
                }
                c.bathy = sub;
            }
        }

        // Ecotone patches: probe the climate at a noise-shifted point; a listed neighbour there becomes a patch.
        c.patchParent = null;
        c.patchHolder = null;
        EcotoneConfig.SpeckleDials sp = ecotone.speckle();
        // Patches need a MultiNoise base, because they re-query its climate lookup at shifted
        // points.
        if ((ecotone.blendAmp() > 0.0 || sp.amp() > 0.0) && !ecotone.blends().isEmpty()
                && base instanceof MultiNoiseBiomeSource mn) {
            // The surface is rounded down to a multiple of 4, since the int cast binds before the
            // shifts: 67.3 → 67 → 64.
            int sy = (int) c.surf >> 2 << 2;
            long depthQ = Climate.quantizeCoord((float) sampler.depth().compute(
                    new DensityFunction.SinglePointContext(qx << 2, sy, qz << 2)));
            // pid is the surface biome the column gets without probe offsets; a patch may replace
            // only this biome.
            String pid = idOf(pickAt(mn, c, 0L, 0L, 0L, 0L, depthQ));
            if (pid != null) {
                if (ecotone.blendAmp() > 0.0) {
                    double amp = ecotone.blendAmp() * 10000.0, sc = ecotone.blendScale();
                    int bsalt = ecotone.blendSalt();
                    // Offsets for temperature, humidity, erosion and continentalness, in pickAt's
                    // argument order, each from its own salt.
                    Holder<Biome> probe = pickAt(mn, c,
                            Math.round(amp * fbm2(x, z, bsalt, sc, BLEND_OCTAVES, BLEND_OCT_SALT)),
                            Math.round(amp * fbm2(x, z, bsalt + 1, sc, BLEND_OCTAVES, BLEND_OCT_SALT + 1)),
                            Math.round(amp * fbm2(x, z, bsalt + 2, sc, BLEND_OCTAVES, BLEND_OCT_SALT + 2)),
                            Math.round(amp * fbm2(x, z, bsalt + 3, sc, BLEND_OCTAVES, BLEND_OCT_SALT + 3)), depthQ);
                    String qid = idOf(probe);
                    // Only a different biome that pid's blend row lists as a neighbour can become
                    // a patch.
                    List<EcotoneConfig.BlendEntry> row = qid != null && !qid.equals(pid)
                            ? ecotone.blends().get(pid) : null;
                    if (row != null) {
                        for (EcotoneConfig.BlendEntry e : row) {
                            if (!e.neighbor().equals(qid)) continue;
                            // A gate of −1 or below lets every match through; otherwise a separate
                            // noise field must exceed the gate. The loop stops at the first
                            // matching entry whether or not the gate passes.
                            if (ecotone.blendGate() <= -1.0 || valueNoise2(x, z, bsalt + 4, sc) > ecotone.blendGate()) {
                                c.patchParent = pid;
                                // Uses the entry's eco host if it has one, or else the probed
                                // neighbour itself.
                                c.patchHolder = e.eco().orElse(probe);
                            }
                            break;
                        }
                    }
                }
                // Speckle runs after blend, and on a match it overwrites any blend patch with the
                // raw probe biome. Its gate noise is tested before the probe is computed.
                if (sp.amp() > 0.0 && valueNoise2(x, z, sp.salt() + 4, sp.scale()) > sp.gate()) {
                    double amp = sp.amp() * 10000.0, sc = sp.scale();
                    Holder<Biome> probe = pickAt(mn, c,
                            Math.round(amp * fbm2(x, z, sp.salt(), sc, SPECKLE_OCTAVES, SPECKLE_OCT_SALT)),
                            Math.round(amp * fbm2(x, z, sp.salt() + 1, sc, SPECKLE_OCTAVES, SPECKLE_OCT_SALT + 1)),
                            Math.round(amp * fbm2(x, z, sp.salt() + 2, sc, SPECKLE_OCTAVES, SPECKLE_OCT_SALT + 2)),
                            Math.round(amp * fbm2(x, z, sp.salt() + 3, sc, SPECKLE_OCTAVES, SPECKLE_OCT_SALT + 3)), depthQ);
                    String qid = idOf(probe);
                    if (qid != null && !qid.equals(pid)) {
                        List<EcotoneConfig.BlendEntry> row = ecotone.blends().get(pid);
                        if (row != null) {
                            for (EcotoneConfig.BlendEntry e : row) {
                                if (!e.neighbor().equals(qid)) continue;
                                c.patchParent = pid;
                                c.patchHolder = probe;
                                // This is the last step of classify, so returning here skips
                                // nothing else.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /** Base biome at the column's climate plus offsets, with elevation cooling and wet humidity applied. */
    private Holder<Biome> pickAt(MultiNoiseBiomeSource mn, Col c, long tOff, long hOff, long eOff, long cOff,
                                 long depthQ) {
        // Column climate plus the per-column fuzz and the caller's offsets, each clamped to
        // ±20000.
        long t = clampQ(c.qT + c.fuzzT + tOff);
        long hq = clampQ(c.qH + c.fuzzH + hOff);
        if (c.coolQ != 0L) {
            // Cooling fades out towards the hot cut.
            long hotQ = Math.round(zones.tempElevHotCut() * 10000.0);
            // fade is 0 at qT ≥ hotQ and reaches 1 at qT ≤ 2·hotQ − 20000. For example, hotCut 0.5
            // → hotQ 5000, and qT 0 gives 5000 / 15000 ≈ 0.33, so coolQ 900 lowers t by 300. The
            // max(1, …) keeps the divisor positive when hotQ ≥ 20000.
            double fade = Math.max(0.0, Math.min(1.0, (double) (hotQ - c.qT) / Math.max(1L, 20000L - hotQ)));
            long dTemp = -Math.round(c.coolQ * fade);
            if (dTemp != 0L) t = clampQ(t + dTemp);
        }
        if (c.humQ != 0L) hq = clampQ(hq + c.humQ);
        // A zero offset reuses the stored continentalness without clamping.
        long cc = cOff == 0L ? c.qC : clampQ(c.qC + cOff);
        // The tectonic erosion offset is added for every pick, including the unshifted one.
        long eDelta = eOff + c.tectQ;
        long ee = eDelta == 0L ? c.qE : clampQ(c.qE + eDelta);
        // Depth is passed through, and weirdness is never shifted.
        return mn.getNoiseBiome(new Climate.TargetPoint(t, hq, cc, ee, depthQ, c.qW));
    }

    /** Salt for octave k: the base salt first, then extraBase in steps of 5. */
    private static int octSalt(int base, int k, int extraBase) {
        // Example: base 40 with extraBase 171 gives octave salts 40, 171 and 176.
        return k == 0 ? base : extraBase + 5 * (k - 1);
    }

    /** Normalized fractal value noise in [-1, 1]; each octave halves amplitude and scale. */
    private static double fbm2(int x, int z, int salt, double scale, int octaves, int extraBase) {
        // With one octave, this returns plain valueNoise2 with the given salt.
        if (octaves <= 1) return valueNoise2(x, z, salt, scale);
        double amp = 1.0, norm = 0.0, acc = 0.0;
        double sc = scale;
        for (int k = 0; k < octaves; k++) {
            acc += amp * valueNoise2(x, z, octSalt(salt, k, extraBase), sc);
            norm += amp;
            amp *= 0.5;
            sc *= BLEND_LACUNARITY;
        }
        // Dividing by the summed amplitudes keeps the result in [-1, 1]; three octaves sum to 1 +
        // 0.5 + 0.25 = 1.75.
        return acc / norm;
    }

    private static long hashXZ(int xi, int zi, int salt) {
        // Multiplies each coordinate and the salt by a fixed 64-bit constant and XORs the
        // products, then mixes with shifts and a multiply so that neighbouring lattice points get
        // unrelated values. long overflow wraps.
        long h = xi * -7046029254386353131L ^ zi * -4417276706812531889L ^ salt * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return h;
    }

    /** Lattice hash mapped to [0, 1). */
    private static double h01(int xi, int zi, int salt) {
        // Keeps the top 53 bits of the hash, which a double holds exactly, and scales them into
        // [0, 1).
        return (hashXZ(xi, zi, salt) >>> 11) * 1.1102230246251565e-16;
    }

    /** Smoothstep-interpolated lattice value noise in [-1, 1]. */
    private static double valueNoise2(int x, int z, int salt, double scale) {
        // Example: scale 100 and x 150 give fx 1.5, cell 1 and tx 0.5, and smoothstep keeps 0.5.
        // Math.floor puts negative positions in the right cell, so fx −0.5 gives cell −1 with tx
        // 0.5.
        double fx = x / scale, fz = z / scale;
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        double tx = fx - x0, tz = fz - z0;
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);
        double a = h01(x0, z0, salt);
        double b = h01(x0 + 1, z0, salt);
        double cc = h01(x0, z0 + 1, salt);
        double d = h01(x0 + 1, z0 + 1, salt);
        double top = a + (b - a) * tx;
        double bot = cc + (d - cc) * tx;
        // The bilinear blend of the four corner hashes lies in [0, 1), so this maps it to [-1, 1).
        return (top + (bot - top) * tz) * 2.0 - 1.0;
    }

    /** Picks the host or one of its fauna alternates by the column's region. */
    private Holder<Biome> withFauna(Holder<Biome> b, Col c) {
        if (fauna.isEmpty()) return b;
        List<Holder<Biome>> alts = fauna.get(idOf(b));
        if (alts != null && !alts.isEmpty()) {
            // The base host counts as one extra choice. With two alternates this takes region mod
            // 3: 0 keeps b, 1 → alts[0], 2 → alts[1]. remainderUnsigned keeps negative region
            // hashes in range.
            int r = (int) Long.remainderUnsigned(c.region, alts.size() + 1);
            return r == 0 ? b : alts.get(r - 1);
        }
        return b;
    }

    /** Lake class index into LAKE_CLASS; basin lakes are read at their owner position and have no hit. */
    private int lakeClassOf(RiverNetwork net, Climate.Sampler sampler, TopologyField topo, HydroCuts hy,
                            RiverNetwork.Hit h, double lakeL, boolean basin, int x, int z, int sea, long qC, long qH) {
        // Basin lakes are classed by their lake level and arrive with h = null; every branch that
        // reads h is guarded by !basin.
        double wl = basin ? lakeL : h.waterY();
        int sx = x, sz = z;
        // Geology and karst are read at the lake's owner position, so columns sharing an owner are
        // tested at one point.
        if (basin && topo != null && topo.enabled()) {
            int[] op = topo.lakeOwnerPos(x, z);
            if (op != null) {
                sx = op[0];
                sz = op[1];
            }
        }
        GeologyField geo = SysatorWorldgen.geologyFor(sampler);
        if (geo != null) {
            // Caldera (7) needs water at least 0.6 × tarnRise above sea, in a province whose bit
            // is set in calderaMask; for example, mask 0x5 selects provinces 0 and 2. Province
            // indices outside 0–30 are ignored.
            if (hy.calderaMask() != 0 && wl >= sea + hy.tarnRise() * 0.6) {
                int pi = geo.provinceAt(sx, sz);
                if (pi >= 0 && pi < 31 && (hy.calderaMask() >> pi & 1) != 0) return 7;
            }
            // Rift lake (4) where orogenic lift is at or below −riftLakeCut.
            if (hy.riftLakeCut() > 0.0 && geo.orogenyLift(sx, sz, qC / 10000.0) <= -hy.riftLakeCut()) return 4;
        }
        // After caldera and rift, the order is: cenote (5) for small hit lakes in karst, tarn (3)
        // for high water, mere (6) for wide shallow lakes in humid climate, backwater (2) for
        // small lakes on high-order rivers, and then pond (0) or lake (1) by size. Basin lakes end
        // as tarn or lake.
        if (!basin && hy.cenoteRMax() > 0.0 && h.classR() < hy.cenoteRMax() && net.karstRegion(sx, sz, hy.karstChance()))
            return 5;
        if (wl >= sea + hy.tarnRise()) return 3;
        if (!basin && hy.mereRMin() > 0.0 && h.classR() >= hy.mereRMin() && h.waterY() - h.bedY() <= hy.mereDepthMax()
                && qH > 0L)
            return 6;
        if (!basin && h.order() >= hy.backwaterOrder() && h.classR() < zones.pondCut()) return 2;
        return basin ? 1 : h.classR() < zones.pondCut() ? 0 : 1;
    }

    /**
     * Returns null when the zone, the sub or the id has no entry; every zone fallback in
     * getNoiseBiome relies on that.
     */
    private Holder<Biome> zoneLookup(String zone, String sub, String id) {
        Map<String, Map<String, Holder<Biome>>> zm = zoneMaps.get(zone);
        if (zm == null) return null;
        Map<String, Holder<Biome>> mm = zm.get(sub);
        return mm == null ? null : mm.get(id);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
        RiverNetwork network = SysatorWorldgen.networkFor(sampler);
        // Without a river network for this sampler, the base answer is returned untouched.
        if (network == null) return base.getNoiseBiome(qx, qy, qz, sampler);
        // Slot example: qx 5, qz −3 → (1 << 2) | 1 = 5. Columns four quarts apart share a slot and
        // evict each other.
        var c = colCache.get()[(qx & 3) << 2 | (qz & 3)];
        // qx fills the high 32 bits and qz the low 32, masked so that a negative qz does not
        // sign-extend over qx.
        long key = (long) qx << 32 ^ (qz & 0xFFFFFFFFL);
        if (c.key != key) {
            classify(network, sampler, qx, qz, c);
            // The key is written after classify, so a record is marked valid only once it is
            // filled.
            c.key = key;
        }
        // Quart to block height: qy 12 gives by 48, which lies in the band 40–62 of underground
        // water at 50.
        int by = qy << 2;
        int sea = network.seaLevel();
        if (by >= c.uLo && by <= c.uHi) {
            // Sumps need water more than 2 blocks below sea. Either role falls back to
            // sunken_river, and when neither host is configured the lookup carries on.
            Holder<Biome> v = c.uWY < sea - 2 ? underground.get("karst_sump") : null;
            if (v == null) v = underground.get("sunken_river");
            if (v != null) return v;
        }
        // Flooded pocket: up to 8 blocks above its water level, well below the surface.
        if (!Double.isNaN(c.pocketW) && by <= c.pocketW + 8.0 && by < c.surf - 12.0) {
            // Pockets with water below y 0 try abyssal_hollow first.
            Holder<Biome> v = c.pocketW < 0 ? underground.get("abyssal_hollow") : null;
            if (v == null) v = underground.get("drowned_hollow");
            if (v != null) return v;
        }
        Holder<Biome> b;
        // Depth is sampled at this cell's own height, so the pick here can vary with qy, unlike
        // the surface-level pid in classify.
        if (base instanceof MultiNoiseBiomeSource mn) {
            // Climate from the sampler, shifted by the column's offsets.
            long depthQ = Climate.quantizeCoord((float) sampler.depth().compute(
                    new DensityFunction.SinglePointContext(qx << 2, qy << 2, qz << 2)));
            b = pickAt(mn, c, 0, 0, 0, 0, depthQ);
        } else {
            // Other base sources are queried as they are.
            b = base.getNoiseBiome(qx, qy, qz, sampler);
        }
        String id = idOf(b);
        // An unregistered holder has no id to match against any map, so it is returned as it is.
        if (id == null) return b;
        // The ecotone patch replaces its parent biome in this column.
        if (c.patchHolder != null && id.equals(c.patchParent)) {
            // Swapping b before the lookups makes every later substitution key on the patch host's
            // id.
            b = c.patchHolder;
            id = idOf(b);
            if (id == null) return b;
        }

        if (c.kind != 0) {
            // Water columns use the class host, overridden by a section host, then a fallback
            // class. The base biome is kept when none of these maps this id.
            Map<String, Holder<Biome>> m = c.kind == 2 ? lakes.get(LAKE_CLASS[c.wcls]) : streams.get(STREAM_CLASS[c.wcls]);
            Holder<Biome> v = m == null ? null : m.get(id);
            // A run section's own host wins over the class host.
            if (c.kind == 1 && c.sect != null) {
                Map<String, Holder<Biome>> sm = streams.get(c.sect);
                Holder<Biome> sv = sm == null ? null : sm.get(id);
                if (sv != null) v = sv;
            }
            if (v == null && c.kind == 1 && c.wcls >= 5) {
                // Stream classes 5–8 are estuary, torrent, braided and rill; only rill (8) falls
                // back to brook.
                m = streams.get(STREAM_CLASS[c.wcls == 8 ? 0 : 3]);
                v = m == null ? null : m.get(id); // rill falls back to brook, other special classes to river
            }
            if (v == null && c.kind == 2 && c.wcls >= 4) { // special lake classes fall back to lake
                m = lakes.get(LAKE_CLASS[1]);
                v = m == null ? null : m.get(id);
            }
            return withFauna(v != null ? v : b, c);
        }
        // The isle lookup runs before the shore branch, so an isle column takes its isle host even
        // when its biome also has a beach host.
        if (c.isle) {
            Holder<Biome> v = zoneLookup("isle", "all", id);
            if (v != null) return withFauna(v, c);
        }
        // Shore: cliffs above cliffCut unless the local relief is too low, beach just above sea level,
        // drowned host below drownCut; incised columns keep the base biome.
        if (cliffs.containsKey(id) || strand.containsKey(id) || drowned.containsKey(id)) {
            HydroCuts.ShoreDials sd = zones.hydro().shore();
            Holder<Biome> v = null;
            // Incised means land whose surface sits at least inciseCut below the macro terrain; no
            // shore host is applied there.
            boolean incised = sd.inciseCut() > 0 && c.surf > sea && (c.macroY - c.surf) >= sd.inciseCut();
            if (!incised) {
                // High ground above cliffCut takes cliffs, unless sampled relief falls short, in
                // which case it takes the upland dry host. If that host is missing, the lower-land
                // tests below still run.
                if (c.surf > sea + cliffCut) {
                    v = sd.reliefCut() <= 0 || Double.isNaN(c.relief16) || c.relief16 >= sd.reliefCut()
                            ? cliffs.get(id) : zoneLookup("upland", "dry", id);
                }
                if (v == null && c.surf > sea) {
                    // On lower land, relief at or above reliefCut on rock at least hardMin hard
                    // still gives cliffs, and NaN relief fails this test. After that come tidal
                    // near a mouth, then the beach host.
                    if (sd.reliefCut() > 0 && c.relief16 >= sd.reliefCut()
                            && (sd.hardMin() <= 0 || c.hardness >= sd.hardMin()))
                        v = cliffs.get(id); // high relief on hard enough rock
                    if (v == null && c.mouthNear) v = zoneLookup("tidal", "all", id);
                    if (v == null) v = strand.get(id);
                } else if (c.surf < sea - drownCut) {
                    // Below sea − drownCut, the column takes lagoon near a mouth, else drowned.
                    // Columns between that depth and sea level get no shore host and fall through.
                    if (c.mouthNear) v = zoneLookup("lagoon", "all", id);
                    if (v == null) v = drowned.get(id);
                }
            }
            if (v != null) return withFauna(v, c);
        }
        if (c.bathy >= 0) {
            // Only the dry ocean columns marked by classify reach this lookup; the sub name comes
            // from BATHY_SUB.
            Holder<Biome> v = zoneLookup("bathy", BATHY_SUB[c.bathy], id);
            if (v != null) return withFauna(v, c);
        }
        // Zone host, falling back to each zone's default sub.
        if (c.zone != null) {
            Holder<Biome> v = zoneLookup(c.zone, c.zsub, id);
            if (v == null && c.zone.equals("riparian")) v = zoneLookup("riparian", "banks", id);
            if (v == null && c.zone.equals("wetland")) v = zoneLookup("wetland", "backswamp", id);
            if (v == null && c.zone.equals("lush")) v = zoneLookup("lush", "riverlush", id);
            if (v == null && c.zone.equals("upland")) v = zoneLookup("upland", "dry", id);
            if (v == null && c.zone.equals("lakeshore")) v = zoneLookup("lakeshore", "all", id);
            // basinfloor has no fallback sub of its own and borrows the upland dry host.
            if (v == null && c.zone.equals("basinfloor")) v = zoneLookup("upland", "dry", id);
            if (v != null) return withFauna(v, c);
        }
        // Montane host inside the treeline band.
        if (c.montaneOK) {
            // Montane hosts are keyed directly by biome id, not by zone and sub.
            Holder<Biome> v = ecotone.montane().get(id);
            if (v != null) return withFauna(v, c);
        }
        // No substitution matched, so this returns the base or patch biome, possibly swapped for a
        // fauna alternate.
        return withFauna(b, c);
    }

}
