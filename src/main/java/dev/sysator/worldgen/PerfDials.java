package dev.sysator.worldgen;

/**
 * Performance dials, read from system properties at bind and handed to the topology field.
 * Panels, extract-inflight and topo-warm default on; prefetch defaults off.
 */
public record PerfDials(
        boolean panels,
        boolean extractInflight,
        boolean topoWarm,
        boolean riverPrefetch,
        int warmThreads) {

    /** Every dial off. */
    public static final PerfDials OFF =
            new PerfDials(false, false, false, false, 0);

    /**
     * Reads the properties on every call; no result is cached.
     */
    public static PerfDials fromSystemProperties() {
        return new PerfDials(
                flag("sysator.perf.panels", true),
                flag("sysator.perf.extract_inflight", true),
                flag("sysator.perf.topo_warm", true),
                flag("sysator.perf.prefetch", false),
                warmThreadsProperty());
    }

    /** Parses a {@code -D} flag: unset → {@code dflt}; any value not in the off-spellings reads true. */
    private static boolean flag(String key, boolean dflt) {
        String v = System.getProperty(key);
        if (v == null || v.isEmpty()) return dflt;
        // The off spellings are "0", "false" and "off", the words case-insensitive. Any other
        // value, such as "no", reads true.
        return !"0".equals(v) && !"false".equalsIgnoreCase(v) && !"off".equalsIgnoreCase(v);
    }

    private static int warmThreadsProperty() {
        String v = System.getProperty("sysator.perf.warm_threads");
        if (v != null && !v.isEmpty()) {
            // An explicit count is trimmed and clamped to 0..16, so "-3" gives 0 and "40" gives
            // 16. An unparsable value falls back to the default below.
            try { return Math.max(0, Math.min(16, Integer.parseInt(v.trim()))); }
            catch (NumberFormatException ignored) { /* fall through */ }
        }
        // The default is a quarter of the cores, clamped to 1..4: 8 cores give 2, 2 cores give 1,
        // 32 cores give 4.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
    }
}
