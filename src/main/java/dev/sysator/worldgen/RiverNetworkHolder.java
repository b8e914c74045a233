/*
 * Exposes a RiverNetwork through one accessor with a prefixed name.
 */
package dev.sysator.worldgen;

public interface RiverNetworkHolder {
    RiverNetwork sysator$riverNetwork();
}
