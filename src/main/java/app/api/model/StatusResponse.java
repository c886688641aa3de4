/*
 * Gson model of a server reply: JSON "status" fills success and "logout" fills loggedOut.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {

  @SerializedName("message")
  public String message;

  @SerializedName("status")
  public boolean success;

  @SerializedName("logout")
  public boolean loggedOut;
}
