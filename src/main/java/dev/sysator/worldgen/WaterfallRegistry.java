package dev.sysator.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Waterfall registry: falls are keyed by skeleton edge id and vertex index,
 * at most one fall per vertex.
 */
final class WaterfallRegistry {

    /** One registered fall. {@code x}/{@code z} is the crest position. */
    static final class Fall {
        /**
         * Equals this fall's index in falls(), because register assigns falls.size() just before
         * adding. Ids restart at 0 after clear.
         */
        final int id;
        final long edgeId;
        final int vertexIdx;
        final double x;
        final double z;
        double crestW;
        double drop;
        double poolLevel; // crest - drop
        double continuationW;
        final double poolR;

        Fall(int id, long edgeId, int vertexIdx, double x, double z, double crestW, double drop, double poolR) {
            this.id = id;
            this.edgeId = edgeId;
            this.vertexIdx = vertexIdx;
            this.x = x;
            this.z = z;
            this.crestW = crestW;
            this.drop = drop;
            // For example, crestW 70 and drop 6 give continuationW and poolLevel 64. Both start
            // equal, and register keeps them equal.
            this.continuationW = crestW - drop;
            this.poolLevel = this.continuationW;
            this.poolR = poolR;
        }
    }

    private final List<Fall> falls = new ArrayList<>();
    /**
     * Maps edge id to vertex index to fall; the inner map enforces one fall per vertex.
     */
    private final Map<Long, Map<Integer, Fall>> byEdge = new HashMap<>();
    private final double poolR;
    // How many vertices past the queried one fallForPerch searches.
    private final int approachRun;

    WaterfallRegistry(double poolR, int approachRun) {
        this.poolR = poolR;
        this.approachRun = approachRun;
    }

    /**
     * Registers a fall, or updates the existing fall at the same vertex when the
     * new drop is larger. The existing fall keeps its id and position.
     */
    Fall register(long edgeId, int vertexIdx, double x, double z, double crestW, double drop) {
        // Stores an inner map for the edge even before any fall is added to it, so fallAtVertex
        // then finds a map instead of null for this edge.
        Map<Integer, Fall> by = byEdge.computeIfAbsent(edgeId, k -> new HashMap<>());
        Fall old = by.get(vertexIdx);
        if (old != null) {
            // Only a strictly larger drop replaces the stored values. An equal or smaller drop
            // leaves crest and drop untouched, but the existing fall is still returned. x, z, id
            // and poolR never change.
            if (drop > old.drop) {
                old.crestW = crestW;
                old.drop = drop;
                old.continuationW = crestW - drop;
                old.poolLevel = old.continuationW;
            }
            return old;
        }
        // Uses the size before the add, so ids are dense and in registration order.
        Fall f = new Fall(falls.size(), edgeId, vertexIdx, x, z, crestW, drop, poolR);
        falls.add(f);
        by.put(vertexIdx, f);
        return f;
    }

    List<Fall> falls() {
        // A read-only view, not a copy: later register and clear calls show through it, and each
        // Fall's mutable fields can still change.
        return Collections.unmodifiableList(falls);
    }

    /** The fall at exactly this vertex, or null. */
    Fall fallAtVertex(long edgeId, int vertexIdx) {
        Map<Integer, Fall> by = byEdge.get(edgeId);
        return by == null ? null : by.get(vertexIdx);
    }

    /**
     * The first fall at this vertex or within {@link #approachRun} vertices after
     * it on the same edge, or null.
     */
    Fall fallForPerch(long edgeId, int vertexIdx) {
        Map<Integer, Fall> by = byEdge.get(edgeId);
        if (by == null) {
            return null;
        }
        // Inclusive at both ends, so approachRun 3 checks vertexIdx through vertexIdx + 3, four
        // vertices, lowest index first. A negative approachRun checks nothing and returns null.
        for (int j = vertexIdx; j <= vertexIdx + approachRun; j++) {
            Fall f = by.get(j);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The approach-run horizon the registry was built with. */
    int approachRun() {
        return approachRun;
    }

    void clear() {
        // Fall objects handed out earlier stay usable, but the registry no longer reaches them.
        falls.clear();
        byEdge.clear();
    }
}
