/*
 * Registers the mod's density functions, biome source and features. For each dimension, it builds
 * a river network and binds it, together with its geology, climate, continental and topology
 * fields, under that dimension's climate sampler. bind builds everything in a fixed order: mood,
 * router scan, noise attach, network, geology, climate, continental graph, topology and cold
 * classifier. It then attaches the river functions, publishes the network, stores the results and
 * logs the settings. Lookups first check the volatile last-bound record by sampler identity and
 * otherwise fall back to synchronized weak maps. unbind removes a sampler's entries from every map
 * and stops the background warming of its topology and network.
 */
package dev.sysator.worldgen;

import dev.sysator.worldgen.feature.BranchTreeConfig;
import dev.sysator.worldgen.feature.BranchTreeFeature;
import dev.sysator.worldgen.feature.ColumnarPlantConfig;
import dev.sysator.worldgen.feature.ColumnarPlantFeature;
import dev.sysator.worldgen.feature.DrapingFloraConfig;
import dev.sysator.worldgen.feature.DrapingFloraFeature;
import dev.sysator.worldgen.feature.StippleForestConfig;
import dev.sysator.worldgen.feature.StippleForestFeature;
import dev.sysator.worldgen.feature.SurfaceFloraConfig;
import dev.sysator.worldgen.feature.SurfaceFloraFeature;
import dev.sysator.worldgen.feature.TemplateTreeConfig;
import dev.sysator.worldgen.feature.TemplateTreeFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static and shared across dimensions, keyed by the sampler object, so every public
 * method can be called from any thread that holds a sampler.
 */
public final class SysatorWorldgen {

    // The live network is bound per noise sampler (per dimension), weakly keyed so a dropped
    // sampler releases its network.
    private static final Map<Climate.Sampler, RiverNetwork> SAMPLER_NETWORKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    // The geology field, bound and unbound together with the network under the same weak,
    // sampler-keyed contract.
    private static final Map<Climate.Sampler, GeologyField> SAMPLER_GEOLOGY =
            Collections.synchronizedMap(new WeakHashMap<>());

    // The topology field per dimension, same weak, sampler-keyed contract.
    private static final Map<Climate.Sampler, TopologyField> SAMPLER_TOPOLOGY =
            Collections.synchronizedMap(new WeakHashMap<>());

    // The continental graph per dimension, same weak, sampler-keyed contract.
    private static final Map<Climate.Sampler, ContinentalGraph> SAMPLER_CONTINENTAL =
            Collections.synchronizedMap(new WeakHashMap<>());
    // The world's mood per dimension. Dimensions that never bound one read the neutral mood.
    private static final Map<Climate.Sampler, WorldMood> SAMPLER_MOOD =
            Collections.synchronizedMap(new WeakHashMap<>());

    // Fast path for the most recently bound sampler: lookups for that exact sampler (compared
    // by identity) skip the synchronized maps. unbind clears it when its sampler goes away.
    private record Bound(Climate.Sampler sampler, RiverNetwork net, GeologyField geo, TopologyField topo,
                         WorldMood mood, ContinentalGraph cont) {}
    /**
     * Volatile, so a thread that reads a non-null record sees one built in full at the end of
     * bind. Each lookup copies it into a local once, so the identity check and the returned field
     * come from the same record.
     */
    private static volatile Bound LAST_BOUND;

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private SysatorWorldgen() {}

