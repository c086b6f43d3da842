/*
 * Jackson-bound body of a successful OAuth 2.0 token response. The three named members are written
 * first in the listed order, and null members are omitted. Any other member read from JSON is kept
 * in an insertion-ordered map and written back after them.
 */
package com.lanbelor.wayfserver.route;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A successful token response (RFC 6749, section 5.1). Members other than access_token, token_type
 * and expires_in are kept as additional properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"access_token", "token_type", "expires_in"})
public class AccessTokenResponse implements TokenResponseInterface
{
  private String accessToken;
  private String tokenType;
  private Integer expiresIn;
  // LinkedHashMap keeps unknown members in arrival order, so reading a response and writing it
  // again keeps their sequence. Putting an existing name replaces its value.
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonProperty("access_token")
  public String getAccessToken()
  {
    return accessToken;
  }

  @JsonProperty("access_token")
  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }

  @JsonProperty("token_type")
  public String getTokenType()
  {
    return tokenType;
  }

  @JsonProperty("token_type")
  public void setTokenType(String tokenType)
  {
    this.tokenType = tokenType;
  }

  @JsonProperty("expires_in")
  public Integer getExpiresIn()
  {
    return expiresIn;
  }

  @JsonProperty("expires_in")
  public void setExpiresIn(Integer expiresIn)
  {
    this.expiresIn = expiresIn;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties()
  {
    return additionalProperties;
  }

  // Jackson calls this for each JSON member that has no mapped property.
  @JsonAnySetter
  public void setAdditionalProperty(String name, Object value)
  {
    additionalProperties.put(name, value);
  }
}
