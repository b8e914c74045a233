package dev.sysator.worldgen;

/**
 * Geology readback at a block column: province, soil class, fertility,
 * exposure, weathering, karst flag and the regolith / bedrock / stratum data.
 */
public record GeoHit(
        int province,
        Soil soil,
        double fertility,
        double exposure,       // bedrock show-through
        double weathering,
        boolean karstProne,
        int regolithDepth,
        int bedrockY,
        int stratumSeed) {

    /** The substrate soil classes. */
    public enum Soil { ALLUVIUM, LOAM, CLAY, PODZOL, SAND, SCREE, PEAT, BARE }

    /** Exposure above which a column counts as bare rock. */
    private static final double BARE_CUT = 0.75;
    /** Fertility a column must exceed to carry trees. */
    private static final double TREE_FERT_MIN = 0.35;

    /** Bare rock: the soil class is BARE or the exposure is past the cut. */
    public boolean isBareRock() { return soil == Soil.BARE || exposure > BARE_CUT; }

    /**
     * Fertility must be strictly above 0.35, so 0.35 itself carries no trees. Exposure of exactly
     * 0.75 is not bare rock.
     */
    public boolean supportsTrees() {
        return fertility > TREE_FERT_MIN && !isBareRock();
    }
}
