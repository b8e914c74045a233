/*
 * Maps continentalness c, erosion e and ridge value w to a terrain offset using the decoded
 * parameters. Below OCEAN_CONT, a shelf and a deep floor are blended and clamped between the floor
 * and coastOffset. On land, the code adds base, coast and inland rises, hills shaped by peaks and
 * valleys, and a mountain term weighted by erosion. It then amplifies the sum and compresses
 * values above PEAK_SOFT by softCeiling.
 */
package dev.sysator.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record TerrainField(
        double coastOffset,
        double oceanSlope,
        double oceanFloor,
        double landBase,
        double coastRise,
        double inlandRise,
        double pvHills,
        double pvHillsMountain,
        double mountainLift,
        double mountainRidgeLift,
        double erosionFlatAt,
        double erosionMountainAt,
        double ampGentle,
        double ampPeaks,
        double ampThreshold,
        double oceanRelief) {

    public static final Codec<TerrainField> CODEC = RecordCodecBuilder.create(i -> i
            .group(Codec.DOUBLE.fieldOf("coast_offset").forGetter(TerrainField::coastOffset),
                    Codec.DOUBLE.fieldOf("ocean_slope").forGetter(TerrainField::oceanSlope),
                    Codec.DOUBLE.fieldOf("ocean_floor").forGetter(TerrainField::oceanFloor),
                    Codec.DOUBLE.fieldOf("land_base").forGetter(TerrainField::landBase),
                    Codec.DOUBLE.fieldOf("coast_rise").forGetter(TerrainField::coastRise),
                    Codec.DOUBLE.fieldOf("inland_rise").forGetter(TerrainField::inlandRise),
                    Codec.DOUBLE.fieldOf("pv_hills").forGetter(TerrainField::pvHills),
                    Codec.DOUBLE.fieldOf("pv_hills_mountain").forGetter(TerrainField::pvHillsMountain),
                    Codec.DOUBLE.fieldOf("mountain_lift").forGetter(TerrainField::mountainLift),
                    Codec.DOUBLE.fieldOf("mountain_ridge_lift").forGetter(TerrainField::mountainRidgeLift),
                    Codec.DOUBLE.fieldOf("erosion_flat_at").forGetter(TerrainField::erosionFlatAt),
                    Codec.DOUBLE.fieldOf("erosion_mountain_at").forGetter(TerrainField::erosionMountainAt),
                    Codec.DOUBLE.fieldOf("amp_gentle").forGetter(TerrainField::ampGentle),
                    Codec.DOUBLE.fieldOf("amp_peaks").forGetter(TerrainField::ampPeaks),
                    Codec.DOUBLE.fieldOf("amp_threshold").forGetter(TerrainField::ampThreshold),
                    Codec.DOUBLE.fieldOf("ocean_relief").forGetter(TerrainField::oceanRelief))
            .apply(i, TerrainField::new));

    // ocean onset in continentalness
    public static final double OCEAN_CONT = -0.19;
    /**
     * softCeiling leaves values at or below PEAK_SOFT unchanged and keeps every finite input below
     * PEAK_CAP.
     */
    private static final double PEAK_SOFT = 1.55;
    private static final double PEAK_CAP = 2.2;

    private static double softCeiling(double v) {
        if (v <= PEAK_SOFT) return v;
        // above PEAK_SOFT, compress smoothly so v approaches PEAK_CAP
        double room = PEAK_CAP - PEAK_SOFT;
        double t = (v - PEAK_SOFT) / room;
        // For example, v = 2.2 gives room = 0.65 and t = 1, so the result is 1.55 + 0.325 = 1.875.
        return PEAK_SOFT + room * (t / (1.0 + t));
    }
    private static double sstep(double t) {
        // This is a smoothstep with clamped input: 0 at or below t = 0, 1 at or above t = 1, and
        // 0.5 at t = 0.5.
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    public double offset(double c, double e, double w) {
        return offset(c, e, w, 0.0);
    }

    public double offset(double c, double e, double w, double lift) {
        // pv folds the ridge value: |w| = 2/3 gives 1, w = 0 gives -1, and |w| = 1 gives 0.
        double pv = -3.0 * (Math.abs(Math.abs(w) - 2.0 / 3.0) - 1.0 / 3.0);

        if (c < OCEAN_CONT) {
            double t = OCEAN_CONT - c;
            // The deep ramp width is 0.35 / max(0.2, oceanSlope), so it never exceeds 1.75.
            double slopeW = 0.35 / Math.max(0.2, oceanSlope);
            double shelf = sstep(t / 0.16);
            double deep = sstep((t - 0.16) / slopeW);
            double off = coastOffset - 0.18 * shelf + (oceanFloor - (coastOffset - 0.18)) * deep
                    + oceanRelief * pv * deep + lift;
            // The clamp keeps the offset at or below coastOffset and no lower than oceanFloor -
            // oceanRelief, with that floor lowered only by a negative lift.
            return Math.max(oceanFloor - oceanRelief + Math.min(0.0, lift), Math.min(coastOffset, off));
        }

        // cn reaches 1 at c = 1.0, since -0.19 + 1.19 = 1.0, and is capped there.
        double cn = Math.min(1.0, (c - OCEAN_CONT) / 1.19);
        // mountain weight rises as erosion falls from erosionFlatAt to erosionMountainAt
        double m = sstep((erosionFlatAt - e) / (erosionFlatAt - erosionMountainAt));
        double raw = landBase
                + coastRise * sstep(cn / 0.2)
                + inlandRise * cn
                + pv * (pvHills + pvHillsMountain * m)
                + m * (mountainLift + mountainRidgeLift * Math.max(0.0, pv))
                + lift;
        if (w >= 0.9 && c >= 0.3) {
            // high ridges on inland continents: 2.5x amplification, then soft-capped
            return softCeiling(raw + 2.5 * Math.max(raw, 0.0) + Math.min(raw, 0.0));
        } else {
            // ampGentle scales all positive raw, and ampPeaks adds only the part of raw above
            // ampThreshold.
            return softCeiling(raw + ampGentle * Math.max(raw, 0.0)
                    + ampPeaks * Math.max(raw - ampThreshold, 0.0));
        }
    }
}
