package dev.sysator.worldgen;

/**
 * Decides whether a column's proposed surface height is hydrologically admissible against the
 * {@link RiverNetwork}, and if not, the nearest admissible height.
 *
 * <ul>
 *   <li><b>I1 — support</b> (wet columns): the surface may not sit below the bed, or below
 *       {@code waterY − FREE} when there is no bed.</li>
 *   <li><b>I2 — monotonicity</b> (wet columns): a surface that would raise the implied water above
 *       both its own level and the highest upstream wet neighbour is capped at that neighbour's water.</li>
 *   <li><b>I3 — stranded solid</b>: a raise of more than {@code SOLID_GAP} above the current surface is
 *       capped at the current surface unless it stays at or below the water.</li>
 * </ul>
 */
public final class HydroConstraint {

    /** Maximum surface raise, in blocks, above the current surface before I3 applies. */
    public static final double SOLID_GAP = 1.0;

    /** Allowed depth below {@code waterY} for a wet column with no bed. */
    public static final double FREE = 1.0;

    /** Float tolerance for the comparisons inside {@code check}. */
    static final double EPS = 1.0e-9;

    private final RiverNetwork net;

    /**
     * Why {@link #check} moved — or did not move — a proposed surface. The first violated rule wins;
     * {@link #OK} means the proposal was returned unchanged.
     */
    public enum Reason {
        /** Already clean — proposal returned unchanged. */
        OK,
        /** I1: a wet column stood below its support floor. */
        WATER_UNSUPPORTED,
        /** I2: the implied water rose above the highest upstream wet neighbour. */
        PROFILE_MONOTONE,
        /** I3: a raise above the current surface by more than {@code SOLID_GAP}, outside the water. */
        STRANDED_SOLID,
    }

    /** A checked result: the (possibly corrected) surface height, whether it was accepted, and why.
     *  {@code clampedY} equals the proposal exactly when {@code ok}. */
    public record Result(boolean ok, double clampedY, Reason reason) {
        static Result accept(double y) { return new Result(true, y, Reason.OK); }
        static Result refuse(double y, Reason r) { return new Result(false, y, r); }
    }

    /**
     * Immutable hydrology snapshot of one column. {@code wUp}/{@code wDown} are the highest/lowest
     * effective water surface among wet neighbours at or above / at or below this column's water
     * ({@link Double#NaN} when none).
     */
    public record Column(boolean nearChannel, boolean wet, double currentY, double waterY, double bedY,
                         double wUp, double wDown) {}

    HydroConstraint(RiverNetwork net) {
        this.net = net;
    }

    /**
     * Checks the surface height {@code proposedY} for column ({@code x},{@code z}). Returns the proposal
     * unchanged ({@code ok=true}) when the column is clean; otherwise the nearest admissible height with
     * {@code ok=false} and the winning {@link Reason}.
     */
    public Result check(int x, int z, double proposedY) {
        RiverNetwork.Hit h = net.query(x, z);
        // The no-channel shortcut runs before any neighbour queries.
        if (h == null) return Result.accept(proposedY); // far from any channel — nothing to protect
        return check(snapshot(x, z, h), proposedY);
    }

    /** The pure decision over a precomputed {@link Column} snapshot. Folds every applicable rule into
     *  one floor and one ceiling and returns the admissible height nearest {@code proposedY}. */
    public static Result check(Column col, double proposedY) {
        // The snapshot always sets nearChannel true, so this early accept applies only to Columns
        // built elsewhere.
        if (col == null || !col.nearChannel()) return Result.accept(proposedY);
        double lo = Double.NEGATIVE_INFINITY;
        double hi = Double.POSITIVE_INFINITY;
        // Rules are tested in order I1, I2, I3. Only the first that fires sets the reason, but
        // every rule that fires narrows the bounds.
        Reason reason = Reason.OK;
        if (col.wet()) {
            // I1 (floor)
            double support = supportFloor(col);
            if (proposedY < support - EPS) {
                lo = Math.max(lo, support);
                if (reason == Reason.OK) reason = Reason.WATER_UNSUPPORTED;
            }
            // I2 (ceiling at the highest upstream wet neighbour's water)
            double wPrime = impliedW(col, proposedY);
            // I2 fires only when the proposal lifts the water above its own level and above wUp.
            // With no upstream wet neighbour (NaN) it is skipped.
            if (!Double.isNaN(wPrime) && wPrime > col.waterY() + EPS
                    && !Double.isNaN(col.wUp()) && wPrime > col.wUp() + EPS) {
                hi = Math.min(hi, col.wUp());
                if (reason == Reason.OK) reason = Reason.PROFILE_MONOTONE;
            }
        }
        // I3 (ceiling at the current surface)
        if (proposedY > col.currentY() + SOLID_GAP + EPS && (!col.wet() || !(proposedY <= col.waterY() + EPS))) {
            hi = Math.min(hi, col.currentY());
            if (reason == Reason.OK) reason = Reason.STRANDED_SOLID;
        }
        // When the floor exceeds the ceiling the floor wins, so support takes priority over both
        // caps.
        double clamped = lo > hi ? lo : proposedY < lo ? lo : proposedY > hi ? hi : proposedY;
        // A column already within epsilon of the admissible height is reported as clean.
        if (reason != Reason.OK && Math.abs(clamped - proposedY) <= EPS) reason = Reason.OK;
        return reason == Reason.OK ? Result.accept(proposedY) : Result.refuse(clamped, reason);
    }

    /** Lowest surface accepted for a wet column: its bed, or {@code waterY − FREE} without one. */
    static double supportFloor(Column col) {
        // A NaN bed means there is no bed, so the floor falls back to FREE below the water.
        if (!Double.isNaN(col.bedY())) return col.bedY();
        return col.waterY() - FREE;
    }

    /** The water surface implied by a proposed height: the proposal itself when at or above the water,
     *  else the water level. {@link Double#NaN} for a dry column or one with no water level. */
    static double impliedW(Column col, double proposedY) {
        // A proposal below the water leaves the water level as the surface it implies.
        return col.wet() && !Double.isNaN(col.waterY())
                ? (proposedY >= col.waterY() - EPS ? proposedY : col.waterY())
                : Double.NaN;
    }

    /** Snapshot the hydrology of column ({@code x},{@code z}); for wet columns the eight neighbours
     *  supply {@code wUp}/{@code wDown}. */
    private Column snapshot(int x, int z, RiverNetwork.Hit h) {
        // Effective water surface: the higher of the water and cover levels.
        double W = h.waterY();
        if (h.coverW() > W) W = h.coverW();
        // A column counts as wet strictly inside its wetHalf; the neighbour test below uses the
        // same rule.
        boolean wet = h.dist() < h.wetHalf();
        double wUp = Double.NaN, wDown = Double.NaN;
        if (wet) {
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}}) {
                RiverNetwork.Hit n = net.query(x + d[0], z + d[1]);
                if (n == null || n.dist() >= n.wetHalf()) continue;
                double nW = n.waterY();
                if (n.coverW() > nW) nW = n.coverW();
                // A neighbour within EPS of W counts toward both wUp and wDown.
                if (nW >= W - EPS) wUp = Double.isNaN(wUp) ? nW : Math.max(wUp, nW);
                if (nW <= W + EPS) wDown = Double.isNaN(wDown) ? nW : Math.min(wDown, nW);
            }
        }
        return new Column(true, wet, net.surfaceYAt(x, z), W, h.bedY(), wUp, wDown);
    }

}
