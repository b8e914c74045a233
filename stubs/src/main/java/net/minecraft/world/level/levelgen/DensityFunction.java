// Stand-in for the game's density function (net.minecraft): plain; CODEC is a Codec<DensityFunction>, functions override mapChildren.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.KeyDispatchDataCodec;

/** A scalar field over block positions. */
public interface DensityFunction {
    /** number = constant, "ns:id" = density_function file, object = dispatched on "type" (DensityFunctions.CODEC). */
    Codec<DensityFunction> CODEC = Codec.lazyInitialized(() -> DensityFunctions.CODEC);

    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider provider);

    /** This function with each direct child replaced by child.mapAll(visitor). */
    DensityFunction mapChildren(Visitor visitor);

    /** Rebuilds the tree bottom-up, applying the visitor to every node. */
    default DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(mapChildren(visitor));
    }

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** A batch of contexts. */
    interface ContextProvider {

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    @FunctionalInterface
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
