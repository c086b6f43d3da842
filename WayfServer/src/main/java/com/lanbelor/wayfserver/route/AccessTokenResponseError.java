/*
 * Jackson-bound OAuth 2.0 error body whose getters map the fields to error, error_description and
 * error_uri.
 */
package com.lanbelor.wayfserver.route;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error token response (RFC 6749, section 5.2).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessTokenResponseError
{
  /**
   * All three fields start as null, and any field left unset is dropped from the JSON by NON_NULL.
   */
  private String error;
  private String errorDescription;
  private String errorUri;

  @JsonProperty("error")
  public String getError()
  {
    return error;
  }

  public void setError(String error)
  {
    this.error = error;
  }

  @JsonProperty("error_description")
  public String getErrorDescription()
  {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription)
  {
    this.errorDescription = errorDescription;
  }

  @JsonProperty("error_uri")
  public String getErrorUri()
  {
    return errorUri;
  }

  public void setErrorUri(String errorUri)
  {
    this.errorUri = errorUri;
  }
}
