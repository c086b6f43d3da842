/*
 * Marker interface that declares no methods for implementers to provide.
 */
package com.lanbelor.wayfserver.route;

public interface TokenResponseInterface
{
}
