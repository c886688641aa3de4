/*
 * Holds the settings Gson fills from the registration reply. Every field has an initializer, and
 * that value stays whenever the reply omits its key and the object is built through its
 * constructor. Strings start empty, numbers start at zero except color and volume, and appMode
 * starts false.
 */
package screen.api;

import com.google.gson.annotations.SerializedName;

/**
 * Screen settings returned at registration. The JSON names are the key_* strings that SyncManager
 * reads for the same settings. expiry and now are server times in seconds.
 */
public class ScreenConfig {

  @SerializedName("socket")
  public String socketUrl = "";

  @SerializedName("token")
  public String token = "";

  @SerializedName("hash")
  public String hash = "";

  @SerializedName("code")
  public String code = "";

  @SerializedName("interval")
  public long interval = 0;

  @SerializedName("color")
  public long color = 0xFFFFFF;

  @SerializedName("volume")
  public int volume = 100;

  @SerializedName("state")
  public int state = 0;

  @SerializedName("orientation")
  public int orientation = 0;

  @SerializedName("appmode")
  public boolean appMode = false;

  @SerializedName("item")
  public String item = "";

  @SerializedName("mode")
  public String mode = "";

  @SerializedName("expiry")
  public long expiry = 0;

  @SerializedName("now")
  public long now = 0;
}
