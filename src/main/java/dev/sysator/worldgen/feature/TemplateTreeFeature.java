/*
 * Places a stored structure template at a feature origin as a tree. It looks the template up by
 * the configured identifier, then rejects empty templates and, for unsunk placements, invalid tree
 * positions. It then builds placement settings from the config, and when require_fit is set, the
 * fits helper checks the placed bounds before anything is written. Every early exit returns false,
 * so the feature reports that nothing was placed.
 */
package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockRotProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateTreeFeature extends Feature<TemplateTreeConfig> {

    /**
     * Holds the identifiers already warned about and is shared by all instances. The concurrent
     * set lets several worldgen threads add at once, and add returns true only for the first
     * caller.
     */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();
    private static final Logger LOG = LoggerFactory.getLogger("sysator");

    public TemplateTreeFeature(Codec<TemplateTreeConfig> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<TemplateTreeConfig> ctx) {
        WorldGenLevel level = ctx.level();
        TemplateTreeConfig cfg = ctx.config();
        RandomSource rand = ctx.random();

        ServerLevel server = level.getLevel();
        StructureTemplateManager templates = server.getStructureManager();

        Optional<StructureTemplate> found = templates.get(cfg.template());
        if (found.isEmpty()) {
            // Warn only once per missing template identifier.
            if (WARNED.add(cfg.template())) {
                LOG.warn("template_tree: no structure template {} — the configured feature names a "
                        + "file that is not under data/<ns>/structure/. Nothing is placed for it.",
                        cfg.template());
            }
            return false;
        }
        StructureTemplate template = found.get();
        Vec3i size = template.getSize();
        // A template with no extent on any axis has nothing to place.
        if (size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0) {
            return false;
        }

        // The anchor sits sink levels below the origin; only unsunk placements are checked
        // for a valid tree position.
        BlockPos anchor = ctx.origin().below(cfg.sink());
        // For example, sink 3 puts the anchor three blocks under the origin and skips this check,
        // so a sunk tree is placed without consulting validTreePos.
        if (cfg.sink() == 0 && !TreeFeature.validTreePos(level, ctx.origin())) {
            return false;
        }

        // When random_rotation is true, the configured rotation is ignored. The same random source
        // also feeds the settings, the integrity processor and placeInWorld.
        Rotation rotation = cfg.randomRotation() ? Rotation.getRandom(rand) : cfg.rotation();
        // For a 5×7×4 template the pivot is (2, 0, 2), since integer division rounds down.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(cfg.mirror())
                // Rotate about the horizontal centre of the template's base.
                .setRotationPivot(new BlockPos(size.getX() / 2, 0, size.getZ() / 2))
                .setIgnoreEntities(true)
                .setRandom(rand);
        // At integrity 1 no processor is added, so every template block is kept. Below 1,
        // BlockRotProcessor drops each block at random with probability 1 minus integrity.
        if (cfg.integrity() < 1f) {
            settings.addProcessor(new BlockRotProcessor(cfg.integrity()));
        }

        // Decline the whole placement if any part of it could not be written.
        if (cfg.requireFit() && !fits(level, template, settings, anchor)) {
            return false;
        }

        // The anchor is passed as both the placement position and the pivot base, and the method
        // returns whatever placeInWorld reports.
        return template.placeInWorld(level, anchor, anchor, settings, rand, 2);
    }

    /// Whether all eight corners of the placed bounding box are writable in the current level.
    private static boolean fits(WorldGenLevel level, StructureTemplate template,
                                StructurePlaceSettings settings, BlockPos anchor) {
        // The box is computed from the same settings, so its corners already reflect rotation,
        // mirror and pivot.
        BoundingBox box = template.getBoundingBox(settings, anchor);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Each loop picks min or max on one axis, visiting 2×2×2 = 8 corners, and the first
        // unwritable corner ends the check with false.
        for (int xi = 0; xi < 2; xi++) {
            for (int yi = 0; yi < 2; yi++) {
                for (int zi = 0; zi < 2; zi++) {
                    p.set(
                            xi == 0 ? box.minX() : box.maxX(),
                            yi == 0 ? box.minY() : box.maxY(),
                            zi == 0 ? box.minZ() : box.maxZ()
                    );
                    if (!level.ensureCanWrite(p)) return false;
                }
            }
        }
        return true;
    }
}
