/*
 * Adds an untyped data field, so Gson keeps whatever JSON value the server sends back.
 */
package screen.api;

import com.google.gson.annotations.SerializedName;

import app.api.model.StatusResponse;

/**
 * Reply to postEvent and sendToken. On success data holds the event's tag.
 */
public class EventResponse extends StatusResponse {

  @SerializedName("data")
  public Object data;
}
