package dev.sysator.worldgen;

/**
 * Read access to the {@link TopologyField} attached to a generator.
 */
public interface TopologyFieldHolder {

    /**
     * The sysator$ prefix keeps this name apart from the implementing generator's own methods.
     */
    TopologyField sysator$topologyField();
}
