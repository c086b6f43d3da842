/*
 * Subtype of AccessTokenResponseError that adds no members, so ID token errors have the same form.
 */
package com.lanbelor.wayfserver.route;

public class IDTokenResponseError extends AccessTokenResponseError
{
}
