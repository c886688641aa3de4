package host;

import android.provider.Settings;

import java.io.IOException;

import cloud.calderio.player.android.App;

import standin.ManagementServer;

/**
 * The host's part of starting the app (stand-in for the device): a device has an ANDROID_ID,
 * which App reads as the screen's tag, but Robolectric leaves it null; and a device trusts its
 * server. This application puts the device's id in place, trusts the stand-in server's
 * certificate and then starts the app as it is.
 */
public class HostApp extends App {

    public static final String DEVICE_ID = "5e7a1d0c9b3f4a21";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        try {
            ManagementServer.trustJvm();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
