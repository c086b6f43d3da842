/*
 * Jackson fills the three private fields straight from the JSON names of the error body and skips
 * any other property. toString is the only way to read the fields, and absent ones print as null.
 */
package com.lanbelor.wayfserver.actors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error a foreign token endpoint answers with (RFC 6749, section 5.2).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponseFromTokenServer {
	@JsonProperty("error")
	private String error;
	@JsonProperty("error_description")
	private String errorDescription;
	@JsonProperty("error_uri")
	private String errorUri;

	@Override
	public String toString() {
		return "error=" + error + ", error_description=" + errorDescription + ", error_uri=" + errorUri;
	}
}
