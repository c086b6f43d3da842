/* Stand-in for the maker's JWT library (jwtutils): a claim with a fixed string value. */
package com.lanbelor.jwtutils.builders;

public class JWTFixedAttribute extends JWTAttribute {
	private final String value;

	public JWTFixedAttribute(final String key, final String value) {
		super(key);
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
