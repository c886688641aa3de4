/*
 * Reads the registration settings from the data field on top of the shared status reply.
 */
package screen.api;

import com.google.gson.annotations.SerializedName;

import app.api.model.StatusResponse;

/**
 * Reply to registerScreen. data is null when status is false.
 */
public class ConfigResponse extends StatusResponse {

  @SerializedName("data")
  public ScreenConfig data;
}
