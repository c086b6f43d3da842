/* Stand-in for the maker's JWT library (jwtutils): a claim of a JWT, known by its key. */
package com.lanbelor.jwtutils.builders;

public abstract class JWTAttribute {
	private final String key;

	protected JWTAttribute(final String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}
}
