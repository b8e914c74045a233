package dev.sysator.worldgen;

/**
 * Read-only access to a {@link GeologyField}.
 */
public interface GeologyFieldHolder {

    /** The holder's geology field. */
    GeologyField sysator$geologyField();
}
