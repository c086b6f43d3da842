/*
 * Jackson writes this token response with null fields left out and id_token first. Code that reads
 * it as an access token response gets the ID token in place of an access token.
 */
package com.lanbelor.wayfserver.route;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id_token", "token_type", "expires_in"})
public class IDTokenResponse extends AccessTokenResponse
{
  @JsonProperty("id_token")
  private String idToken;

  @JsonProperty("id_token")
  public String getIDToken()
  {
    return idToken;
  }

  @JsonProperty("id_token")
  public void setIDToken(String t)
  {
    idToken = t;
  }

  // Returns the ID token, because no separate access token is held here.
  @Override
  public String getAccessToken()
  {
    return idToken;
  }
}
