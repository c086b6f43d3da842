package com.lanbelor.wayfserver.actors;

/**
 * Marker interface for decoded configuration containers.
 */
public interface DecodedConfContainer {

}
