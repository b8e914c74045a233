package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Authored river width and depth ladder. top is the rung count (0..5, 0 = KILL). The band and
 * depth tables hold one value per rung, and a_edge holds one more. Only instances decoded through
 * CODEC are shape-checked; the canonical constructor accepts anything.
 */
public record WidthLadder(
        int top,
        List<Double> bandLo,
        List<Double> bandHi,
        List<Double> aEdge,
        double gradeExp,
        double joinFrac,
        List<Double> depthLo,
        List<Double> depthHi,
        String key
) {

    /**
     * The valid ladder drivers. {@code area} (the default) picks the rung from discharge alone.
     * {@code order} picks it from the Strahler order. {@code order_A_max} is
     * {@code max(min(order, 3, top), area rung)}: order counts only up to 3, beyond that the area
     * rung decides. Unknown strings fail the codec at load.
     */
    public static final List<String> KEYS = List.of("area", "order", "order_A_max");
    /**
     * Rejects a key outside KEYS at decode, so for decoded ladders the default branch of
     * ladderRung only ever sees "area".
     */
    private static final Codec<String> KEY_CODEC = Codec.STRING.validate(s -> KEYS.contains(s)
            ? DataResult.success(s)
            : DataResult.error(
                    () -> "width_ladder.key '" + s + "' must be one of " + KEYS));

    /** MASTER KILL: {@code top=0} is "off at load". */
    public static final WidthLadder KILL = new WidthLadder(
            0, List.of(), List.of(), List.of(), 1.0, 0.0, List.of(), List.of(), "area");

    /**
     * checkShape runs after every field decodes, so one bad table fails the whole ladder at load.
     * A missing key decodes as "area".
     */
    public static final Codec<WidthLadder> CODEC = RecordCodecBuilder.<WidthLadder>create(instance -> instance.group(
            Codec.INT.fieldOf("top").forGetter(WidthLadder::top),
            Codec.DOUBLE.listOf().fieldOf("band_lo").forGetter(WidthLadder::bandLo),
            Codec.DOUBLE.listOf().fieldOf("band_hi").forGetter(WidthLadder::bandHi),
            Codec.DOUBLE.listOf().fieldOf("a_edge").forGetter(WidthLadder::aEdge),
            Codec.DOUBLE.fieldOf("grade_exp").forGetter(WidthLadder::gradeExp),
            Codec.DOUBLE.fieldOf("join_frac").forGetter(WidthLadder::joinFrac),
            Codec.DOUBLE.listOf().fieldOf("depth_lo").forGetter(WidthLadder::depthLo),
            Codec.DOUBLE.listOf().fieldOf("depth_hi").forGetter(WidthLadder::depthHi),
            KEY_CODEC.optionalFieldOf("key", "area").forGetter(WidthLadder::key)
    ).apply(instance, WidthLadder::new)).validate(WidthLadder::checkShape);

    /**
     * Order matters: the length checks come before any get(0) or get(j+1), so the later checks
     * cannot index past a list. grade_exp and join_frac are checked even for top=0, and KILL
     * passes with 1.0 and 0.0.
     */
    private static DataResult<WidthLadder> checkShape(WidthLadder wl) {
        int t = wl.top;
        if (t < 0 || t > 5) {
            return DataResult.error(
                    () -> "width_ladder.top " + t + " outside 0..5 (0 = MASTER KILL, the pre-wave sqrt law)");
        }
        // Written as a negated range test so NaN also fails; join_frac below works the same way.
        if (!(wl.gradeExp > 0.0 && wl.gradeExp <= 4.0)) {
            return DataResult.error(
                    () -> "width_ladder.grade_exp " + wl.gradeExp
                            + " outside 0..4 (exclusive at 0; <= 0 inverse-grades or divides by zero)");
        }
        if (!(wl.joinFrac >= 0.0 && wl.joinFrac < 1.0)) {
            return DataResult.error(
                    () -> "width_ladder.join_frac " + wl.joinFrac
                            + " outside 0..1 (0 = KILL, today's linear ramp; 1.0 would be a"
                            + " zero-length funnel = a vertical seam at the junction)");
        }
        if (t == 0) {
            // KILL carries nothing; there is no rung table to check.
            return DataResult.success(wl);
        }
        // Each per-rung table carries one number per rung.
        DataResult<WidthLadder> len;
        if ((len = lenIs("band_lo", wl.bandLo, t)) != null) return len;
        if ((len = lenIs("band_hi", wl.bandHi, t)) != null) return len;
        if ((len = lenIs("depth_lo", wl.depthLo, t)) != null) return len;
        if ((len = lenIs("depth_hi", wl.depthHi, t)) != null) return len;
        // For example, top=3 needs four edges: rung 1 spans a_edge[0..1] and rung 3 spans
        // a_edge[2..3].
        if (wl.aEdge.size() != t + 1) {
            // rung o grades over [a_edge[o-1], a_edge[o]], so the top rung needs an upper edge of
            // its own.
            return DataResult.error(
                    () -> "width_ladder.a_edge has " + wl.aEdge.size() + " entries, needs top+1 = "
                            + (t + 1) + " (rung o grades over [a_edge[o-1], a_edge[o]], so the TOP"
                            + " rung needs an upper edge of its own)");
        }
        // a_edge feeds log(aH/aL): it must be positive and strictly increasing.
        if (!(wl.aEdge.get(0) > 0.0)) {
            return DataResult.error(
                    () -> "width_ladder.a_edge[0] " + wl.aEdge.get(0)
                            + " must be positive (log(aH/aL) divides)");
        }
        // Compares t pairs, which covers all t+1 edges. Together with a_edge[0] > 0 this makes
        // every edge positive, so log(aH/aL) in gradeOf is always above zero.
        for (int k = 0; k < t; k++) {
            int j = k;
            if (!(wl.aEdge.get(j) < wl.aEdge.get(j + 1))) {
                return DataResult.error(
                        () -> "width_ladder.a_edge must be STRICTLY increasing — a_edge[" + j + "] "
                                + wl.aEdge.get(j) + " >= a_edge[" + (j + 1) + "] "
                                + wl.aEdge.get(j + 1) + " (log(aH/aL) divides)");
            }
        }
        // A table of length 1 passes trivially.
        if ((len = strictlyIncreasing("band_lo", wl.bandLo)) != null) return len;
        if ((len = strictlyIncreasing("band_hi", wl.bandHi)) != null) return len;
        if ((len = strictlyIncreasing("depth_lo", wl.depthLo)) != null) return len;
        if ((len = strictlyIncreasing("depth_hi", wl.depthHi)) != null) return len;
        DataResult<WidthLadder> band;
        // lo and hi already have the same length here, so bandPair can index both by the size of
        // lo.
        if ((band = bandPair("band", wl.bandLo, wl.bandHi)) != null) return band;
        if ((band = bandPair("depth", wl.depthLo, wl.depthHi)) != null) return band;
        // The first rung's lower width must be at least half a block.
        if (!(wl.bandLo.get(0) >= 0.5)) {
            return DataResult.error(
                    () -> "width_ladder.band_lo[1] " + wl.bandLo.get(0) + " below the 0.5 half-block floor");
        }
        return DataResult.success(wl);
    }

    /** The per-rung table-length check; null when it fits. */
    private static DataResult<WidthLadder> lenIs(
            String name, List<Double> v, int t) {
        // Null means the length fits; callers chain these checks and return the first error.
        return v.size() == t ? null : DataResult.error(
                () -> "width_ladder." + name + " has " + v.size() + " entries, needs one per rung (top=" + t + ")");
    }

    /** The strictly-increasing invariant over a rung list; null when it holds. */
    private static DataResult<WidthLadder> strictlyIncreasing(
            String name, List<Double> v) {
        for (int k = 0; k + 1 < v.size(); k++) {
            int j = k;
            if (!(v.get(j) < v.get(j + 1))) {
                return DataResult.error(
                        () -> "width_ladder." + name + " must be STRICTLY increasing — [" + j + "] "
                                + v.get(j) + " >= [" + (j + 1) + "] " + v.get(j + 1)
                                + "; a flat or inverted rung is the very defect this wave exists to remove");
            }
        }
        return null;
    }

    /**
     * The band invariant over a lo/hi table: each rung non-empty, and no rung's hi above the
     * next rung's lo (touching is allowed). Null when it holds.
     */
    private static DataResult<WidthLadder> bandPair(
            String what, List<Double> lo, List<Double> hi) {
        // For example, lo [1,2,4] with hi [2,3,6] passes: rung 1 [1,2] touches rung 2 [2,3], and
        // rung 3 [4,6] leaves a gap, which is allowed.
        for (int k = 0; k < lo.size(); k++) {
            int j = k;
            if (!(lo.get(j) < hi.get(j))) {
                return DataResult.error(
                        () -> "width_ladder " + what + " rung " + (j + 1) + " is empty or inverted (lo "
                                + lo.get(j) + " >= hi " + hi.get(j) + ")");
            }
            if (j + 1 < lo.size() && !(hi.get(j) <= lo.get(j + 1))) {
                return DataResult.error(
                        () -> "width_ladder " + what + " rungs " + (j + 1) + "/" + (j + 2) + " OVERLAP (hi "
                                + hi.get(j) + " > lo " + lo.get(j + 1)
                                + ") — the rung must pick the tier and A only grade INSIDE it, or two"
                                + " orders can emit the same size. CONTIGUOUS (hi == lo) is legal.");
            }
        }
        return null;
    }

    /** Rung by discharge alone (1-indexed); 0 when the ladder is killed. */
    public int rungOf(double A) {
        // Only the inner edges a_edge[1..top-1] choose the rung. A below a_edge[0] is rung 1, and
        // A above a_edge[top] stays at top. For example, with edges [10,100,1000,10000] and top=3:
        // A=500 gives 2, A=5 gives 1 and A=50000 gives 3. A NaN A gives rung 1.
        if (top <= 0) return 0;
        int r = 1;
        for (int i = 1; i < top; i++) {
            if (A >= aEdge.get(i)) r++;
        }
        return Math.min(r, top);
    }

    /**
     * The rung a cell's width and depth are read from, chosen by {@link #key}. Under
     * {@code order}, an order of 0 or below reads as rung 1.
     */
    public int ladderRung(double A, int order) {
        if (top <= 0) return 0;
        return switch (key) {
            case "order" -> Math.max(1, Math.min(order, top));
            // order counts only up to 3; beyond that the area rung decides
            case "order_A_max" -> Math.max(Math.min(Math.max(1, order), Math.min(3, top)), rungOf(A));
            default -> rungOf(A);
        };
    }

    /**
     * Progress through the rung: log(A/A_lo)/log(A_hi/A_lo) clamped to 0..1, raised to
     * {@code gradeExp}. The top rung saturates at 1.0.
     */
    public double gradeOf(double A, int rung) {
        int o = Math.max(1, Math.min(rung, top));
        double aLo = aEdge.get(o - 1);
        double aHi = aEdge.get(o);
        // Flooring A at aLo keeps the log at or above zero and never takes the log of a
        // non-positive A. For example, aLo=10, aHi=100 and A≈31.6 give g≈0.5, and gradeExp 2 turns
        // that into 0.25.
        double g = Math.log(Math.max(A, aLo) / aLo) / Math.log(aHi / aLo);
        // Clamping before pow keeps the result in 0..1, since gradeExp > 0. An A at or above aHi
        // reads 1.0 in any rung.
        return Math.pow(Math.max(0.0, Math.min(1.0, g)), gradeExp);
    }

    /** The authored wet width, graded inside the rung from {@link #ladderRung}. */
    public double wetOf(double A, int order) {
        // Must run first: a killed ladder has empty tables, so the gets below would fail with an
        // index error instead of this message.
        requireOn("wetOf");
        int o = ladderRung(A, order);
        double lo = bandLo.get(o - 1);
        double hi = bandHi.get(o - 1);
        // The result always stays within the rung's [lo, hi]. For example, lo 2, hi 4 and grade
        // 0.25 give 2.5.
        return lo + (hi - lo) * gradeOf(A, o);
    }

    /** The authored channel depth, graded inside the rung from {@link #ladderRung}. */
    public double depthOf(double A, int order) {
        requireOn("depthOf");
        int o = ladderRung(A, order);
        double lo = depthLo.get(o - 1);
        double hi = depthHi.get(o - 1);
        return lo + (hi - lo) * gradeOf(A, o);
    }

    /**
     * Throws when the ladder is killed ({@code top <= 0}); callers must branch to the off law
     * before asking for a width or depth.
     */
    private void requireOn(String fn) {
        // Also catches a negative top, which only the constructor can produce, since the codec
        // rejects it.
        if (top <= 0) {
            throw new IllegalStateException("WidthLadder." + fn + " called with top=" + top
                    + " (the MASTER KILL). The OFF law lives in RiverNetwork's pre-wave body and the"
                    + " caller must branch to it on top <= 0; answering here would make a killed ladder"
                    + " read as a shipped feature (wave AJ Track A dual trap).");
        }
    }
}
