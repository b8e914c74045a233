/*
 * Grows one tree per call. A node skeleton is built by space colonization, widened with pipe-model
 * radii, and rasterised into packed voxel sets for logs, leaves and vines, all relative to the
 * origin. Those sets are then written to the world under one shared block budget. place runs the
 * stages in a fixed order: grow, taper, rasterise, roots, emit, detail, cavity. taper needs the
 * finished parent links from grow, and roots run after rasterise, so its cleanup passes never see
 * root logs. A Raster is the only state passed between stages. Several passes iterate in sorted
 * key order, so the same random sequence yields the same tree.
 */
package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/**
 * Parametric tree feature.
 *
 * <p>A space-colonization skeleton is grown from a slightly leaning bole,
 * optional scaffold limbs and an attractor cloud filling the crown envelope.
 * Radii follow a pipe-model taper, with the bole stepped down by a diameter
 * ladder. Branches are stamped as integer cylinders, crowns as leaf clumps
 * at the tips under one of several form renderers, followed by weeping
 * strands, vines, sparsity thinning and cleanup passes.
 *
 * <p>Budget: {@value #BLOCK_BUDGET} placements (logs + leaves + vines)
 * per call.
 */
public class BranchTreeFeature extends Feature<BranchTreeConfig> {

    // -- structural constants ---------------------------------------------------
    /** Maximum number of blocks written per placement. */
    private static final int BLOCK_BUDGET = 6000;

    private static final double CURTAIN_CLEAR = 4.0;

    // -- crown clumps -----------------------------------------------------------
    /** Minimum descendant depth for a node to be kept by the clothing test. */
    private static final int PRUNE_DEPTH = 2;
    /** Minimum center-to-center clump spacing, in clump radii. */
    private static final double SITE_SEP = 1.75;

    // -- branch sweep -----------------------------------------------------------
    /** Nodes a clump walks back along its host branch (0 for fronds). */
    private static final int SWEEP_BACK = 4;
    /** Fraction of the nearest-neighbour site distance the sweep may walk back. */
    private static final double SWEEP_SPAN = 0.55;
    /** Clump radius fraction along a sweep path. */
    private static final double SWEEP_R = 0.92;
    /**
     * Share of the clump radius lost between the site and the far end of a sweep path; at the last
     * point the radius is 65% of its starting value.
     */
    private static final double SWEEP_TAPER = 0.35;
    /**
     * Stride added to the clump salt for each path point before masking to 20 bits, so each point
     * along one sweep gets its own noise pattern.
     */
    private static final int SWEEP_SALT_STEP = 10_368_889;
    /**
     * Radius floor on a sweep path: the first point is raised to it, and any later point below it
     * ends the path.
     */
    private static final double SWEEP_MIN_R = 1.2;

    // -- renderer layout follows CrownConfig.form() -----------------------------
    private static final double FROND_WIDE = 0.9;
    private static final double FROND_BLADE = 0.55;
    /** Frond blade lift above its holding point. */
    private static final double FROND_LIFT = 1.0;

    // -- finisher ---------------------------------------------------------------
    /** Erase chance for leaves contested by several clumps. */
    private static final double SEAM_THIN = 0.0;
    /** Minimum filled 26-neighbourhood for a leaf to be a sparsity candidate. */
    private static final int SPARSITY_SHELL = 18;
    /** Leaf components smaller than this, or not touching wood, are removed. */
    private static final int MIN_LEAF_CLUSTER = 4;
    /** Clothing distance around clump paths, in clump radii. */
    private static final double CLOTHE_R = 1.15;

    /**
     * Gates both the owner bookkeeping in Raster.leafOwned and the seam-thinning pass in
     * rasterise; both run only when this returns true.
     */
    private static boolean seamThinning() {
        return false;
    }

    /** Summary of the tuning constants. */
    static String treeBanner() {
        // Built only from the constants and form tables here, so changing a tuning constant or
        // adding a form changes this text; it has no side effects.
        return "tree=branch_tree/waveW" + " sep=" + SITE_SEP + "xFORM_SPREAD"
                + " prune=depth" + PRUNE_DEPTH + "+clothe" + CLOTHE_R
                + " sweep=" + SWEEP_BACK + "/" + SWEEP_SPAN + "/" + SWEEP_R + "/" + SWEEP_TAPER
                + " seam=" + SEAM_THIN
                + " sparsity=6+" + SPARSITY_SHELL + "/26"
                + " rim=" + RIM_BAND + "/" + RIM_HOLE
                + " surf_add=blob" + formSurfAdd("blob") + "/spray" + formSurfAdd("spray")
                + "/tuft" + formSurfAdd("tuft") + "/plate" + formSurfAdd("plate")
                + " bole_ladder=placed[" + LADDER_LO + ".." + 1 + "-" + BOLE_WIRE_MAX + "/nv]"
                + "->" + BOLE_TOP_GAIN + "xd,pipe_capped"
                + " forms=" + String.join("/", CrownConfig.FORMS)
                + " env_kinds=" + EnvelopeConfig.KINDS.size()
                + " arch_kinds=" + ArchitectureConfig.KINDS.size()
                + " frond=" + FROND_WIDE + "/" + FROND_BLADE
                + " min_cluster=" + MIN_LEAF_CLUSTER
                + " budget=" + BLOCK_BUDGET;
    }

    /**
     * Per-form site spacing factor. rasterise divides it by the blob value 1.25, so a blob uses
     * SITE_SEP unchanged. Example for spray with clump radius 2: 2 × 1.75 × (1.45 / 1.25) ≈ 4.06
     * blocks minimum between sites. The value 0 for none makes the spacing 0, so site picking
     * stops only at the clump count or when every tip is used.
     */
    private static double formSpread(String form) {
        return switch (form) {
            case "blob" -> 1.25;
            case "spray" -> 1.45;
            case "plate" -> 1.40;
            case "tuft" -> 1.15;
            case "frond" -> 1.75;
            case "none" -> 0.0;   // bare tree: nothing to host
            default -> 1.25;
        };
    }

    /**
     * Amount added to the keepVoxel threshold for each form. Blob and spray get 0.18 and the
     * others 0.06, so blob and spray keep more of their outer voxels. Unknown forms fall to the
     * 0.06 default.
     */
    private static double formSurfAdd(String form) {
        return switch (form) {
            case "spray" -> 0.18;
            case "blob" -> 0.18;
            case "tuft", "plate", "frond" -> SURF_LO_ADD;
            default -> SURF_LO_ADD;
        };
    }

    /**
     * Hands the config codec to Feature, which uses it to decode BranchTreeConfig.
     */
    public BranchTreeFeature(Codec<BranchTreeConfig> codec) {
        super(codec);
    }

    /** Phyllotaxis angle for scaffold placement. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    // -- taper ------------------------------------------------------------------
    /** Bole top diameter as a fraction of the authored diameter. */
    private static final double BOLE_TOP_GAIN = 0.55;
    /** Lowest ladder rung, as a fraction of the visible bole. */
    private static final double LADDER_LO = 0.45;
    /** Nodes below the visible bole top where the highest rung sits. */
    private static final double BOLE_WIRE_MAX = 3.0;

    /**
     * Minimal space-colonization node: position, parent index, radius and the
     * unit direction the node was grown along.
     */
    private static final class Node {
        /**
         * Coordinates are in blocks relative to the placement origin and never change after
         * creation; only radius is written later, by taper.
         */
        final double x, y, z;
        /**
         * Index of the parent in the node list, or -1 for the anchor. Every node is appended after
         * its parent, so parent < own index always holds; taper and the depth pass depend on this.
         */
        final int parent;
        double radius;
        /**
         * Unit growth heading. The anchor keeps the default straight-up vector, and grow blends
         * this heading into each child's direction through the sweep factor.
         */
        double dx = 0.0, dy = 1.0, dz = 0.0; // direction node(parent) -> node

        Node(double x, double y, double z, int parent) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.parent = parent;
        }

