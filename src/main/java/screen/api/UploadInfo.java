/*
 * Holds the server's record of an uploaded screenshot, with empty or zero defaults for missing
 * keys.
 */
package screen.api;

import com.google.gson.annotations.SerializedName;

/**
 * The stored screenshot: its file name on the server and its size in bytes.
 */
public class UploadInfo {

  @SerializedName("file")
  public String file = "";

  @SerializedName("size")
  public long size = 0;
}
