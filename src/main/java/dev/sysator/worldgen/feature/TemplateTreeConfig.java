/*
 * Holds the settings for placing one structure template as a tree, and a codec that reads them
 * from feature JSON. Only the template identifier is required, and every other field falls back to
 * a default when absent.
 */
package dev.sysator.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record TemplateTreeConfig(
        Identifier template,
        Rotation rotation,
        boolean randomRotation,
        Mirror mirror,
        float integrity,
        int sink,
        boolean requireFit
) implements FeatureConfiguration {

    /**
     * Decoding fails when integrity lies outside 0 to 1 or sink lies outside 0 to 8. For example,
     * a config without a rotation field decodes to Rotation.NONE, but because random_rotation
     * defaults to true, that rotation is ignored at placement unless random_rotation is set to
     * false.
     */
    public static final Codec<TemplateTreeConfig> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Identifier.CODEC.fieldOf("template").forGetter(TemplateTreeConfig::template),
            Rotation.CODEC.optionalFieldOf("rotation", Rotation.NONE).forGetter(TemplateTreeConfig::rotation),
            Codec.BOOL.optionalFieldOf("random_rotation", true).forGetter(TemplateTreeConfig::randomRotation),
            Mirror.CODEC.optionalFieldOf("mirror", Mirror.NONE).forGetter(TemplateTreeConfig::mirror),
            Codec.floatRange(0f, 1f).optionalFieldOf("integrity", 1f).forGetter(TemplateTreeConfig::integrity),
            Codec.intRange(0, 8).optionalFieldOf("sink", 0).forGetter(TemplateTreeConfig::sink),
            Codec.BOOL.optionalFieldOf("require_fit", true).forGetter(TemplateTreeConfig::requireFit)
    ).apply(inst, TemplateTreeConfig::new));
}
