/*
 * Acts as a density function that turns continents, erosion and ridge inputs into a terrain
 * offset. Until a RiverNetwork is attached, it returns the TerrainField offset. After attachment,
 * the same three inputs go through the network's macroOff and then reliefOffset. Every copy made
 * by mapChildren shares one NetworkRef, so a single attach call reaches all of them. A per-thread
 * memo keyed on block x and z returns the cached value for repeated calls in the same column at
 * any height.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class RiverDensityFunction implements DensityFunction {

    /**
     * geology, topology and continental default to their EMPTY values. The NetworkRef is not
     * encoded, so a decoded instance starts with no network.
     */
    public static final MapCodec<RiverDensityFunction> MAP_CODEC = RecordCodecBuilder.<RiverDensityFunction>mapCodec(i -> i
            .group(DensityFunction.CODEC.fieldOf("continents").forGetter(f -> f.continents),
                    DensityFunction.CODEC.fieldOf("erosion").forGetter(f -> f.erosion),
                    DensityFunction.CODEC.fieldOf("ridges").forGetter(f -> f.ridges),
                    RiverConfig.CODEC.fieldOf("config").forGetter(f -> f.config),
                    GeologyConfig.CODEC.optionalFieldOf("geology", GeologyConfig.EMPTY)
                            .forGetter(f -> f.geology),
                    TopologyConfig.CODEC.optionalFieldOf("topology", TopologyConfig.EMPTY)
                            .forGetter(f -> f.topology),
                    ContinentalConfig.CODEC.optionalFieldOf("continental", ContinentalConfig.EMPTY)
                            .forGetter(f -> f.continental))
            .apply(i, RiverDensityFunction::new));

    public static final class NetworkRef {
        /**
         * volatile makes a network set by attach visible to other threads that call compute.
         */
        volatile RiverNetwork net;
    }

    private final DensityFunction continents;
    private final DensityFunction erosion;
    private final DensityFunction ridges;
    private final RiverConfig config;
    private final GeologyConfig geology;
    private final TopologyConfig topology;
    private final ContinentalConfig continental;
    private final NetworkRef ref;

    public RiverDensityFunction(DensityFunction continents, DensityFunction erosion, DensityFunction ridges,
            RiverConfig config, GeologyConfig geology, TopologyConfig topology, ContinentalConfig continental) {
        // The public constructor always starts with a fresh, empty reference, while the private
        // one shares an existing reference.
        this(continents, erosion, ridges, config, geology, topology, continental, new NetworkRef());
    }

    private RiverDensityFunction(DensityFunction continents, DensityFunction erosion, DensityFunction ridges,
            RiverConfig config, GeologyConfig geology, TopologyConfig topology, ContinentalConfig continental,
            NetworkRef ref) {
        this.continents = continents;
        this.erosion = erosion;
        this.ridges = ridges;
        this.config = config;
        this.geology = geology;
        this.topology = topology;
        this.continental = continental;
        this.ref = ref;
    }

    DensityFunction continentsChild() { return continents; }
    DensityFunction erosionChild() { return erosion; }
    DensityFunction ridgesChild() { return ridges; }
    RiverConfig config() { return config; }
    GeologyConfig geologyConfig() { return geology; }
    TopologyConfig topologyConfig() { return topology; }
    ContinentalConfig continentalConfig() { return continental; }
    void attach(RiverNetwork net) { this.ref.net = net; }

    private static final class ColMemo {
        /**
         * has keeps a fresh memo from being read as a cached column at (0, 0).
         */
        boolean has;
        int x;
        int z;
        double v;
    }

    /**
     * The memo is per instance and per thread, so concurrent threads do not overwrite each other's
     * cached column.
     */
    private final ThreadLocal<ColMemo> memo = ThreadLocal.withInitial(ColMemo::new);

    @Override
    public double compute(FunctionContext ctx) {
        // The volatile field is read once, so the null check and the later use see the same
        // network.
        RiverNetwork net = this.ref.net;
        // no network attached yet: plain terrain field
        if (net == null) {
            double c = this.continents.compute(ctx);
            double e = this.erosion.compute(ctx);
            double r = this.ridges.compute(ctx);
            return this.config.terrain().offset(c, e, r);
        } else {
            int x = ctx.blockX();
            int z = ctx.blockZ();
            ColMemo m = this.memo.get();
            // On a hit, the child functions are not evaluated at all.
            if (m.has && m.x == x && m.z == z) {
                return m.v;
            } else {
                double c = this.continents.compute(ctx);
                double e = this.erosion.compute(ctx);
                double r = this.ridges.compute(ctx);
                double v = net.reliefOffset(x, z, net.macroOff(x, z, c, e, r));
                m.x = x;
                m.z = z;
                m.v = v;
                m.has = true;
                return v;
            }
        }
    }

    @Override
    public void fillArray(double[] ds, ContextProvider provider) {
        // Each array entry goes through compute, so the column memo applies here too.
        provider.fillAllDirectly(ds, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return new RiverDensityFunction(this.continents.mapAll(visitor), this.erosion.mapAll(visitor),
                this.ridges.mapAll(visitor), this.config, this.geology, this.topology, this.continental, this.ref);
    }

    @Override
    public double minValue() {
        // These bounds are fixed constants and are not derived from the children or the network.
        return -2.0;
    }

    @Override
    public double maxValue() {
        return 15.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(MAP_CODEC);
    }
}