        Node(double x, double y, double z, int parent, double dx, double dy, double dz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.parent = parent;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }
    }

    /** A grown skeleton: the node graph plus its bole bookkeeping. */
    private record Skeleton(List<Node> nodes, int boleLen, int boleVisible) {
    }

    /**
     * Runs the stages in order, then writes the raster in three passes that share one counter.
     * Once the counter passes BLOCK_BUDGET that loop breaks, and every later loop also breaks at
     * its first write, so logs take precedence over leaves and leaves over vines. Returns false
     * only when TreeFeature.validTreePos rejects the origin; otherwise it returns true, even if
     * safeSetBlock refused every write.
     */
    @Override
    public boolean place(FeaturePlaceContext<BranchTreeConfig> ctx) {
        WorldGenLevel level = ctx.level();
        BranchTreeConfig cfg = ctx.config();
        RandomSource rand = ctx.random();
        BlockPos origin = ctx.origin();

        if (!TreeFeature.validTreePos(level, origin)) {
            return false;
        }

        // grow must come first: taper rewrites the radius of every node and relies on the complete
        // parent links.
        Skeleton skeleton = grow(cfg, rand);
        List<Node> nodes = skeleton.nodes();
        taper(cfg, nodes, skeleton.boleLen(), skeleton.boleVisible());
        // All voxels are held as packed origin-relative keys until emission, so the world is only
        // written after the whole shape is known.
        Raster raster = new Raster();
        rasterise(cfg, nodes, rand, raster);
        // Roots are added after rasterise has finished its cleanup passes, so leaf trimming and
        // the wood-contact test never see root logs. The leaf loop below still keeps leaves off
        // root voxels by skipping any key that is also a log.
        roots(cfg, rand, raster);

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int written = 0;
        // Emit in insertion order: logs, then leaves, then vines.
        int logCount = raster.logsOrdered.size();
        // Logs go out in first-insertion order: skeleton segments in node index order, then roots.
        for (int li = 0; li < logCount; li++) {
            long key = raster.logsOrdered.getLong(li);
            if (++written > BLOCK_BUDGET) {
                break;
            }
            unpack(key, origin, p);
            // The trunk provider is asked once per position, so a mixed provider can vary the wood
            // along the tree.
            BlockState wood = cfg.trunk().getState(level, rand, p);
            // The axis comes from the segment that first wrote the voxel, and keys without an
            // entry default to Y. States without an AXIS property are used as the provider
            // returned them.
            if (wood.hasProperty(RotatedPillarBlock.AXIS)) {
                wood = wood.setValue(RotatedPillarBlock.AXIS,
                        raster.axis.getOrDefault(key, Direction.Axis.Y));
            }
            // safeSetBlock writes only where the existing state passes woodReplaceable, so solid
            // terrain is left in place.
            safeSetBlock(level, p, wood, BranchTreeFeature::woodReplaceable);
        }
        int leafCount = raster.leavesOrdered.size();
        for (int li = 0; li < leafCount; li++) {
            long key = raster.leavesOrdered.getLong(li);
            // leavesOrdered still holds keys erased by the sparsity, bole and cluster passes, so
            // the live set decides. A log on the same voxel always wins.
            if (raster.logs.contains(key) || !raster.leaves.contains(key)) {
                continue;
            }
            if (++written > BLOCK_BUDGET) {
                break;
            }
            unpack(key, origin, p);
            BlockState foliage = cfg.foliage().getState(level, rand, p);
            // PERSISTENT leaves do not decay, so these stay regardless of their distance from the
            // logs.
            if (foliage.hasProperty(LeavesBlock.PERSISTENT)) {
                foliage = foliage.setValue(LeavesBlock.PERSISTENT, true);
            }
            safeSetBlock(level, p, foliage, BranchTreeFeature::leafReplaceable);
        }
        int vineCount = raster.vinesOrdered.size();
        for (int li = 0; li < vineCount; li++) {
            long key = raster.vinesOrdered.getLong(li);
            // The ordered list may hold erased keys; the final sets decide.
            if (!raster.vines.contains(key)
                    || raster.logs.contains(key) || raster.leaves.contains(key)) {
                continue;
            }
            if (++written > BLOCK_BUDGET) {
                break;
            }
            unpack(key, origin, p);
            safeSetBlock(level, p, cfg.crown().vine().getState(level, rand, p),
                    BranchTreeFeature::leafReplaceable);
        }
        // detail and cavity read the world as written here: the face and sap replace only logs
        // already present, and cavity tests the ground after the tree is in place.
        detail(cfg, level, rand, origin, nodes);
        cavity(cfg, level, origin);
        return true;
    }

    // =============================================================================
    // 1. GROW — space colonization across the envelope cloud
    // =============================================================================

    private static Skeleton grow(BranchTreeConfig cfg, RandomSource rand) {
        // Internode is the step length of every bole, limb and growth segment. The floor keeps it
        // positive; a zero step would never advance y in the bole loop below.
        double internode = Math.max(0.35, cfg.internode());
        double infl = cfg.influence();
        double kill = cfg.kill();
        double grav = cfg.gravity();
        ArchitectureConfig arch = cfg.architecture();
        // Only the kind "excurrent" gets whorled limbs up a full-height bole. Every other kind
        // stops the bole at the fork and may add scaffolds.
        boolean excurrent = "excurrent".equals(arch.kind());
        int scaffolds = Math.max(0, arch.scaffolds());
        // forkHeight is clamped to [0.05, 1], so the fork lies between 5% and 100% of trunkHeight.
        double forkH = Math.min(1.0, Math.max(0.05, arch.forkHeight()));
        double sweep = arch.sweep();
        // Example: trunkHeight 10 and forkHeight 0.5 give fork 5.
        double fork = cfg.trunkHeight() * forkH;

        List<Node> nodes = new ArrayList<>();
        // The anchor must stay at index 0: the p <= 0 stop in sweepPath and the ancestor walk in
        // rasterise both rely on it.
        nodes.add(new Node(0, 0, 0, -1)); // node 0 = the anchor

        // Pilot bole: nearly vertical with a small random lean
        double lx = -0.05 + 0.10 * rand.nextDouble(), lz = -0.05 + 0.10 * rand.nextDouble();
        // The pilot bole runs to full height for excurrent trees and to the fork otherwise,
        // leaning by up to ±0.05 blocks per block of rise. The loop stops at the last whole
        // internode not above that height, so with internode 1 and fork 5 the bole nodes sit at y
        // = 0..5 and boleLen is 6.
        double boleTop = excurrent ? cfg.trunkHeight() : fork;
        double y = 0.0;
        while (y + internode <= boleTop) {
            y += internode;
            Node prev = nodes.get(nodes.size() - 1);
            nodes.add(new Node(prev.x + lx * internode, y, prev.z + lz * internode,
                    nodes.size() - 1, lx, 1.0, lz));
        }
        // boleLen counts the anchor plus the pilot nodes; indices below it are exactly the bole,
        // and every limb and grown node comes after.
        int boleLen = nodes.size();
        // number of bole nodes at or below the fork height
        int nf = 2;
        // nf ends one past the highest bole index at or below the fork; in the example above every
        // bole node qualifies, so nf = 6.
        for (int i = 0; i < boleLen; i++) {
            if (nodes.get(i).y <= fork) {
                nf = i + 1;
            }
        }

        // visible bole length used by the diameter ladder
        int nc = (excurrent ? Math.max(1, (int) (fork / internode))
                : Math.max(1, (int) (boleLen * 0.75))) + 1;
        // nv is the number of rows the diameter ladder spans: the larger of nf − 3 and nc, and at
        // least 2. Example continued, not excurrent: nc = (int)(6 × 0.75) + 1 = 5 and nf − 3 = 3,
        // so nv = 5.
        int nv = nf - 3;
        if (nv < nc) { nv = nc; }
        if (nv < 2) { nv = 2; }
        if (excurrent) {
            int lowest = Math.max(1, (int) (fork / internode)); // never branch at the anchor
            int step = Math.max(2, arch.whorlStep());
            int per = Math.max(2, scaffolds);
            int k = 0;
            // Whorls start at the bole index nearest the fork and repeat every whorlStep nodes, at
            // least 2, up to the top.
            for (int bi = lowest; bi < boleLen; bi += step) {
                // t is the node's fraction of the bole. Reach shrinks as (1 − t)^0.85 and is
                // floored at 1 block: t = 0.5 with envelope radius 6 gives 0.555 × 6 × 0.85 ≈ 2.8.
                double t = (double) bi / Math.max(1, boleLen - 1);
                double arm = Math.pow(1.0 - t, 0.85); // lowest whorls reach farthest
                double reach = Math.max(1.0, arm * cfg.envelope().radius() * 0.85);
                // Successive whorls turn by the golden angle plus ±0.25 rad of jitter, so limbs do
                // not stack directly above one another.
                double a = k * GOLDEN_ANGLE + (-0.25 + 0.5 * rand.nextDouble());
                k++;
                // Limbs aim from slightly down to slightly up (vertical component in [−0.18, 0.05]
                // before normalising). Their length argument is reach × 0.55, which attach rounds
                // to a segment count. The whorl's per limbs are spread evenly around the bole.
                for (int w = 0; w < per; w++) {
                    double aw = a + w * (2.0 * Math.PI / per);
                    attach(nodes, bi, internode,
                            Math.cos(aw), -0.18 + (0.05 - -0.18) * rand.nextDouble(), Math.sin(aw),
                            reach * 0.55);
                }
            }
        } else if (scaffolds > 0) {
            // scaffolds start in the upper quarter of the bole
            int lo = Math.max(1, (int) (boleLen * 0.75));
            // Scaffolds cycle through the bole indices from lo to the top: with boleLen 6, lo = 4
            // and scaffolds go to nodes 4, 5, 4, 5 and so on. A bole no longer than lo puts all of
            // them on its top node.
            for (int j = 0; j < scaffolds; j++) {
                int bi = boleLen > lo
                        ? lo + (j % Math.max(1, boleLen - lo))
                        : boleLen - 1;
                double a = j * GOLDEN_ANGLE + (-0.3 + 0.6 * rand.nextDouble());
                // limbRise is the raw vertical component of the scaffold direction. The limb
                // length is 35% of the envelope radius, but at least 2 segments.
                attach(nodes, bi, internode, Math.cos(a), arch.limbRise(),
                        Math.sin(a), Math.max(2.0, cfg.envelope().radius() * 0.35));
            }
        }
        // the crown cloud is centred on the bole node at the fork
        int anchorIdx = nodes.size() > 0
                ? Math.min(boleLen - 1, Math.max(0, (int) (fork / internode)))
                : 0;
        // The attractor cloud is built around this node, so envelope offsets are measured from the
        // fork rather than from the ground.
        Node anchor = nodes.get(anchorIdx);

        double[][] cloud = envelope(cfg.envelope(), cfg.attractors(), rand, anchor.x, anchor.y, anchor.z);
        // dead marks attractors already reached; a dead attractor never votes again.
        boolean[] dead = new boolean[cloud.length];
        // The grid cell is at least the influence distance, which lets nearest search only the 27
        // cells around an attractor.
        double cell = Math.max(1.0, infl);
        Long2ObjectOpenHashMap<IntArrayList> buckets = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            bucket(buckets, nodes.get(i), cell, i);
        }

        // Vote buffers reused across iterations.
        double[] vx = new double[0];
        double[] vy = new double[0];
        double[] vz = new double[0];
        boolean[] seen = new boolean[0];

        // Each pass adds at most one child per voted node, so maxIterations bounds how many steps
        // growth can take beyond the bole and limbs.
        for (int iter = 0; iter < cfg.maxIterations(); iter++) {
            // Grow the buffers when the node count outgrows them, otherwise
            // clear the prefix this iteration reads.
            if (vx.length < nodes.size()) {
                // New Java arrays start zeroed, so only the reuse path needs clearing. Doubling
                // the size leaves room for the nodes later passes will add.
                vx = new double[nodes.size() * 2];
                vy = new double[vx.length];
                vz = new double[vx.length];
                seen = new boolean[vx.length];
            } else {
                Arrays.fill(vx, 0, nodes.size(), 0.0);
                Arrays.fill(vy, 0, nodes.size(), 0.0);
                Arrays.fill(vz, 0, nodes.size(), 0.0);
                Arrays.fill(seen, 0, nodes.size(), false);
            }
            // Each live attractor votes for its nearest node within influence.
            IntArrayList voted = new IntArrayList();
            // Each vote is a unit vector toward the attractor, summed per node; an attractor
            // sitting exactly on its node votes straight up.
            for (int a = 0; a < cloud.length; a++) {
                if (dead[a]) {
                    continue;
                }
                int best = nearest(buckets, nodes, cloud[a], cell, infl);
                if (best < 0) {
                    continue;
                }
                Node nd = nodes.get(best);
                double dx = cloud[a][0] - nd.x, dy = cloud[a][1] - nd.y, dz = cloud[a][2] - nd.z;
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double ux, uy, uz;
                if (l < 1e-9) {
                    ux = 0;
                    uy = 1;
                    uz = 0;
                } else {
                    ux = dx / l;
                    uy = dy / l;
                    uz = dz / l;
                }
                // seen keeps voted free of duplicates, so each voted node grows exactly one child
                // per pass.
                if (!seen[best]) {
                    seen[best] = true;
                    voted.add(best);
                }
                vx[best] += ux;
                vy[best] += uy;
                vz[best] += uz;
            }
            // No live attractor has a node within influence, so growth is finished.
            if (voted.isEmpty()) {
                break;
            }

            // Grow voted nodes in index order so the random draws are stable.
            Arrays.sort(voted.elements(), 0, voted.size());

            // first is the index of the first node created in this pass. The kill test only needs
            // nodes from here on, because older nodes were checked in the pass that created them.
            int first = nodes.size();
            for (int vi = 0, vn = voted.size(); vi < vn; vi++) {
                int idx = voted.getInt(vi);
                double dx = vx[idx], dy = vy[idx], dz = vz[idx];
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The summed pull is normalised before gravity is added, so grav acts as a fixed
                // vertical bias per step. With no net pull the base direction is straight up plus
                // gravity.
                if (l < 1e-9) {
                    dx = 0;
                    dy = 1;
                    dz = 0;
                    dy += grav;
                } else {
                    dx /= l;
                    dy /= l;
                    dz /= l;
                    dy += grav;
                }
                Node nd = nodes.get(idx);
                // bias the continuation toward the node's own heading
                dx += sweep * nd.dx;
                dy += sweep * nd.dy;
                dz += sweep * nd.dz;
                // Renormalising after the sweep blend gives the jitter below the same scale on
                // every node.
                double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (m < 1e-9) {
                    dx = 0;
                    dy = 1;
                    dz = 0;
                } else {
                    dx /= m;
                    dy /= m;
                    dz /= m;
                }
                // jagged, irregular growth
                dx += -0.08 + 0.16 * rand.nextDouble();
                // Jitter is ±0.08 horizontally and ±0.04 vertically on a unit vector and is then
                // renormalised, so each step deviates by only a few degrees.
                dy += -0.04 + 0.08 * rand.nextDouble();
                dz += -0.08 + 0.16 * rand.nextDouble();
                l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (l < 1e-9) {
                    dx = 0;
                    dy = 1;
                    dz = 0;
                } else {
                    dx /= l;
                    dy /= l;
                    dz /= l;
                }
                // The child sits one internode from its parent along the final heading and stores
                // that heading for its own children's sweep.
                nodes.add(new Node(nd.x + dx * internode, nd.y + dy * internode,
                        nd.z + dz * internode, idx, dx, dy, dz));
            }
            if (nodes.size() == first) {
                break; // no progress this pass
            }
            // New nodes enter the grid at once, in ascending index, so later nearest searches see
            // them and anyNewNodeWithin can rely on bucket order.
            for (int i = first; i < nodes.size(); i++) {
                bucket(buckets, nodes.get(i), cell, i);
            }

            // Kill attractors reached by the new nodes. The bucketed test is
            // only valid while the kill distance fits inside one grid cell.
            double k2 = kill * kill;
            // Example: influence 4 gives cell 4, so a kill distance of 2 uses the bucketed test. A
            // kill distance of 5 falls to the scan below, which checks every new node directly.
            if (kill >= 0.0 && kill <= cell * 0.999999) {
                for (int a = 0; a < cloud.length; a++) {
                    if (dead[a] || !anyNewNodeWithin(buckets, nodes, cloud[a], cell, k2, first)) {
                        continue;
                    }
                    dead[a] = true;
                }
            } else {
                for (int a = 0; a < cloud.length; a++) {
                    if (dead[a]) {
                        continue;
                    }
                    scan:
                    for (int i = first; i < nodes.size(); i++) {
                        Node nd = nodes.get(i);
                        double dx = cloud[a][0] - nd.x, dy = cloud[a][1] - nd.y, dz = cloud[a][2] - nd.z;
                        if (dx * dx + dy * dy + dz * dz <= k2) {
                            dead[a] = true;
                            break scan;
                        }
                    }
                }
            }
        }
        // boleVisible carries nv into taper for the diameter ladder.
        return new Skeleton(nodes, boleLen, nv);
    }

    /** Straight limb chain from an existing node; radii are overwritten by taper(). */
    private static void attach(List<Node> nodes, int parentIdx, double internode,
                               double dx, double dy, double dz, double length) {
        // A zero direction falls back to straight up; otherwise the direction is normalised so
        // each segment is exactly one internode long.
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-9) {
            dx = 0;
            dy = 1;
            dz = 0;
            l = 1;
        }
        dx /= l;
        dy /= l;
        dz /= l;
        int cur = parentIdx;
        // length is a segment count, not blocks: 2.8 rounds to 3 segments of one internode each,
        // and any length under 1.5 still gives one segment.
        int n = Math.max(1, (int) Math.rint(length));
        // Each new node becomes the next parent, so the limb is one unbranched chain from
        // parentIdx; colonization may later sprout from any of its nodes.
        for (int s = 0; s < n; s++) {
            Node p = nodes.get(cur);
            nodes.add(new Node(p.x + dx * internode, p.y + dy * internode,
                    p.z + dz * internode, cur, dx, dy, dz));
            cur = nodes.size() - 1;
        }
    }

    // -- Spatial grid services (bucket side = influence distance) ---------------

    private static void bucket(Long2ObjectOpenHashMap<IntArrayList> b, Node n,
                               double cell, int idx) {
        // Nodes are bucketed in index order, so each bucket's list is ascending; anyNewNodeWithin
        // relies on this.
        b.computeIfAbsent(cellKey(n.x, n.y, n.z, cell), k -> new IntArrayList()).add(idx);
    }

    /**
     * Each cell index is masked to 21 bits, so negative indices wrap instead of spilling into the
     * next field. Cells 2^21 apart would share a key, but every caller rechecks the true distance,
     * so a shared bucket only adds candidates.
     */
    private static long cellKey(double x, double y, double z, double cell) {
        long cx = (long) Math.floor(x / cell);
        long cy = (long) Math.floor(y / cell);
        long cz = (long) Math.floor(z / cell);
        // 21 bits per axis
        return (cx & 0x1FFFFFL) | ((cy & 0x1FFFFFL) << 21) | ((cz & 0x1FFFFFL) << 42);
    }

    /**
     * Returns the node closest to attractor a that is strictly within the influence distance, or
     * -1 if there is none. Searching the 3×3×3 cells around a is enough because the cell side is
     * at least infl. Ties keep the node met first.
     */
    private static int nearest(Long2ObjectOpenHashMap<IntArrayList> b, List<Node> nodes,
                               double[] a, double cell, double infl) {
        int best = -1;
        double bd = infl * infl;
        long bx = (long) Math.floor(a[0] / cell), by = (long) Math.floor(a[1] / cell), bz = (long) Math.floor(a[2] / cell);
        for (long cx = bx - 1; cx <= bx + 1; cx++) {
            for (long cy = by - 1; cy <= by + 1; cy++) {
                for (long cz = bz - 1; cz <= bz + 1; cz++) {
                    // Same key layout as cellKey, computed inline for each neighbour cell.
                    IntArrayList here = b.get((cx & 0x1FFFFFL) | ((cy & 0x1FFFFFL) << 21) | ((cz & 0x1FFFFFL) << 42));
                    if (here == null) {
                        continue;
                    }
                    int sz = here.size();
                    for (int t = 0; t < sz; t++) {
                        int i = here.getInt(t);
                        Node nd = nodes.get(i);
                        double dx = a[0] - nd.x, dy = a[1] - nd.y, dz = a[2] - nd.z;
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d < bd) {
                            bd = d;
                            best = i;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Whether any node added this iteration (index >= first) lies within the
     * kill distance of attractor a, searching the 27 surrounding cells.
     */
    private static boolean anyNewNodeWithin(Long2ObjectOpenHashMap<IntArrayList> b, List<Node> nodes,
                                            double[] a, double cell, double k2, int first) {
        // Called only while the kill distance fits inside one cell, so the 27-cell neighbourhood
        // holds every node that could lie within it.
        long bx = (long) Math.floor(a[0] / cell), by = (long) Math.floor(a[1] / cell), bz = (long) Math.floor(a[2] / cell);
        for (long cx = bx - 1; cx <= bx + 1; cx++) {
            for (long cy = by - 1; cy <= by + 1; cy++) {
                for (long cz = bz - 1; cz <= bz + 1; cz++) {
                    IntArrayList here = b.get((cx & 0x1FFFFFL) | ((cy & 0x1FFFFFL) << 21) | ((cz & 0x1FFFFFL) << 42));
                    if (here == null) {
                        continue;
                    }
                    // Buckets are in ascending node order, so walking newest-first
                    // can stop at the first node older than this iteration.
                    for (int t = here.size() - 1; t >= 0; t--) {
                        int i = here.getInt(t);
                        if (i < first) {
                            break;
                        }
                        Node nd = nodes.get(i);
                        double dx = a[0] - nd.x, dy = a[1] - nd.y, dz = a[2] - nd.z;
                        if (dx * dx + dy * dy + dz * dz <= k2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // =============================================================================
    // 2. TAPER — pipe-model radii and the bole diameter ladder
    // =============================================================================

    /** Bole diameter at node i: the authored diameter stepped down by one
     *  block per ladder rung passed, from LADDER_LO up toward the visible top,
     *  and never wider than the pipe-model diameter. */
    private static int boleDiameter(double trunkRadius, double pipeRadius, int i, int nv) {
        // The authored diameter is truncated, with a floor of 1: trunkRadius 1.9 gives 3, not 4.
        int dAuth = (int) (2.0 * trunkRadius);
        if (dAuth < 1) {
            dAuth = 1;
        }
        // dTop rounds half up: dAuth 4 gives (int)(2.2 + 0.5) = 2, so r = 2 rungs separate the
        // base width from the top width.
        int dTop = (int) ((dAuth * BOLE_TOP_GAIN) + 0.5);
        if (dTop < 1) {
            dTop = 1;
        }
        int d = dAuth;
        int r = dAuth - dTop;
        if (r > 0 && nv >= 2) {
            // t is the node's position along the visible bole, clamped to 1 so nodes above it keep
            // the top width.
            double t = i / (double) (nv - 1);
            if (t > 1.0) {
                t = 1.0;
            }
            // The highest rung sits BOLE_WIRE_MAX nodes below the visible top, but never below
            // LADDER_LO. Example with nv = 11: hi = 1 − 3/10 = 0.7.
            double hi = 1.0 - (BOLE_WIRE_MAX / (nv - 1.0));
            if (hi < LADDER_LO) {
                hi = LADDER_LO;
            }
            for (int k = 1; k <= r; k++) {
                // Rungs are spaced evenly from LADDER_LO to hi, and each rung passed removes one
                // block. With dAuth 4, r = 2 and nv = 11 the rungs sit at 0.45 and 0.7, so nodes
                // 0–4 are 4 wide, nodes 5–6 are 3 wide and nodes from 7 up are 2 wide. With r = 1
                // the single rung sits at hi.
                double rung = r < 2 ? hi : LADDER_LO + (hi - LADDER_LO) * (k - 1) / (r - 1.0);
                if (t >= rung) {
                    d--;
                }
            }
        }
        // The result is the smaller of the ladder width and the pipe-model width, so a bole node
        // is never wider than its pipe radius allows.
        int dp = (int) (2.0 * pipeRadius);
        if (dp < 1) {
            dp = 1;
        }
        return dp < d ? dp : d;
    }

    /** Stamp radius for a bole node: half its {@link #boleDiameter} plus a margin. */
    private static double boleRadius(double trunkRadius, double pipeRadius, int i, int nv) {
        // With the +0.25, stamp computes (int)(2 × (0.5d + 0.25)) = d, so the drawn bole has
        // exactly the ladder diameter. d = 1 gives 0.75, which is under 0.9 and is drawn as single
        // voxels.
        return 0.5 * boleDiameter(trunkRadius, pipeRadius, i, nv) + 0.25;
    }

    /** Pipe-model width down the skeleton, with the bole on the diameter ladder. */
    private static void taper(BranchTreeConfig cfg, List<Node> nodes, int boleLen, int boleVisible) {
        // children have larger indices than their parents, so a reverse sweep
        // accumulates descendant counts before they are read
        double[] acc = new double[nodes.size()];
        // Each count starts at 1 for the node itself, so acc ends as the size of the node's
        // subtree.
        Arrays.fill(acc, 1.0);
        for (int i = nodes.size() - 1; i > 0; i--) {
            int p = nodes.get(i).parent;
            if (p >= 0) {
                acc[p] += acc[i];
            }
        }
        double root = Math.max(1.0, acc[0]);
        // The exponent is floored at 1.05. A larger value makes branches thin more slowly toward
        // the tips.
        double n = Math.max(1.05, cfg.taperExponent());
        for (int i = 0; i < nodes.size(); i++) {
            // Pipe model: radius = trunkRadius × (subtree / whole tree)^(1/n). Example: with n =
            // 2, a subtree holding a quarter of all nodes gets half the trunk radius.
            nodes.get(i).radius = cfg.trunkRadius() * Math.pow(acc[i] / root, 1.0 / n);
        }
        // Only pilot bole nodes, the indices below boleLen, get the ladder; limbs and grown
        // branches keep the pipe radius.
        for (int i = 0; i < boleLen; i++) {
            Node nd = nodes.get(i);
            nd.radius = boleRadius(cfg.trunkRadius(), nd.radius, i, boleVisible);
        }
    }

    // =============================================================================
    // 3. CROWN — attractor envelope cloud
    // =============================================================================

    /** Shared for every non-lumpy envelope — read-only, never written. */
    private static final double[][] NO_CENTRES = new double[0][];
    // neighbour offsets in the packed voxel key (20 bits per axis)
    private static final long NB_X = 1L;
    /**
     * Adding NB_Y or NB_Z to a key from pack steps one voxel in y or z. This holds as long as the
     * biased coordinate stays inside its 20-bit field.
     */
    private static final long NB_Y = 1L << 20;
    private static final long NB_Z = 1L << 40;

    /**
     * Attractor positions filling the configured envelope, relative to the
     * given origin.
     */
    private static double[][] envelope(EnvelopeConfig e, int n, RandomSource r,
                                       double ox, double oy, double oz) {
        // At least one attractor is produced even when n is zero or negative. Positions come back
        // in tree space, shifted by the anchor given as ox, oy, oz.
        double[][] out = new double[Math.max(1, n)][3];
        double rad = e.radius();
        double h = e.height();
        double off = e.offset();
        double sq = e.squash();
        // lumps is floored at 1 and only matters for the lumpy kind.
        int lumps = Math.max(1, e.lumps());

        // lumpy: a few overlapping spheres give the crown irregular voids
        double[][] centres = NO_CENTRES;
        if ("lumpy".equals(e.kind())) {
            // Lump centres lie within ±0.55 × radius horizontally and within ±0.3 × height of the
            // envelope's mid-height above the offset.
            centres = new double[lumps][3];
            for (int i = 0; i < lumps; i++) {
                centres[i][0] = -(rad * 0.55) + (rad * 0.55 - -(rad * 0.55)) * r.nextDouble();
                centres[i][1] = off + h * 0.5 + (-(h * 0.3) + (h * 0.3 - -(h * 0.3)) * r.nextDouble());
                centres[i][2] = -(rad * 0.55) + (rad * 0.55 - -(rad * 0.55)) * r.nextDouble();
            }
        }

        for (int i = 0; i < out.length; i++) {
            double x, y, z;
            switch (e.kind()) {
                case "lumpy" -> {
                    // With several lumps each sphere shrinks to 62% of the radius; a single lump
                    // uses the full radius.
                    double lr = rad * (lumps > 1 ? 0.62 : 1.0);
                    // rejection-sample inside one lump
                    double[] c;
                    // Rejection sampling in a cube around the chosen lump. y is scaled by squash
                    // before the sphere test, so a squash below 1 narrows the lump's vertical
                    // spread.
                    do {
                        c = centres[r.nextInt(lumps)];
                        x = -lr + (lr - -lr) * r.nextDouble();
                        y = (-lr + (lr - -lr) * r.nextDouble()) * sq;
                        z = -lr + (lr - -lr) * r.nextDouble();
                    } while (x * x + y * y + z * z > lr * lr);
                    x += c[0];
                    y += c[1];
                    z += c[2];
                }
                case "weeping" -> {
                    // samples drop further below the offset the farther out they lie
                    double a = r.nextDouble() * Math.PI * 2.0;
                    // Taking the square root of a uniform value spreads samples evenly over the
                    // disc area instead of crowding them at the centre.
                    double rr = rad * Math.sqrt(r.nextDouble());
                    // The drop grows with the radial fraction to the power 0.7 and is scaled by a
                    // random 35–100% of the height. A sample at the rim with the full factor sits
                    // h below off + 0.2h.
                    double drop = h * Math.pow(rr / Math.max(1e-6, rad), 0.7) * (0.35 + 0.65 * r.nextDouble());
                    x = rr * Math.cos(a);
                    y = off - drop + h * 0.2;
                    z = rr * Math.sin(a);
                }
                case "cone" -> {
                    // Raising a uniform value to 0.55 skews t toward 1, and the radius shrinks
                    // linearly to zero at the apex. More samples therefore fall in the narrow
                    // upper cone than a uniform height would give.
                    double t = Math.pow(r.nextDouble(), 0.55);
                    double rr = rad * (1.0 - t) * Math.sqrt(r.nextDouble());
                    double a = r.nextDouble() * Math.PI * 2.0;
                    x = rr * Math.cos(a);
                    y = off + t * h;
                    z = rr * Math.sin(a);
                }
                case "hemisphere" -> {
                    // Rejection inside the upper half of an ellipsoid with horizontal radius rad
                    // and height h.
                    do {
                        x = -rad + (rad - -rad) * r.nextDouble();
                        z = -rad + (rad - -rad) * r.nextDouble();
                        y = 0.0 + (h - 0.0) * r.nextDouble();
                    } while ((x * x + z * z) / (rad * rad) + (y / h) * (y / h) > 1.0);
                    y = off + y;
                }
                case "disc" -> {
                    // A flat ellipsoid with half-height h/2, shifted up by h/2 so that its bottom
                    // sits at off.
                    double hh = h * 0.5;
                    do {
                        x = -rad + (rad - -rad) * r.nextDouble();
                        z = -rad + (rad - -rad) * r.nextDouble();
                        y = -hh + (hh - -hh) * r.nextDouble();
                    } while ((x * x + z * z) / (rad * rad) + (y / hh) * (y / hh) > 1.0);
                    y = off + y + h * 0.5;
                }
                default -> { // squashed ellipsoid
                    double hh = h * 0.5;
                    // Samples are drawn over the full half-height but accepted only inside hq, so
                    // a squash below 1 flattens the ellipsoid. Above 1, the draw range still caps
                    // it at h/2.
                    double hq = h * 0.5 * sq;
                    do {
                        x = -rad + (rad - -rad) * r.nextDouble();
                        z = -rad + (rad - -rad) * r.nextDouble();
                        y = -hh + (hh - -hh) * r.nextDouble();
                    } while ((x * x + z * z) / (rad * rad) + (y / hq) * (y / hq) > 1.0);
                    // Lifting by h/2 puts the ellipsoid's centre at off + h/2.
                    y = off + y + h * 0.5;
                }
            }
            out[i][0] = ox + x;
            out[i][1] = oy + y;
            out[i][2] = oz + z;
        }
        return out;
    }

    // =============================================================================
    // 4. RASTERISE — nodes → integer cylinders; lobed leaf clumps
    // =============================================================================

    /** Packed voxel sets for logs, leaves and vines, each with its
     *  first-insertion order, plus log axes and clump ownership. */
    private static final class Raster {
        /**
         * No method here removes logs, so the log set and logsOrdered always hold the same keys.
         */
        final LongOpenHashSet logs = new LongOpenHashSet();
        /** Leaf voxel set; later passes may erase from it, emission follows
         *  {@link #leavesOrdered}. */
        final LongOpenHashSet leaves = new LongOpenHashSet();
        final LongOpenHashSet vines = new LongOpenHashSet();
        /**
         * The ordered lists only grow, while erasures touch only the sets. Readers of an ordered
         * list must check the matching set, as place does.
         */
        final LongArrayList logsOrdered = new LongArrayList();
        final LongArrayList leavesOrdered = new LongArrayList();
        final LongArrayList vinesOrdered = new LongArrayList();
        /**
         * Axis for each log key, fixed by the first segment that wrote it.
         */
        final Long2ObjectOpenHashMap<Direction.Axis> axis = new Long2ObjectOpenHashMap<>();
        /** First clump tag to claim each leaf voxel; filled only when seam
         *  thinning is enabled. */
        final Long2IntOpenHashMap owner = new Long2IntOpenHashMap();
        /** Leaf voxels claimed by more than one clump. */
        final LongOpenHashSet contested = new LongOpenHashSet();
        /** Axis given to log voxels added next. */
        Direction.Axis pending = Direction.Axis.Y;

        Raster() {
            // -1 marks a key with no owner. Clump tags are non-negative site indices, so they
            // never collide with it.
            owner.defaultReturnValue(-1);
        }

        /** Add a log voxel; record its first-insertion order and axis. */
        void log(int x, int y, int z) {
            long k = pack(x, y, z);
            if (logs.add(k)) {
                logsOrdered.add(k);
                axis.put(k, pending); // first writer wins the axis
            }
        }

        /** Add a leaf voxel, recording first-insertion order. */
        void leaf(int x, int y, int z) {
            long k = pack(x, y, z);
            if (leaves.add(k)) {
                leavesOrdered.add(k);
            }
        }

        /** Add a leaf voxel tagged with its clump, noting contention. */
        void leafOwned(int x, int y, int z, int tag) {
            long k = pack(x, y, z);
            // The first tag to claim a voxel stays its owner; a different tag arriving later marks
            // the voxel contested.
            if (seamThinning()) {
                int prev = owner.putIfAbsent(k, tag);
                if (prev != -1 && prev != tag) {
                    contested.add(k);
                }
            }
            if (leaves.add(k)) {
                leavesOrdered.add(k);
            }
        }

        /** Add a vine voxel, recording first-insertion order. */
        void vine(int x, int y, int z) {
            long k = pack(x, y, z);
            if (vines.add(k)) {
                vinesOrdered.add(k);
            }
        }

        /** Erase only the leaf membership. */
        void eraseLeaf(long k) {
            leaves.remove(k);
        }

        /** Erase only the vine membership. */
        void eraseVine(long k) {
            vines.remove(k);
        }
    }

    /** Face-neighbour offsets in the packed key. */
    private static final long[] ORTHO6 = {
            NB_X, -NB_X, NB_Y, -NB_Y, NB_Z, -NB_Z
    };
    /** Octaves of lattice noise in a leaf lobe. */
    private static final int LOBE_OCT = 3;

    /**
     * These read pack's fields back and remove the 512 bias, without adding the origin.
     */
    private static int keyX(long k) { return (int) (k & 0xFFFFFL) - 512; }
    private static int keyY(long k) { return (int) ((k >>> 20) & 0xFFFFFL) - 512; }
    private static int keyZ(long k) { return (int) ((k >>> 40) & 0xFFFFFL) - 512; }

    /** Reorders a packed key so that sorting sorts by x, then y, then z. */
    private static long sortKey(long k) {
        // Moves x into the top field and z into the bottom, so a plain long sort orders keys by x,
        // then y, then z. Every field is non-negative and the top field ends below the sign bit,
        // so signs cannot disturb the order.
        return ((k & 0xFFFFFL) << 40) | ((k >>> 20 & 0xFFFFFL) << 20) | (k >>> 40 & 0xFFFFFL);
    }
    /** Inverse of sortKey. */
    private static long fromSortKey(long s) {
        return ((s >>> 40) & 0xFFFFFL) | (((s >>> 20) & 0xFFFFFL) << 20) | ((s & 0xFFFFFL) << 40);
    }

    /** The keys of a set in x, y, z order, without boxing. */
    private static long[] sortedKeys(LongCollection keys) {
        // Sorted order rather than hash order makes any random draws taken per key follow a fixed
        // sequence for a given random source.
        long[] a = new long[keys.size()];
        int n = 0;
        LongIterator it = keys.iterator();
        while (it.hasNext()) {
            a[n++] = sortKey(it.nextLong());
        }
        Arrays.sort(a);
        for (int i = 0; i < n; i++) {
            a[i] = fromSortKey(a[i]);
        }
        return a;
    }

    /** Dominant axis of a direction, preferring Y on ties. */
    private static Direction.Axis axisOf(double dx, double dy, double dz) {
        // Ties go to Y, then to X over Z: a 45° rise between x and y gives Y.
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ay >= ax && ay >= az) {
            return Direction.Axis.Y;
        }
        return ax >= az ? Direction.Axis.X : Direction.Axis.Z;
    }

    /** Log ball of diameter (int) (2r), floor 1, around the rounded centre.
     *  Diameters up to 2 fill a cube; larger ones a sphere, offset by half a
     *  block for even diameters. */
    private static void stamp(Raster out, double cx0, double cy0, double cz0, double rad) {
        // The centre is rounded to the nearest block and the diameter truncated, e.g. radius 1.75
        // gives d = 3.
        int cx = (int) Math.rint(cx0), cy = (int) Math.rint(cy0), cz = (int) Math.rint(cz0);
        int d = (int) (2.0 * rad);
        if (d < 1) {
            d = 1;
        }
        // lo and hi split d blocks around the centre, putting the extra block on the positive side
        // for even d: d = 2 covers 0..1 and d = 4 covers −1..2.
        int lo = -((d - 1) / 2), hi = d / 2;
        // Diameters 1 and 2 fill a full cube of side d.
        if (d <= 2) {
            for (int dx = lo; dx <= hi; dx++) {
                for (int dy = lo; dy <= hi; dy++) {
                    for (int dz = lo; dz <= hi; dz++) {
                        out.log(cx + dx, cy + dy, cz + dz);
                    }
                }
            }
            return;
        }
        // For even d the sphere centre sits half a block toward positive, matching the lopsided
        // lo..hi range, and rr is (d/2)². Example d = 3: the corners, at squared distance 3,
        // exceed 2.25 and drop, leaving 19 of 27 voxels.
        double cc = (d % 2 == 0) ? 0.5 : 0.0;
        double rr = 0.5 * d * (0.5 * d);
        for (int dx = lo; dx <= hi; dx++) {
            for (int dy = lo; dy <= hi; dy++) {
                for (int dz = lo; dz <= hi; dz++) {
                    double ex = dx - cc, ey = dy - cc, ez = dz - cc;
                    if (ex * ex + ey * ey + ez * ez <= rr) {
                        out.log(cx + dx, cy + dy, cz + dz);
                    }
                }
            }
        }
    }

    /** Picks clump sites, prunes unclothed branches, stamps wood and foliage,
     *  then runs the weeping, vine, sparsity and cleanup passes. */
    private static void rasterise(BranchTreeConfig cfg, List<Node> nodes,
                                  RandomSource rand, Raster out) {
        CrownConfig crown = cfg.crown();
        double lr = crown.leafRadius();
        int clumpN = Math.max(1, crown.clumps());
        // A non-positive clumpRadius falls back to leafRadius.
        double clumpR = crown.clumpRadius() > 0 ? crown.clumpRadius() : lr;
        double sparsity = crown.sparsity();
        double weep = crown.weep();
        String form = crown.form();
        // Only thin nodes carry foliage.
        double twigCut = Math.max(0.62, 0.30 * cfg.trunkRadius());
        // Tips are all non-anchor nodes no wider than twigCut = max(0.62, 0.3 × trunkRadius), e.g.
        // 0.9 for trunk radius 3. This includes thin inner nodes, not only branch ends.
        List<Integer> tips = new ArrayList<>();
        for (int i = 1; i < nodes.size(); i++) {
            if (nodes.get(i).radius <= twigCut) {
                tips.add(i);
            }
        }

        // Greedy farthest-point sampling spreads the clump sites.
        double sep = clumpR * SITE_SEP * (formSpread(form) / 1.25);
        List<Integer> sites = new ArrayList<>();
        if (!tips.isEmpty()) {
            // seed with the tip farthest from the trunk axis, later index on ties
            int first = tips.get(0);
            // The seed is the candidate farthest horizontally from the vertical axis through the
            // origin, with the later index winning ties.
            double bestR = -1.0;
            for (int i : tips) {
                Node nd = nodes.get(i);
                double r = Math.hypot(nd.x, nd.z);
                if (r > bestR || (r == bestR && i > first)) {
                    bestR = r;
                    first = i;
                }
            }
            sites.add(first);
            // Farthest-point sampling: each round picks the unused tip whose nearest chosen site
            // is farthest away. It stops at clumpN sites, when no tip is left, or when that
            // distance falls below sep.
            while (sites.size() < clumpN) {
                int best = -1;
                double bestD = -1.0;
                for (int i : tips) {
                    if (sites.contains(i)) {
                        continue;
                    }
                    double dmin = Double.MAX_VALUE;
                    for (int s : sites) {
                        dmin = Math.min(dmin, dist2(nodes.get(i), nodes.get(s)));
                    }
                    if (dmin > bestD) {
                        bestD = dmin;
                        best = i;
                    }
                }
                // Squared distances are compared, so sep is squared as well. For example, sep 4
                // ends picking once the best remaining tip lies within 4 blocks of some site.
                if (best < 0 || bestD < sep * sep) {
                    break;
                }
                sites.add(best);
            }
        }

        double envR = Math.max(1.0e-6, cfg.envelope().radius());
        double taper = crown.clumpTaper();
        // Sweep paths stop at the bole below forkY, and leaves are cleared from around the bole
        // below it.
        double forkY = cfg.trunkHeight() * cfg.architecture().forkHeight();
        // boleR is the horizontal radius treated as trunk when deciding where a sweep path must
        // stop.
        double boleR = cfg.trunkRadius() + 1.0;
        // fronds stay at the tip; other forms sweep back along the host branch
        int back = "frond".equals(form) ? 0 : SWEEP_BACK;
        // a crown no wider than the bole gets clumps at least that wide
        double sleeveFloor = (envR <= boleR) ? boleR + 1.0 : 0.0;
        // each site's clump path, walking back as far as the nearest
        // neighbouring site allows
        double[][][] paths = new double[sites.size()][][];
        // For each site, the squared distance to its nearest other site sets how far its clump
        // path may walk back.
        for (int a = 0; a < sites.size(); a++) {
            double best = -1.0;
            for (int b = 0; b < sites.size(); b++) {
                if (a != b) {
                    double dd = dist2(nodes.get(sites.get(a)), nodes.get(sites.get(b)));
                    if (best < 0.0 || dd < best) {
                        best = dd;
                    }
                }
            }
            // A lone site has no neighbour; 1e9 lets it walk back the full SWEEP_BACK.
            double nnd = best >= 0.0 ? Math.sqrt(best) : 1.0e9;
            // Walk-back count = min(back, (int)(nearest distance × 0.55)), at least 1. A neighbour
            // 5 blocks away gives 2 nodes, and one 1 block away still gives 1. Fronds use 0 and
            // keep a single point.
            int bs = back <= 0 ? 0
                    : Math.max(1, Math.min(back, (int) (nnd * SWEEP_SPAN)));
            Node site = nodes.get(sites.get(a));
            paths[a] = bs > 0 ? sweepPath(nodes, sites.get(a), bs, forkY, boleR)
                    : new double[][] {{site.x, site.y, site.z}};
        }

        // longest descendant chain below each node
        int[] depth = new int[nodes.size()];
        // Reverse index order visits every child before its parent, so depth[i] is final when it
        // is passed up. depth counts edges on the longest downward chain and is 0 for a node
        // without children.
        for (int i = nodes.size() - 1; i > 0; i--) {
            int p = nodes.get(i).parent;
            if (p >= 0 && depth[i] + 1 > depth[p]) {
                depth[p] = depth[i] + 1;
            }
        }
        // Keep nodes that lie within the clothing distance of a clump path,
        // the sites themselves, and every ancestor of a kept node.
        double clothe2 = clumpR * CLOTHE_R * (clumpR * CLOTHE_R);
        // keep decides which skeleton segments get wood; an unkept node's segment to its parent is
        // not drawn.
        boolean[] keep = new boolean[nodes.size()];
        // Bare trees keep the whole skeleton, since there are no clumps to clothe it.
        if ("none".equals(form)) {
            Arrays.fill(keep, true);
        } else {
            // Each path gets a bounding box grown by the clothing radius plus one block. This
            // cheap rejection can never miss a node within clothe2 of a path point.
            double reach = Math.abs(clumpR * CLOTHE_R) + 1.0;
            double[][] box = new double[paths.length][];
            for (int pi = 0; pi < paths.length; pi++) {
                double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
                double y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
                double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
                for (double[] q : paths[pi]) {
                    if (q[0] < x0) { x0 = q[0]; }
                    if (q[0] > x1) { x1 = q[0]; }
                    if (q[1] < y0) { y0 = q[1]; }
                    if (q[1] > y1) { y1 = q[1]; }
                    if (q[2] < z0) { z0 = q[2]; }
                    if (q[2] > z1) { z1 = q[2]; }
                }
                box[pi] = new double[] {x0 - reach, x1 + reach, y0 - reach, y1 + reach, z0 - reach, z1 + reach};
            }
            for (int i = 0; i < nodes.size(); i++) {
                // Nodes whose longest descendant chain is shorter than PRUNE_DEPTH are never kept
                // by distance; they stay only as sites or as ancestors of kept nodes.
                if (depth[i] < PRUNE_DEPTH) {
                    continue;
                }
                Node nd = nodes.get(i);
                boolean hit = false;
                for (int pi = 0; pi < paths.length && !hit; pi++) {
                    double[] bb = box[pi];
                    if (nd.x < bb[0] || nd.x > bb[1] || nd.y < bb[2] || nd.y > bb[3]
                            || nd.z < bb[4] || nd.z > bb[5]) {
                        continue;
                    }
                    for (double[] q : paths[pi]) {
                        double dx = nd.x - q[0], dy = nd.y - q[1], dz = nd.z - q[2];
                        if (dx * dx + dy * dy + dz * dz <= clothe2) {
                            hit = true;
                            break;
                        }
                    }
                }
                if (hit) {
                    keep[i] = true;
                }
            }
        }
        // Sites always get wood, so every clump has a branch under it.
        for (int s : sites) {
            keep[s] = true;
        }
        for (int i = 0; i < keep.length; i++) {
            if (keep[i]) {
                // The walk stops at the first node already kept. Its ancestors were marked when
                // the loop passed its smaller index, so every kept node ends up linked back to the
                // anchor.
                for (int j = nodes.get(i).parent; j >= 0 && !keep[j]; j = nodes.get(j).parent) {
                    keep[j] = true;
                }
            }
        }
        // If nothing at all was kept, the whole skeleton is drawn instead of an empty tree.
        boolean anyKept = false;
        for (int i = 0; i < keep.length && !anyKept; i++) {
            anyKept = keep[i];
        }
        if (!anyKept) {
            Arrays.fill(keep, true);
        }
        // The anchor is always kept; it has no parent, so it draws no segment itself.
        keep[0] = true;

        // Wood: every kept segment, sampled twice per block of length.
        for (int i = 0; i < nodes.size(); i++) {
            Node nd = nodes.get(i);
            if (nd.parent < 0 || !keep[i]) {
                continue;
            }
            Node parent = nodes.get(nd.parent);
            double dx = nd.x - parent.x, dy = nd.y - parent.y, dz = nd.z - parent.z;
            // Every voxel this segment adds for the first time takes the segment's dominant axis.
            out.pending = axisOf(dx, dy, dz);
            // Sampling twice per block of segment length, with both ends included, leaves no gaps
            // between consecutive voxels. A 1-block segment samples t = 0, 0.5 and 1.
            int steps = Math.max(1, (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 2.0));
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                double px = parent.x + dx * t, py = parent.y + dy * t, pz = parent.z + dz * t;
                // A radius under 0.9 draws a one-voxel line. From 0.9 up, stamp draws a ball of
                // diameter (int)(2r), so 0.9 yields 1 and 1.0 yields 2.
                if (nd.radius < 0.9) {
                    out.log((int) Math.rint(px), (int) Math.rint(py), (int) Math.rint(pz));
                } else {
                    stamp(out, px, py, pz, nd.radius);
                }
            }
        }

        // Foliage: one clump per point along each site's path, shrinking
        // toward the rim of the envelope and along the path.
        double surf = formSurfAdd(form);
        for (int a = 0; a < sites.size(); a++) {
            Node nd = nodes.get(sites.get(a));
            // d is the site's horizontal distance from the axis as a fraction of the envelope
            // radius, capped at 1. rEff = clumpR × (1 − taper × d²): clumpR 3 and taper 0.5 at the
            // rim give 1.5, floored at 0.9.
            double d = Math.min(1.0, Math.hypot(nd.x, nd.z) / envR);
            double rEff = clumpR * (1.0 - taper * d * d);
            if (rEff < 0.9) {
                rEff = 0.9;
            }
            // Per-site stretch factors, 0.85–1.25 horizontally and 0.7–1.0 vertically, used by
            // blob and tuft. They are drawn for every form, including forms that ignore them.
            double jx = 0.85 + 0.4 * rand.nextDouble();
            double jy = 0.7 + (1.0 - 0.7) * rand.nextDouble();
            double jz = 0.85 + 0.4 * rand.nextDouble();
            // One salt per site seeds the lattice noise; each path point derives its own salt from
            // it.
            int salt = rand.nextInt(1 << 20);
            double[][] pts = paths[a];
            int m = pts.length;
            for (int j = 0; j < m; j++) {
                // u runs from 0 at the site to 1 at the far end of the path.
                double u = m < 2 ? 0.0 : j / (m - 1.0);
                // Example with rEff 1.5: the site point gets 1.5 × 0.92 = 1.38 and the last point
                // (u = 1) about 0.90. The radius falls under 1.2 past u ≈ 0.37, so the path ends
                // at the first point beyond that.
                double rj = rEff * SWEEP_R * (1.0 - SWEEP_TAPER * u);
                // Only the site's own point is raised to the minimum; a later point below it ends
                // this path.
                if (rj < SWEEP_MIN_R) {
                    if (j > 0) {
                        break;
                    }
                    rj = SWEEP_MIN_R;
                }
                // sleeveFloor is nonzero only when the envelope is no wider than trunkRadius + 1;
                // every clump radius is then at least trunkRadius + 2.
                if (rj < sleeveFloor) {
                    rj = sleeveFloor;
                }
                int sj = (salt + j * SWEEP_SALT_STEP) & ((1 << 20) - 1);
                double[] p = pts[j];
                // The site index a is the clump tag, so all points of one path share an owner.
                // Unknown forms fall to blob.
                switch (form) {
                    // Spray stretches along the site node's heading; frame uses only its
                    // horizontal part.
                    case "spray" -> spray(out, p, rj, a, nd.dx, nd.dz, sj, surf);
                    case "frond" -> frond(out, p, rj, a, sj);
                    case "plate" -> plate(out, p, rj, a, sj, surf);
                    // Tuft is a blob shrunk to 92% of the radius on every axis.
                    case "tuft" ->
                            blob(out, p, rj * 0.92 * jx, rj * 0.92 * jy, rj * 0.92 * jz, a, sj, surf);
                    case "none" -> { /* bare tree: no foliage */ }
                    default -> blob(out, p, rj * jx, rj * jy, rj * jz, a, sj, surf);
                }
            }
        }

        // seam thinning of leaves claimed by several clumps
        if (seamThinning() && !out.contested.isEmpty()) {
            for (long k : sortedKeys(out.contested)) {
                if (rand.nextDouble() < SEAM_THIN) {
                    out.eraseLeaf(k);
                }
            }
        }

        double vineLength = crown.vineLength();
        // Weeping strands need a positive weep and at least one site.
        if (weep > 0 && !sites.isEmpty()) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int s : sites) {
                double sy = nodes.get(s).y;
                lo = Math.min(lo, sy);
                hi = Math.max(hi, sy);
            }
            // mid is halfway between the lowest and highest site. Only sites at most 2 blocks
            // above mid and at least 30% of the envelope radius from the axis hang strands.
            double mid = (lo + hi) * 0.5;
            double rim = cfg.envelope().radius() * 0.3;
            double vineClear = 1.0; // vines stop above this height
            int strands = Math.max(1, crown.strands());
            for (int s : sites) {
                Node nd = nodes.get(s);
                // only outer, lower clumps weep
                if (Math.hypot(nd.x, nd.z) < rim || nd.y > mid + 2.0) {
                    continue;
                }
                for (int k = 0; k < strands; k++) {
                    // Each strand starts at a random horizontal offset within ±clumpR of the site,
                    // at the site's height.
                    double sx = nd.x + (-clumpR + (clumpR - -clumpR) * rand.nextDouble());
                    double sz = nd.z + (-clumpR + (clumpR - -clumpR) * rand.nextDouble());
                    double sy = nd.y;
                    // Leaf count is weep × [0.35, 0.6) truncated, so weep 10 gives 3 to 5 leaves.
                    // Placement stops early once sy − d would fall below 4.
                    int leafDrop = (int) (weep * 0.35 + (weep * 0.6 - weep * 0.35) * rand.nextDouble());
                    int d;
                    for (d = 1; d <= leafDrop && sy - d >= CURTAIN_CLEAR; d++) {
                        out.leaf((int) Math.rint(sx), (int) Math.rint(sy) - d, (int) Math.rint(sz));
                    }
                    if (vineLength > 0) {
                        // After the loop d is one past the last leaf, so vy is that leaf's height,
                        // or the site height when no leaf was placed. The first vine can share a
                        // voxel with that leaf and is then removed by the overlap pass below.
                        double vy = sy - d + 1.0;
                        // Vine length is a random value from half to all of vineLength, truncated;
                        // a strand stops before y falls under vineClear.
                        int vlen = (int) (vineLength * 0.5 + (vineLength - vineLength * 0.5) * rand.nextDouble());
                        for (int j = 0; j < vlen; j++) {
                            double yy = vy - j;
                            if (yy < vineClear) {
                                break;
                            }
                            out.vine((int) Math.rint(sx), (int) Math.rint(yy), (int) Math.rint(sz));
                        }
                    }
                }
            }
        }
        // Vines sitting on a leaf or log voxel leave the live set, but vinesOrdered keeps them,
        // which is why place rechecks the set.
        int vineCount = out.vinesOrdered.size();
        for (int li = 0; li < vineCount; li++) {
            long key = out.vinesOrdered.getLong(li);
            if (out.leaves.contains(key) || out.logs.contains(key)) {
                out.eraseVine(key);
            }
        }
        // sparsity: randomly drop fully enclosed interior leaves
        if (sparsity > 0 && !out.leaves.isEmpty()) {
            // Sorted order fixes the sequence of random draws. Erasures are collected first and
            // applied after the scan, so every candidate is judged against the unthinned leaves.
            long[] keys = sortedKeys(out.leaves);
            LongArrayList drop = new LongArrayList();
            for (long k : keys) {
                // A candidate needs all six face neighbours filled and at least SPARSITY_SHELL of
                // its 26 neighbours, so only leaves with no exposed face can be dropped.
                boolean ok6 = true;
                for (long n : ORTHO6) {
                    if (!out.leaves.contains(k + n)) { ok6 = false; break; }
                }
                if (ok6) {
                    int shell = 0;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                if ((dx | dy | dz) == 0) { continue; }
                                if (out.leaves.contains(k + dx * NB_X + dy * NB_Y + dz * NB_Z)) { shell++; }
                            }
                        }
                    }
                    // Each qualifying leaf is dropped with probability sparsity.
                    if (shell >= SPARSITY_SHELL && rand.nextDouble() < sparsity) {
                        drop.add(k);
                    }
                }
            }
            for (int di = 0, dn = drop.size(); di < dn; di++) {
                out.eraseLeaf(drop.getLong(di));
            }
        }

        // A voxel can be both leaf and log where a clump overlaps wood; the leaf is erased so the
        // log wins.
        int leafCount = out.leavesOrdered.size();
        for (int li = 0; li < leafCount; li++) {
            long key = out.leavesOrdered.getLong(li);
            if (out.logs.contains(key)) {
                out.eraseLeaf(key);
            }
        }
        // no leaves below ground or around the bole below the fork
        int boleTopY = (int) Math.floor(forkY);
        // boleCol is the half-width of the square column kept free of leaves below the fork, e.g.
        // trunkRadius 1.5 gives 3.
        int boleCol = (int) Math.ceil(cfg.trunkRadius()) + 1;
        int boleLeafCount = out.leavesOrdered.size();
        for (int li = 0; li < boleLeafCount; li++) {
            long key = out.leavesOrdered.getLong(li);
            if (out.leaves.contains(key)) {
                int y = keyY(key);
                // && binds tighter than ||: leaves below the origin level are always erased, and
                // leaves below boleTopY only when they lie inside the column, within boleCol of
                // the axis on both x and z.
                if (y < 0 || y < boleTopY && Math.max(Math.abs(keyX(key)), Math.abs(keyZ(key))) <= boleCol) {
                    out.eraseLeaf(key);
                }
            }
        }
        // finisher: leaf components must touch wood and reach MIN_LEAF_CLUSTER
        if (!out.leaves.isEmpty()) {
            // rest holds leaves not yet assigned to a component; a key is removed when it is
            // pushed, so each leaf is visited once.
            LongOpenHashSet rest = new LongOpenHashSet(out.leaves);
            LongOpenHashSet kept = new LongOpenHashSet();
            LongArrayList stack = new LongArrayList();
            LongArrayList comp = new LongArrayList();
            // Starts go in sorted order. A start already taken by an earlier component fails the
            // remove and is skipped.
            for (long start : sortedKeys(out.leaves)) {
                if (!rest.remove(start)) {
                    continue;
                }
                stack.clear();
                comp.clear();
                boolean onWood = false;
                stack.add(start);
                while (!stack.isEmpty()) {
                    long v = stack.removeLong(stack.size() - 1);
                    comp.add(v);
                    for (long n : ORTHO6) {
                        long w = v + n;
                        // A face-adjacent log marks the component as touching wood. Logs are not
                        // part of the component and are not walked through.
                        if (out.logs.contains(w)) {
                            onWood = true;
                        } else if (rest.remove(w)) {
                            stack.add(w);
                        }
                    }
                }
                // Example: three leaves touching a log and fifty floating leaves are both removed.
                if (onWood && comp.size() >= MIN_LEAF_CLUSTER) {
                    kept.addAll(comp);
                }
            }
            // Every leaf outside a kept component is erased.
            int clusterLeafCount = out.leavesOrdered.size();
            for (int li = 0; li < clusterLeafCount; li++) {
                long k = out.leavesOrdered.getLong(li);
                if (!kept.contains(k)) {
                    out.eraseLeaf(k);
                }
            }
        }
        // vines must hang from something: walk top-down and drop unsupported ones
        if (!out.vines.isEmpty()) {
            // Vines are visited top-down: the sort key puts inverted y in the top field, then x,
            // then z, so a higher voxel always sorts first.
            long[] vk = new long[out.vines.size()];
            int n = 0;
            LongIterator keyIt = out.vines.iterator();
            while (keyIt.hasNext()) {
                long k = keyIt.nextLong();
                vk[n++] = (1048575L - (k >>> 20 & 0xFFFFFL)) << 40 | (k & 0xFFFFFL) << 20 | k >>> 40 & 0xFFFFFL;
            }
            Arrays.sort(vk);
            for (long s : vk) {
                long x = s >>> 20 & 0xFFFFFL;
                // Undoes the reordering to recover pack's layout.
                long y = 1048575L - (s >>> 40 & 0xFFFFFL);
                long z = s & 0xFFFFFL;
                long v = x | (y << 20) | (z << 40);
                long up = v + NB_Y;
                // A vine stays when the voxel above holds a leaf, log or vine still in the set.
                // Higher vines are judged first, so removing an unsupported vine also removes the
                // support for the one below, and a whole hanging run drops in this single pass.
                if (out.leaves.contains(up) || out.logs.contains(up) || out.vines.contains(up)) {
                    continue;
                }
                out.eraseVine(v);
            }
        }
    }

    /** Points along the host branch from site s back over up to {@code back}
     *  parents, stopping at the root or at bole nodes below the fork. */
    private static double[][] sweepPath(List<Node> nodes, int s, int back, double forkY, double boleR) {
        // chain starts at the site and collects up to back parents.
        List<Integer> chain = new ArrayList<>();
        chain.add(s);
        int i = s;
        for (int k = 0; k < back; k++) {
            int p = nodes.get(i).parent;
            // p <= 0 stops the walk before the anchor, so the anchor never joins a path.
            if (p <= 0) {
                break;
            }
            Node np = nodes.get(p);
            // A parent below forkY and within boleR of the axis counts as bole, and the walk stops
            // there.
            if (np.y < forkY && Math.hypot(np.x, np.z) <= boleR) {
                break;
            }
            chain.add(p);
            i = p;
        }
        // Points are the site, then evenly spaced points along each segment toward the trunk,
        // about one per block. A segment of length 1.4 gives one point at its far end, and one of
        // 2.6 gives three.
        List<double[]> pts = new ArrayList<>();
        Node head = nodes.get(chain.get(0));
        pts.add(new double[] {head.x, head.y, head.z});
        for (int j = 0; j < chain.size() - 1; j++) {
            Node a = nodes.get(chain.get(j));
            Node b = nodes.get(chain.get(j + 1));
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            int n = Math.max(1, (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.5));
            for (int k = 1; k <= n; k++) {
                double t = (double) k / n;
                pts.add(new double[] {a.x + dx * t, a.y + dy * t, a.z + dz * t});
            }
        }
        return pts.toArray(new double[0][]);
    }

    /**
     * Squared distance, compared only against other squared values.
     */
    private static double dist2(Node a, Node b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // -- leaf clump noise ---------------------------------------------------------

    private static final double[] LOBE_SCALES = {0.34, 0.78, 1.8};
    /**
     * Core voxels (q < 0.3) are dropped when their hash exceeds this, punching sparse holes inside
     * the clump.
     */
    private static final double SHELL_KEEP = 0.8;
    /**
     * Largest share of span taken off the threshold on the clump's underside.
     */
    private static final double LIGHT_BIAS = 0.15;
    private static final double SURF_LO_ADD = 0.06;
    /**
     * Contrast gain applied around 0.5 to the mixed noise before clamping.
     */
    private static final double LOBE_GAIN = 1.75;
    /**
     * Width of the band just inside the threshold where rim holes may be punched.
     */
    private static final double RIM_BAND = 0.25;
    /**
     * A voxel in the rim band is dropped when its hash falls below this.
     */
    private static final double RIM_HOLE = 0.16;

    /** Integer lattice hash in [0, 1]. */
    private static double h01i(int ix, int iy, int iz, int salt) {
        // The salt is folded into the coordinate hash, so the same voxel gives unrelated values
        // for different salts.
        int h = ix * 73856093 ^ iy * 19349663 ^ iz * 83492791 ^ salt;
        h = (h ^ h >>> 15) * 739982445;
        h = (h ^ h >>> 12) * 695872825;
        // 20 bits divided by their maximum value, so the result lies in [0, 1].
        return ((h ^ h >>> 15) & 0xFFFFF) / 1048575.0;
    }

    /** Multi-octave lattice noise, contrast-boosted and clamped to [0, 1]. */
    private static double lobe(int dx, int dy, int dz, int salt) {
        // Octaves use scales 0.34, 0.78 and 1.8 with weights 1, 0.5 and 0.25, each with its own
        // salt offset. The low scale changes only every few voxels, giving broad lobes, and the
        // high scale adds per-voxel detail.
        double v = 0.0;
        double amp = 1.0;
        double tot = 0.0;
        for (int o = 0; o < LOBE_OCT; o++) {
            double sc = LOBE_SCALES[o];
            v += amp * h01i((int) Math.floor(dx * sc), (int) Math.floor(dy * sc), (int) Math.floor(dz * sc),
                    salt + o * 7919);
            tot += amp;
            amp *= 0.5;
        }
        // The weighted mean is stretched around 0.5 by LOBE_GAIN and then clamped: a mean of 0.7
        // becomes 0.5 + 0.2 × 1.75 = 0.85, and a mean of 0.8 saturates at 1.
        double g = 0.5 + (v / tot - 0.5) * LOBE_GAIN;
        return g < 0.0 ? 0.0 : g > 1.0 ? 1.0 : g;
    }

    /** Whether a clump voxel at normalised distance q survives: a noisy
     *  threshold lowered on the underside, with holes punched near the rim
     *  and sparsely in the core. */
    private static boolean keepVoxel(double q, int dx, int dy, int dz, double ry, int salt, double lo, double span,
                                     double add) {
        // thr = lo + add + span × noise. For a blob (lo 0.55, span 0.75, add 0.18) it ranges from
        // 0.73 to 1.48, so noise decides whether voxels near the nominal surface q = 1 survive.
        double thr = lo + add + span * lobe(dx, dy, dz, salt);
        // Below the centre the threshold drops by up to LIGHT_BIAS × span, reached at dy = −ry, so
        // the underside is thinner than the top.
        if (dy < 0 && ry > 0.0) {
            thr -= LIGHT_BIAS * span * Math.min(1.0, -dy / ry);
        }
        if (q > thr) {
            return false;
        }
        // Distinct salt variants keep the rim and core hashes independent of each other and of the
        // lobe noise.
        if (q > thr - RIM_BAND && h01i(dx, dy, dz, salt ^ 0x2f5d) < RIM_HOLE) {
            return false;
        }
        if (q < 0.3 && h01i(dx, dy, dz, salt ^ 0x5bd1) > SHELL_KEEP) {
            return false;
        }
        return true;
    }

    /** Horizontal frame {ux, uz, wx, wz} along the heading and its normal. */
    private static double[] frame(double hdx, double hdz) {
        // u is the unit horizontal heading, and w = (−uz, ux) is u turned 90° about the vertical.
        // A vertical or zero heading falls back to the x and z axes.
        double ux = hdx;
        double uz = hdz;
        double m = Math.hypot(ux, uz);
        if (m < 1e-6) {
            return new double[] {1.0, 0.0, 0.0, 1.0};
        }
        ux /= m;
        uz /= m;
        return new double[] {ux, uz, -uz, ux};
    }

    /** Spray clump: an ellipsoid stretched along the branch heading whose
     *  ends droop. */
    private static void spray(Raster out, double[] c, double rad, int tag,
                              double hdx, double hdz, int salt, double surf) {
        double[] f = frame(hdx, hdz);
        double ux = f[0], uz = f[1], wx = f[2], wz = f[3];
        // Spray radii are 1.9 × rad along the heading, 1.25 × rad across it and 0.55 × rad
        // vertically, with the vertical one at least 1.
        double ra = rad * 1.9, rs = rad * 1.25, rv = rad * 0.55;
        if (rv < 1.0) {
            rv = 1.0;
        }
        double droop = rad * 0.6;
        // The scan cube must cover the longest radius and also the vertical radius plus the droop,
        // since drooped voxels sit below the centre.
        int ri = (int) Math.ceil(Math.max(ra, Math.max(rs, rv + droop)));
        // The droop depends only on the column, so it is tabulated once per column.
        int cx = (int) Math.rint(c[0]), cy = (int) Math.rint(c[1]), cz = (int) Math.rint(c[2]),
            w2 = 2 * ri + 1;
        double[] drArr = new double[w2 * w2];
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                double a = dx * ux + dz * uz;
                // Droop grows with distance along the heading as (|a|/ra)^1.5 and reaches rad ×
                // 0.6 at the tips. Adding it to dy lowers the ellipsoid at its ends.
                drArr[(dx + ri) * w2 + (dz + ri)] = droop * Math.pow(Math.abs(a) / ra, 1.5);
            }
        }
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dy = -ri; dy <= ri; dy++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double a = dx * ux + dz * uz, sd = dx * wx + dz * wz;
                    double yy = dy + drArr[(dx + ri) * w2 + (dz + ri)];
                    double q = (a / ra) * (a / ra) + (sd / rs) * (sd / rs) + (yy / rv) * (yy / rv);
                    // q up to 1.3 is passed on because keepVoxel's threshold can exceed 1, which
                    // lets noisy lobes bulge past the ellipsoid.
                    if (q > 1.3) {
                        continue;
                    }
                    if (!keepVoxel(q, dx, dy, dz, rv, salt, 0.55, 0.75, surf)) {
                        continue;
                    }
                    put(out, cx + dx, cy + dy, cz + dz, tag);
                }
            }
        }
    }

    /** Frond clump: five drooping blades radiating from the centre, each a
     *  connected voxel path with side blocks that end before the tip. */
    private static void frond(Raster out, double[] c, double rad, int tag, int salt) {
        // Five blades spaced 72° apart. The starting angle comes from the low 8 bits of the salt,
        // so each path point turns its frond differently.
        int arms = 5;
        double cx = c[0], cy = c[1], cz = c[2];
        double base = (salt & 0xFF) / 255.0 * Math.PI * 2.0;
        for (int k = 0; k < arms; k++) {
            double ang = base + k * (Math.PI * 2.0 / arms);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // At least 3 steps and about 2.2 per unit of radius, so neighbouring blade samples are
            // close together before the joining steps below.
            int steps = Math.max(3, (int) (rad * 2.2));
            boolean has = false;
            int wx = 0, wy = 0, wz = 0;
            for (int st = 0; st <= steps; st++) {
                double t = (double) st / steps;
                // Each blade reaches 1.75 × rad outward, starts FROND_LIFT above the point and
                // falls 1.05 × rad by the tip. The drop grows as t^1.9, so blades bend down toward
                // their ends.
                double px = cx + ca * rad * 1.75 * t;
                double pz = cz + sa * rad * 1.75 * t;
                double py = cy + FROND_LIFT - rad * 1.05 * Math.pow(t, 1.9);
                int bx = (int) Math.rint(px), by = (int) Math.rint(py), bz = (int) Math.rint(pz);
                // The first sample is placed directly. Later ones are joined to the previous voxel
                // by unit steps in x, then y, then z, so consecutive voxels always share a face.
                if (!has) {
                    put(out, bx, by, bz, tag);
                } else {
                    // step one axis at a time so the blade stays face-connected
                    while (wx != bx) {
                        wx += (bx > wx) ? 1 : -1;
                        put(out, wx, wy, wz, tag);
                    }
                    while (wy != by) {
                        wy += (by > wy) ? 1 : -1;
                        put(out, wx, wy, wz, tag);
                    }
                    while (wz != bz) {
                        wz += (bz > wz) ? 1 : -1;
                        put(out, wx, wy, wz, tag);
                    }
                }
                wx = bx;
                wy = by;
                wz = bz;
                has = true;
                // blade width: one side ends at 0.9, the other at 0.55
                if (t < FROND_WIDE) {
                    // (−sin, cos) is the blade's horizontal perpendicular. |sin| or |cos| is
                    // always at least 0.707, so rounding always moves the side block off the
                    // blade. One side runs while t < 0.9 and the other only while t < 0.55, which
                    // makes the blade asymmetric.
                    put(out, bx + (int) Math.rint(-sa), by, bz + (int) Math.rint(ca), tag);
                }
                if (t < FROND_BLADE) {
                    put(out, bx + (int) Math.rint(sa), by, bz + (int) Math.rint(-ca), tag);
                }
            }
        }
    }

    /** Plate clump: a wide, flat disc of leaves. */
    private static void plate(Raster out, double[] c, double rad, int tag,
                              int salt, double surf) {
        // Horizontal radius is 1.4 × rad and vertical half-thickness 0.34 × rad, the latter at
        // least 1.
        double ra = rad * 1.4, rv = rad * 0.34;
        if (rv < 1.0) {
            rv = 1.0;
        }
        int ri = (int) Math.ceil(ra), rvi = Math.max(1, (int) Math.ceil(rv));
        int cx = (int) Math.rint(c[0]), cy = (int) Math.rint(c[1]), cz = (int) Math.rint(c[2]);
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dy = -rvi; dy <= rvi; dy++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    // q measures horizontal distance only, so every layer within rv gets the same
                    // disc shape before noise.
                    double q = (dx / ra) * (dx / ra) + (dz / ra) * (dz / ra);
                    if (q > 1.2 || Math.abs(dy) > rv) {
                        continue;
                    }
                    if (!keepVoxel(q, dx, dy, dz, rv, salt, 0.6, 0.7, surf)) {
                        continue;
                    }
                    put(out, cx + dx, cy + dy, cz + dz, tag);
                }
            }
        }
    }

    /** Blob clump: a noisy ellipsoid centred on the point. */
    private static void blob(Raster out, double[] c, double rx, double ry, double rz,
                             int tag, int salt, double surf) {
        // Radii are floored at 1, so the ellipsoid spans at least one voxel each way from the
        // centre.
        if (rx < 1.0) {
            rx = 1.0;
        }
        if (ry < 1.0) {
            ry = 1.0;
        }
        if (rz < 1.0) {
            rz = 1.0;
        }
        // The scan cube uses the largest radius on all three axes; q then rejects voxels outside
        // the ellipsoid.
        int ri = (int) Math.ceil(Math.max(rx, Math.max(ry, rz)));
        int cx = (int) Math.rint(c[0]), cy = (int) Math.rint(c[1]), cz = (int) Math.rint(c[2]);
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dy = -ri; dy <= ri; dy++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double q = (dx / rx) * (dx / rx) + (dy / ry) * (dy / ry) + (dz / rz) * (dz / rz);
                    if (q > 1.3) {
                        continue;
                    }
                    if (!keepVoxel(q, dx, dy, dz, ry, salt, 0.55, 0.75, surf)) {
                        continue;
                    }
                    put(out, cx + dx, cy + dy, cz + dz, tag);
                }
            }
        }
    }

    // =============================================================================
    // 5. ROOTS — radial strands or a buttress fan, from the anchor
    // =============================================================================

    private static void roots(BranchTreeConfig cfg, RandomSource rand, Raster out) {
        RootConfig rc = cfg.roots();
        // A non-positive count means no roots at all.
        if (rc.count() <= 0) {
            return;
        }
        for (int k = 0; k < rc.count(); k++) {
            // Roots are spread evenly around the trunk, each turned by up to ±0.25 rad of jitter.
            double a = (double) k / rc.count() * Math.PI * 2.0 + (-0.25 + 0.5 * rand.nextDouble());
            double dx = Math.cos(a), dz = Math.sin(a);
            // The sample count is twice the spread and at least 2, giving steps + 1 samples from t
            // = 0 to t = 1.
            int steps = Math.max(2, (int) (rc.spread() * 2.0));
            // prev starts on the axis at flare height, so the axis of a plain root's first stamp
            // is measured from that point.
            double prevX = 0, prevY = rc.flare(), prevZ = 0;
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                if (rc.buttress() > 0) {
                    // Buttress: a vertical ribbon of logs from below ground up
                    // to a height that fades with reach, starting at the trunk.
                    double r0 = Math.min(cfg.trunkRadius() * 0.8, rc.spread() * 0.5);
                    // The run goes from r0, the smaller of 0.8 × trunkRadius and half the spread,
                    // out to the full spread.
                    double run = r0 + (rc.spread() - r0) * t;
                    double px = dx * run, pz = dz * run;
                    // The ribbon's top falls linearly from buttress height at the trunk to 0 at
                    // the end, while its bottom sinks toward −depth as t^0.6. At t = 0 it spans 0
                    // up to buttress.
                    double top = rc.buttress() * (1.0 - t);

                    double bot = -rc.depth() * Math.pow(t, 0.6);
                    double half = Math.max(0.5, 0.85 * (1.0 - t * 0.55));
                    // (−dz, dx) is horizontal and perpendicular to the root, so any width lies
                    // across the root.
                    double nx = -dz, nz = dx; // horizontal perpendicular → ribbon width
                    int oi = (int) Math.floor(half);
                    // Buttress logs are always upright.
                    out.pending = Direction.Axis.Y;
                    // Each sample fills whole blocks from ceil(bot) to floor(top); where top is
                    // below bot nothing is placed.
                    for (int yy = (int) Math.ceil(bot); yy <= (int) Math.floor(top); yy++) {
                        for (int o = -oi; o <= oi; o++) {
                            out.log((int) Math.rint(px + nx * o), yy,
                                    (int) Math.rint(pz + nz * o));
                        }
                    }
                    prevX = px;
                    prevY = 0;
                    prevZ = pz;
                } else {
                    double px, pz, py, rad;
                    if (rc.stilt() > 0) {
                        // stilt roots: arch down from stilt height out to the spread
                        px = dx * rc.spread() * Math.pow(t, 0.85);
                        pz = dz * rc.spread() * Math.pow(t, 0.85);
                        // Stilt roots start at stilt height near the trunk and end at −depth at
                        // full spread, with the two terms trading off along t.
                        py = rc.stilt() * Math.pow(1.0 - t, 1.2)
                                - rc.depth() * Math.pow(t, 0.7);
                        // The radius narrows from 0.9 to about 0.59 at the tip and never goes
                        // below 0.5.
                        rad = Math.max(0.5, 0.9 * (1.0 - t * 0.35));
                    } else {
                        // plain roots: run out from the flare and dip into the ground
                        px = dx * rc.spread() * t;
                        pz = dz * rc.spread() * t;
                        // Plain roots begin at flare height at the trunk and reach −depth at full
                        // spread. Their radius starts at half the flare and shrinks to a quarter
                        // of that, with a floor of 0.5.
                        py = rc.flare() * Math.pow(1.0 - t, 1.6)
                                - rc.depth() * Math.pow(t, 0.6);
                        rad = Math.max(0.5, rc.flare() * 0.5 * (1.0 - t * 0.75));
                    }
                    // The axis comes from the step since the previous sample.
                    out.pending = axisOf(px - prevX, py - prevY, pz - prevZ);
                    // stamp truncates 2 × rad, so a radius under 1 draws one voxel and a radius
                    // from 1 up to 1.5 draws a 2-block cube.
                    stamp(out, px, py, pz, rad);
                    prevX = px;
                    prevY = py;
                    prevZ = pz;
                }
            }
        }
    }

    // =============================================================================
    // 6. DETAIL — a carved face, or sap runs on the trunk
    // =============================================================================

    private void detail(BranchTreeConfig cfg, WorldGenLevel level, RandomSource rand, BlockPos origin, List<Node> nodes) {
        // Only the kinds face and sap do anything; any other kind returns at once.
        String kind = cfg.detail().kind();
        boolean isFace = "face".equals(kind);
        if (!isFace && !"sap".equals(kind)) {
            return;
        }
        // reach is the offset from the origin to the bole's outer column, e.g. trunkRadius 2 gives
        // 2 and trunkRadius 1.5 gives 1.
        int reach = boleSurface(cfg.trunkRadius());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Block states are resolved once, at the origin, so each part of the detail uses a single
        // state.
        BlockState sap = cfg.detail().block().getState(level, rand, origin);
        if (isFace) {
            // The face sits at 45% of trunkHeight above the origin, and at least 2 blocks up.
            int fy = origin.getY() + (int) Math.max(2.0, cfg.trunkHeight() * 0.45);
            int face = rand.nextInt(4);
            // One of four horizontal sides: (nx, nz) points out of the bole and (sx, sz) runs
            // along its face.
            int nx = face == 0 ? 1 : face == 1 ? -1 : 0;
            int nz = face == 2 ? 1 : face == 3 ? -1 : 0;
            int sx = -nz;
            int sz = nx;
            BlockState carved = cfg.detail().carved().getState(level, rand, origin);
            // Without a mouth block, the mouth uses the sap block.
            BlockState mouth = cfg.detail().mouth().isPresent()
                    ? cfg.detail().mouth().get().getState(level, rand, origin) : sap;
            double sc = Math.max(1.0, cfg.detail().scale());
            // The layout scales with the detail scale, floored at 1. At scale 1 the panel is 5
            // wide over rows −1 to 2, the eyes sit at u = ±1 and run one block down from the top
            // row, and the mouth spans u = −1..1 on the bottom row.
            int hu = Math.max(2, (int) Math.round(2.0 * sc));
            int vlo = -Math.max(1, (int) Math.round(sc));
            int vhi = Math.max(2, (int) Math.round(2.0 * sc));
            int eu = Math.max(1, (int) Math.round(sc));
            int drip = Math.max(1, (int) Math.round(sc));
            // carved panel on the chosen side of the bole
            for (int u = -hu; u <= hu; u++) {
                for (int v = vlo; v <= vhi; v++) {
                    p.set(origin.getX() + nx * reach + sx * u, fy + v, origin.getZ() + nz * reach + sz * u);
                    // carvable accepts only logs, so the panel appears only where the bole already
                    // has wood and never reaches into air or leaves.
                    safeSetBlock(level, p, carved, BranchTreeFeature::carvable);
                }
            }
            // two eyes dripping down from the top
            for (int u : new int[] {-eu, eu}) {
                // carvable tests the block present now, so eyes and mouth land only where the
                // current block, possibly part of the panel, is a log.
                for (int d = 0; d <= drip; d++) {
                    p.set(origin.getX() + nx * reach + sx * u, fy + vhi - d, origin.getZ() + nz * reach + sz * u);
                    safeSetBlock(level, p, sap, BranchTreeFeature::carvable);
                }
            }
            // mouth along the bottom row
            for (int u = -eu; u <= eu; u++) {
                p.set(origin.getX() + nx * reach + sx * u, fy + vlo, origin.getZ() + nz * reach + sz * u);
                safeSetBlock(level, p, mouth, BranchTreeFeature::carvable);
            }
            return;
        }
        // sap: a few short vertical runs on random sides of the bole
        int lo = origin.getY() + 2;
        // Sap runs start between 2 blocks above the origin and 80% of trunkHeight, that upper
        // bound being at least 3.
        int hi = origin.getY() + (int) Math.max(3.0, cfg.trunkHeight() * 0.8);
        int span = Math.max(1, hi - lo);
        // 3 to 5 runs, each on a randomly chosen side.
        int runs = 3 + rand.nextInt(3);
        for (int i = 0; i < runs; i++) {
            int f = rand.nextInt(4);
            int nx = f == 0 ? 1 : f == 1 ? -1 : 0;
            int nz = f == 2 ? 1 : f == 3 ? -1 : 0;
            int sx = -nz;
            int sz = nx;
            // u is a random offset along the face within ±(reach − 1), so a run stays off the edge
            // columns; reach 1 forces the centre column.
            int u = reach <= 1 ? 0 : rand.nextInt(2 * reach - 1) - (reach - 1);
            int top = lo + rand.nextInt(span);
            // Each run is 2 to 4 blocks long, written downward from top.
            int len = 2 + rand.nextInt(3);
            for (int d = 0; d < len; d++) {
                p.set(origin.getX() + nx * reach + sx * u, top - d, origin.getZ() + nz * reach + sz * u);
                safeSetBlock(level, p, sap, BranchTreeFeature::carvable);
            }
        }
    }

    /** Offset from the bole centre to its outer surface column. */
    private static int boleSurface(double trunkRadius) {
        // (int)(2r)/2 is half of the truncated diameter that stamp uses, with a floor of 1.
        return Math.max(1, (int) (2.0 * trunkRadius) / 2);
    }

    /** Hollows a cave-air pocket under the anchor when the surroundings are
     *  fully solid and dry. */
    private static void cavity(BranchTreeConfig cfg, WorldGenLevel level, BlockPos origin) {
        // The cavity radius is capped at 4 and then truncated. For r = 0 the carve condition below
        // never holds, so nothing is hollowed.
        double cr = Math.min(4.0, cfg.roots().cavityRadius());
        if (cr <= 0.0) {
            return;
        }
        int r = (int) cr;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Precheck: the box one block wider than the pocket, from r + 2 below the origin up to 1
        // above it, must contain no air and no fluid. A single air or fluid block cancels the
        // whole cavity before anything changes.
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dy = -r - 2; dy <= 1; dy++) {
                for (int dz = -r - 1; dz <= r + 1; dz++) {
                    p.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir() || !s.getFluidState().isEmpty()) {
                        return;
                    }
                }
            }
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= 0; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // dy > −r + 1 skips the lower layers, and the y term counts double, which
                    // flattens the pocket; every carved block sits one below the loop's dy.
                    // Example r = 3: layers dy = −1 and 0 qualify, with dx² + dz² ≤ 7 and ≤ 9
                    // respectively, placed 2 and 1 blocks below the origin.
                    if (dy > -r + 1 && dx * dx + dy * dy * 2 + dz * dz <= r * r) {
                        p.set(origin.getX() + dx, origin.getY() + dy - 1, origin.getZ() + dz);
                        // Flag 3 updates neighbours and sends the change to clients.
                        level.setBlock(p, Blocks.CAVE_AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Logs may replace air, replaceable blocks and any leaves, including leaves already in the
     * world.
     */
    private static boolean woodReplaceable(BlockState s) {
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES);
    }

    /**
     * Leaves and vines use the same test as wood, so they never overwrite a log already in the
     * world.
     */
    private static boolean leafReplaceable(BlockState s) {
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES);
    }

    /**
     * Detail blocks may only replace existing logs.
     */
    private static boolean carvable(BlockState s) {
        return s.is(BlockTags.LOGS);
    }

    /** Packs origin-relative coordinates, biased by 512, into 20 bits per axis. */
    private static long pack(int x, int y, int z) {
        // Each coordinate is shifted by 512 and masked to 20 bits, so offsets from −512 up to 2^20
        // − 513 round-trip through unpack; (0, 0, 0) packs to 512 in every field.
        return x + 512 & 0xFFFFFL | (y + 512 & 0xFFFFFL) << 20 | (z + 512 & 0xFFFFFL) << 40;
    }

    /**
     * Reverses pack and adds the origin, writing into the caller's reused mutable position.
     */
    private static void unpack(long k, BlockPos origin, BlockPos.MutableBlockPos out) {
        int x = (int) (k & 0xFFFFFL) - 512;
        int y = (int) (k >>> 20 & 0xFFFFFL) - 512;
        int z = (int) (k >>> 40 & 0xFFFFFL) - 512;
        out.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
    }

    /** Adds a leaf voxel owned by clump {@code tag}. */
    private static void put(Raster out, int x, int y, int z, int tag) {
        // Every clump renderer writes through here, so all clump leaves carry their site tag.
        out.leafOwned(x, y, z, tag);
    }
}
