/*
 * Gives every RandomState three per-instance objects, a river network, a geology field and a
 * topology field, built once at the end of its constructor and then read through the three holder
 * interfaces this mixin adds to the class.
 */
package dev.sysator.mixin;

import dev.sysator.worldgen.GeologyField;
import dev.sysator.worldgen.GeologyFieldHolder;
import dev.sysator.worldgen.SysatorWorldgen;
import dev.sysator.worldgen.RiverNetwork;
import dev.sysator.worldgen.RiverNetworkHolder;
import dev.sysator.worldgen.TopologyField;
import dev.sysator.worldgen.TopologyFieldHolder;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the river network, geology field and topology field to each
 * {@link RandomState} when it is constructed,
 * from its seed, noise router and climate sampler.
 */
@Mixin(RandomState.class)
public abstract class RandomStateMixin implements RiverNetworkHolder,
        GeologyFieldHolder, TopologyFieldHolder {

    /**
     * Shadows of the state's own accessors, used by the constructor hook to hand on the router and
     * climate sampler.
     */
    @Shadow
    public abstract NoiseRouter router();

    @Shadow
    public abstract Climate.Sampler sampler();

    @Unique
    private RiverNetwork sysator$net;

    @Unique
    private GeologyField sysator$geo;

    @Unique
    private TopologyField sysator$topo;

    /**
     * Runs at the constructor's tail, after the router and sampler are built, so both accessors
     * return finished objects; the settings and noise parameters are taken only to match the
     * constructor signature.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void sysator$bindRivers(NoiseGeneratorSettings settings,
            HolderGetter<NormalNoise.NoiseParameters> noiseParams,
            long seed, CallbackInfo ci) {
        // Only the river network takes the seed and router; the geology and topology fields are
        // built from the sampler alone.
        this.sysator$net = SysatorWorldgen.bind(seed, router(), sampler());
        this.sysator$geo = SysatorWorldgen.geologyFor(sampler());
        this.sysator$topo = SysatorWorldgen.topologyFor(sampler());
    }

    @Override
    public RiverNetwork sysator$riverNetwork() {
        return sysator$net;
    }

    @Override
    public GeologyField sysator$geologyField() {
        return sysator$geo;
    }

    @Override
    public TopologyField sysator$topologyField() {
        return sysator$topo;
    }
}
