/*
 * Carries the stored file's details from the data field of the shared status reply.
 */
package screen.api;

import com.google.gson.annotations.SerializedName;

import app.api.model.StatusResponse;

/**
 * Reply to uploadScreenshot.
 */
public class UploadResponse extends StatusResponse {

  @SerializedName("data")
  public UploadInfo uploadInfo;
}