    /**
     * Registers two density function types, one biome source and six features under the "sysator"
     * namespace, then logs the banner text returned by StippleForestFeature. Registry entries can
     * only be looked up by id once they are registered here.
     */
    public static void initialize() {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                Identifier.fromNamespaceAndPath("sysator", "rivers"), RiverDensityFunction.MAP_CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                Identifier.fromNamespaceAndPath("sysator", "noise"), MythNoiseFunction.MAP_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE,
                Identifier.fromNamespaceAndPath("sysator", "rivers"), RiverBiomeSource.MAP_CODEC);
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "branch_tree"),
                new BranchTreeFeature(BranchTreeConfig.CODEC));
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "surface_flora"),
                new SurfaceFloraFeature(SurfaceFloraConfig.CODEC));
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "columnar_plant"),
                new ColumnarPlantFeature(ColumnarPlantConfig.CODEC));
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "draping_flora"),
                new DrapingFloraFeature(DrapingFloraConfig.CODEC));
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "template_tree"),
                new TemplateTreeFeature(TemplateTreeConfig.CODEC));
        Registry.register(BuiltInRegistries.FEATURE,
                Identifier.fromNamespaceAndPath("sysator", "stipple_forest"),
                new StippleForestFeature(StippleForestConfig.CODEC));
        LoggerFactory.getLogger("sysator").info(
                StippleForestFeature.banner());
    }

    /**
     * Compares by identity (==), not equals, so only the exact last-bound sampler takes the fast
     * path. It returns null for a sampler that never had a network bound or was unbound.
     */
    public static RiverNetwork networkFor(Climate.Sampler sampler) {
        Bound b = LAST_BOUND;
        if (b != null && b.sampler() == sampler) return b.net();
        return SAMPLER_NETWORKS.get(sampler);
    }

    /** The geology field bound with this dimension's sampler, or null when none was bound. */
    public static GeologyField geologyFor(Climate.Sampler sampler) {
        // Same fast path as networkFor; it misses when a different dimension was bound more
        // recently.
        Bound b = LAST_BOUND;
        if (b != null && b.sampler() == sampler) return b.geo();
        return SAMPLER_GEOLOGY.get(sampler);
    }

    /** The topology field bound with this dimension's sampler, or null when none was bound. */
    public static TopologyField topologyFor(Climate.Sampler sampler) {
        // Same identity check; on a miss it reads the synchronized map.
        Bound b = LAST_BOUND;
        if (b != null && b.sampler() == sampler) return b.topo();
        return SAMPLER_TOPOLOGY.get(sampler);
    }

    /**
     * Returns null when no continental graph was bound, as the other lookups do.
     */
    public static ContinentalGraph continentalFor(Climate.Sampler sampler) {
        Bound b = LAST_BOUND;
        if (b != null && b.sampler() == sampler) return b.cont();
        return SAMPLER_CONTINENTAL.get(sampler);
    }

    /** The world's mood for this sampler; {@link WorldMood#NEUTRAL} when none was bound. */
    public static WorldMood moodFor(Climate.Sampler sampler) {
        // The fast path also serves the mood captured when the network was bound.
        Bound b = LAST_BOUND;
        if (b != null && b.sampler() == sampler) return b.mood();
        // getOrDefault turns a missing entry into the neutral mood, so callers never see null
        // here, unlike the other lookups.
        return SAMPLER_MOOD.getOrDefault(sampler, WorldMood.NEUTRAL);
    }

    /**
     * Scans this dimension's router for the sysator river density function and binds it, with
     * its geology, climate, continental and topology fields, to a new network. Returns null when
     * the router holds no river function.
     */
    public static RiverNetwork bind(long seed, NoiseRouter router, Climate.Sampler sampler) {
        // The mood is stored before the router scan. A sampler whose router has no river function
        // therefore keeps its mood in the map even though bind returns null and LAST_BOUND is left
        // untouched.
        WorldMood mood = WorldMood.fromSeed(seed);
        SAMPLER_MOOD.put(sampler, mood);
        LoggerFactory.getLogger("sysator-mood").info(
                "[sysator] world mood v1 bound: temperature {} humidity {} (icehouse < 0 < hothouse, arid < 0 < oceanic)",
                String.format("%.2f", mood.temperature()), String.format("%.2f", mood.humidity()));
        // Two separate lists, filled by one traversal of the router.
        List<RiverDensityFunction> found = new ArrayList<>();
        List<MythNoiseFunction> noises = new ArrayList<>();
        // The visitor only collects; it returns every function unchanged.
        DensityFunction.Visitor inspector = df -> {
            // The two instanceof checks are independent, so each visited function is tested
            // against both types.
            if (df instanceof RiverDensityFunction r) found.add(r);
            if (df instanceof MythNoiseFunction m) noises.add(m);
            // Returning df unchanged means mapAll rebuilds nothing meaningful, and its result is
            // ignored.
            return df;
        };
        // mapAll walks every density function reachable from the router and calls the inspector on
        // each one.
        router.mapAll(inspector);
        // No river function means nothing else is built or stored: no geology, topology,
        // continental entry or LAST_BOUND update.
        if (found.isEmpty()) return null;

        // First one wins.
        RiverDensityFunction f = found.get(0);
        // One warp cache shared by every noise field in the router.
        Map<Integer, MythNoiseFunction.Warp> warpCache = MythNoiseFunction.newWarpCache();
        // Every noise field receives the same seed and shared warp cache before the network is
        // constructed.
        for (MythNoiseFunction m : noises) m.attach(seed, warpCache);
        Logger nlog = LoggerFactory.getLogger("sysator-noise");
        // Missing noise fields produce only a warning; the network is still built from the river
        // function.
        if (noises.isEmpty()) {
            nlog.warn("[sysator] noise fields: VANILLA — no sysator:noise in the router; the macro field is Mojang's (kill switch active, or terrain.json predates wave N)");
        } else {
            StringBuilder sb = new StringBuilder();
            for (MythNoiseFunction m : noises) {
                // The ternary leaves out the separator before the first entry. With two fields,
                // the summary reads "salt=…/oct=…/xz=…/gain=… salt=…/…".
                sb.append(sb.isEmpty() ? "" : " ").append("salt=").append(m.salt())
                        .append("/oct=").append(m.octaves()).append("/xz=").append(m.xzScale())
                        .append("/gain=").append(m.gain());
            }
            // The warp salt comes from the first noise field only, and it is logged as that value
            // and the next integer.
            int ws = noises.get(0).warpSalt();
            nlog.info("[sysator] noise fields v2 bound: {} fields [{}] warp salts {},{}",
                    noises.size(), sb, ws, ws + 1);
        }
        // Node view defaults on; "0" switches it off.
        boolean nodeView = !"0".equals(System.getProperty("sysator.river.node_view"));
        // The network is built from the first river function's continents, erosion and ridges
        // children and its config. The node view is passed as computed from the property.
        RiverNetwork net = new RiverNetwork(seed, f.continentsChild(), f.erosionChild(), f.ridgesChild(),
                f.config(), nodeView);
        GeologyConfig gcfg = f.geologyConfig();
        // Geology is constructed with a reference to the network, then attached back to it. It has
        // to exist before the climate field, which is handed the geology.
        GeologyField geo = new GeologyField(seed, net, sampler, gcfg);
        net.attachGeology(geo);

        // The geology map entry is stored now, before the network is published or stored;
        // geologyFor can already return it for this sampler.
        SAMPLER_GEOLOGY.put(sampler, geo);
        // The climate field reads heights through the network's macro surface and the geology.
        TopologyConfig tcfg = f.topologyConfig();
        // net::macroSurfaceY is a method reference, so the climate field queries surface heights
        // from the network when it runs, not at construction.
        ClimateField climate = new ClimateField(net::macroSurfaceY, geo,
                f.config().seaLevel(), tcfg.climate());
        // Climate is attached before the topology field is built, because topology reads
        // climate::rechargeAt.
        net.attachClimate(climate);
        // The continental graph: a cell spans topo_horizon sub-cells of spacing/2 blocks each.
        int contSubBlocks = f.config().spacing() / 2;
        int contCellBlocks = tcfg.topoHorizon() * contSubBlocks;
        ContinentalGraph cont = new ContinentalGraph(
                seed, net::macroSurfaceY, contCellBlocks, contSubBlocks,
                f.config().seaLevel(), f.continentalConfig());
        net.attachContinental(cont);
        SAMPLER_CONTINENTAL.put(sampler, cont);
        Logger colog = LoggerFactory.getLogger("sysator-continental");
        colog.info("[sysator] continental graph v1 bound: cell={} margin={} trunk_area_min={} sea={}",
                contCellBlocks, cont.config().marginCells(), cont.config().trunkAreaMin(),
                f.config().seaLevel());
        // A disabled continental graph only logs a warning; it is still attached and stored.
        if (!cont.enabled()) {
            colog.warn("[sysator] continental config is EMPTY — tier-C graph disabled (trunk_area_min 0); regenerate terrain.json (run tools/gen_depth.py)");
        }
        // The topology field shares the climate's recharge read.
        PerfDials perf = PerfDials.fromSystemProperties();
        // Topology uses the same spacing / 2 sub-cell size as the continental graph, the network's
        // surface height and the climate's recharge read.
        TopologyField topo = new TopologyField(
                seed, net::macroSurfaceY, climate::rechargeAt,
                f.config().spacing() / 2, f.config().seaLevel(), tcfg, perf);
        net.attachTopology(topo);

        SAMPLER_TOPOLOGY.put(sampler, topo);
        // The cold classifier is only wired when a biome painter is loaded.
        RiverBiomeSource painter = RiverBiomeSource.painter();
        // The painter is read from a static on RiverBiomeSource. When it is null, no cold
        // classifier is attached, and a warning is logged only if frozen_sheet is above zero.
        if (painter != null) {
            // The anonymous classifier captures this bind's sampler and painter. Temperature goes
            // through the static RiverBiomeSource helper and fuzz through the painter instance.
            net.attachCold(new RiverNetwork.ColdClimate() {
                @Override public double temperatureAt(int x, int z) {
                    return RiverBiomeSource.temperatureAt(sampler, x, z);
                }

                @Override public long fuzzTAt(int x, int z) {
                    return painter.fuzzTAt(sampler, x, z);
                }
            });
        } else if (f.config().deep().bed().snap().ice().frozenSheet() > 0.0) {
            // Ice dials on but no painter means no classifier to ask.
            LoggerFactory.getLogger("sysator-hydrology").warn(
                    "[sysator] ice dials are ON (frozen_sheet > 0) but no sysator:rivers biome source was loaded — no cold classifier could be bound; every column reads WARM (no frozen sheets, no icefalls, no glacier snouts).");
        }
        // Bind the live network to every river function found in the router.
        for (RiverDensityFunction r : found) r.attach(net);
        // Publish only after every attach above.
        net.publish();
        // Logged after publish; these log calls only read config values and the network's
        // node-view settings.
        LoggerFactory.getLogger("sysator-hydrology").info(
                "[sysator] perf dials: panels={} extract_inflight={} topo_warm={}(threads={}) prefetch={}",
                perf.panels(), perf.extractInflight(), perf.topoWarm(), perf.warmThreads(), perf.riverPrefetch());
        // Each {} placeholder is filled by the argument in the same position, so adding or
        // removing a dial means editing the format string and the argument list together.
        LoggerFactory.getLogger("sysator-hydrology").info(
                "[sysator] river engine v48.0 bound: spacing={} horizon={} wet={}..{} riverLakeChance={} dryCaves={} snap={}/perclass={} origin(reach={}) drain(support={} rill_span={}) xsec(ramp={} perch={} drop={} wall_fuzz={}) bank(soften={} datum={} alluv={} run={} wade={} fp_grade={} perch_reach={} talus={} cover_relate={}) lake(levelset={} core={} out={} sink={} island={}) rill(step={} free={} pools={} perch_max={} manning={} simplify={} snap={} bw={}/{} connect={}) falls(chance={} drop={} conf={}) cat(chance={} width={}) asym(amp={} bendRef={}) shelf(reach={} depthMax={} relict={} taper={}) wave_ai(tip_frac={} msin_wave_cap={} clearance_amp_frac={} cascade_window={}) ladder(top={} band_lo={} band_hi={} a_edge={} grade_exp={} join_frac={} key={}) wave_aj(amp_floor_frac={} braid_chance={} term_lake={} term_marsh={} term_sinkhole={} term_wadi={} term_glacier={} frozen_sheet={} frozen_qt={}) node_view(on={} step={})",
                f.config().spacing(), f.config().horizon(), f.config().widthBase(), f.config().widthMax(),
                f.config().riverLakeChance(), f.config().dryCaves(),
                f.config().deep().bed().snap().snapBudget(), f.config().deep().bed().snap().snapPerClass(),
                f.config().deep().bed().origin().originReach(),
                tcfg.basin().drain().supportArea(), tcfg.basin().drain().rillSpan(),
                f.config().deep().bed().snap().xsec().rampDrag(),
                f.config().deep().bed().snap().xsec().perchTaper(), f.config().deep().bed().snap().xsec().profileDropMax(),
                f.config().deep().bed().snap().xsec().wallFuzz(),
                f.config().deep().bed().snap().bank().shoreSoften(), f.config().deep().bed().snap().bank().shoreDatum(),
                f.config().deep().bed().snap().bank().shoreAlluvium(), f.config().deep().bed().snap().bank().bankRun(),
                f.config().deep().bed().snap().bank().wadeMargin(), f.config().deep().bed().snap().bank().fpGrade(),
                f.config().deep().bed().snap().bank().perchReach(),
                f.config().deep().bed().snap().bank().talusSlope(),
                f.config().deep().bed().snap().bank().coverRelate(),
                tcfg.lake().levelset(), tcfg.lake().coreFrac(), tcfg.lake().outReach(), tcfg.lake().sinkBand(),
                tcfg.lake().islandHeadroom(), f.config().deep().bed().snap().rill().step(),
                f.config().deep().bed().snap().rill().free(), f.config().deep().bed().snap().rill().poolWidths(),
                f.config().deep().bed().snap().rill().perchMax(),
                f.config().deep().bed().snap().rill().manning(), f.config().deep().bed().snap().rill().simplify(),
                f.config().deep().bed().snap().rill().snapGain(), f.config().deep().bed().snap().rill().backwaterRun(),
                f.config().deep().bed().snap().rill().backwaterLift(),
                f.config().deep().bed().snap().rill().connect(), tcfg.falls().fallChance(),
                tcfg.falls().fallDropMin(), tcfg.falls().fallConfluenceResidualMax(), tcfg.falls().cataractChance(),
                tcfg.falls().cataractWidthMax(),
                f.config().deep().bed().snap().xsec().asymAmp(), f.config().deep().bed().snap().xsec().asymBendRef(),
                tcfg.shelf().shelfReach(), tcfg.shelf().shelfDepthMax(),
                tcfg.shelf().shelfRelictDepth(),
                tcfg.shelf().shelfWidthTaper(),
                f.config().tipFrac(), f.config().deep().bed().snap().msinWaveCap(), f.config().deep().bed().snap().clearanceAmpFrac(),
                f.config().deep().bed().snap().xsec().cascadeWindow(),
                f.config().widthLadder().top(), f.config().widthLadder().bandLo(), f.config().widthLadder().bandHi(),
                f.config().widthLadder().aEdge(), f.config().widthLadder().gradeExp(), f.config().widthLadder().joinFrac(),
                f.config().widthLadder().key(), f.config().deep().bed().snap().ampFloorFrac(),
                f.config().deep().bed().snap().xsec().braid().braidChance(),
                f.config().deep().bed().snap().term().termLake(),
                f.config().deep().bed().snap().term().termMarsh(),
                f.config().deep().bed().snap().term().termSinkhole(),
                f.config().deep().bed().snap().term().termWadi(), f.config().deep().bed().snap().term().termGlacier(),
                f.config().deep().bed().snap().ice().frozenSheet(),
                f.config().deep().bed().snap().ice().frozenQt(),
                net.nodeView() ? 1 : 0, net.nodeStep());
        // The network enters the map only after publish and every attach. Until then, networkFor
        // via the map returns null for this sampler, while the geology, continental and topology
        // map entries already exist.
        SAMPLER_NETWORKS.put(sampler, net);
        Logger glog = LoggerFactory.getLogger("sysator-geology");
        // The plate wind flag prints ON when the wind's speedMax is above zero and off otherwise.
        glog.info("[sysator] geology field v10 bound: {} provinces, cell {} (hardness->erosion + orogeny lift {} + route ON saddle={}/{} + plate wind {} + SEA tectonics ridge={} trench={} arc={} rift={} + seaProbe) | PLATE MOTION speed={} converge={} rift={}/{} transform={}",
                gcfg.provinces().size(), gcfg.voronoi().cellSize(), gcfg.orogeny().lift(),
                gcfg.route().saddleGain(), gcfg.route().saddleProbe(),
                gcfg.wind().speedMax() > 0.0 ? "ON" : "off",
                gcfg.orogeny().oceanLift(), gcfg.orogeny().trenchDepth(),
                gcfg.orogeny().arcLift(), gcfg.orogeny().riftChance(),
                gcfg.orogeny().plateSpeed(), gcfg.orogeny().convergeGain(),
                gcfg.orogeny().riftDepth(), gcfg.orogeny().riftShoulder(),
                gcfg.orogeny().transformLift());
        // An empty province list only warns; bind still finishes and returns the network.
        if (gcfg.provinces().isEmpty()) {
            glog.warn("[sysator] geology config is EMPTY — geology disabled; regenerate terrain.json (run tools/gen_depth.py)");
        }
        Logger clog = LoggerFactory.getLogger("sysator-climate");
        // The climate state printed is LIVE or disabled, depending on climate.enabled().
        clog.info("[sysator] climate field v2 bound: cell={} march={}x{} rain_gain={} lake_dry_at={} spring_rain_gain={} ({})",
                ClimateField.RAIN_CELL, ClimateField.MARCH_STEPS, 128, tcfg.climate().rainGain(), tcfg.climate().lakeDryAt(),
                tcfg.climate().springRainGain(), climate.enabled() ? "LIVE" : "disabled — wind speed_max 0");
        Logger tlog = LoggerFactory.getLogger("sysator-topology");
        // The sub-cell size is logged as spacing / 2, matching the value passed to TopologyField.
        tlog.info("[sysator] topology field v6 bound: sub={} margin={} R_s={} head={} age={} catch_hops={} rain_table={} rim_sweep={} freeboard={} (topo_horizon {} cells)",
                f.config().spacing() / 2, topo.marginSub(), tcfg.smoothRadius(), tcfg.erosion().channelHeadAt(),
                tcfg.erosion().age(), tcfg.basin().catchHops(), tcfg.climate().tableRainGain(),
                tcfg.table().rimSweep(), tcfg.table().basinLakeFreeboard(),
                tcfg.topoHorizon());
        // A disabled topology field stays attached and stored; only a warning is logged.
        if (!topo.enabled()) {
            tlog.warn("[sysator] topology config is EMPTY — topology disabled; regenerate terrain.json (run tools/gen_depth.py)");
        }
        Logger dlog = LoggerFactory.getLogger("sysator-drainage");
        // The drainage dials are read from the topology config's basin section, the same source
        // used for support_area and rill_span in the river log.
        TopologyConfig.DrainDials dd = tcfg.basin().drain();
        dlog.info("[sysator] drainage network v1 bound: support_area={} rill_span={} fill_mode={} breach_cost_max={} area_ref_c={} descent_limit={} approach_run={} (per-tile construction inside RiverNetwork.build(), integrator ruling 2026-08-15)",
                dd.supportArea(), dd.rillSpan(), dd.fillMode(), dd.breachCostMax(), dd.areaRefC(),
                dd.descentLimit(), dd.approachRun());
        // Set last, so the fast path never points at a partly bound sampler. A newer bind replaces
        // the record, and the earlier dimension then reads from the maps.
        LAST_BOUND = new Bound(sampler, net, geo, topo, mood, cont);
        return net;
    }

    /**
     * Removes the sampler from all five maps. Calling it for a sampler never bound does nothing
     * beyond each remove returning null.
     */
    public static void unbind(Climate.Sampler sampler) {
        RiverNetwork unNet = SAMPLER_NETWORKS.remove(sampler);
        SAMPLER_GEOLOGY.remove(sampler);
        TopologyField unTopo = SAMPLER_TOPOLOGY.remove(sampler);
        // Stop background warming for the removed topology and network.
        if (unTopo != null) unTopo.shutdownWarm();
        // Topology warming is stopped before network warming, and only for entries that were
        // actually present in the maps.
        if (unNet != null) unNet.shutdownWarm();
        SAMPLER_CONTINENTAL.remove(sampler);
        SAMPLER_MOOD.remove(sampler);
        Bound b = LAST_BOUND;
        // The fast-path record is cleared only when it holds this exact sampler. Otherwise it
        // belongs to another dimension and is kept.
        if (b != null && b.sampler() == sampler) LAST_BOUND = null;
    }
}
