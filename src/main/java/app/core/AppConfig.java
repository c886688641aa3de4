/*
 * Holds process-wide static state that the rest of the app reads directly: server base URL, device
 * identifiers, screen and texture limits, the Gson instance, the Retrofit client, the Picasso
 * loader, fonts and the database handle. init builds the shared objects from a Context. Until init
 * runs, apiClient, gson and imageLoader stay null and baseUrl keeps its placeholder value. Nothing
 * here opens database; it stays null until other code assigns it.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.util.AppUtils;

import cloud.calderio.player.android.R;

public class AppConfig {

  public static int screenWidth;

  /**
   * Fallback limit, replaced by queryMaxTextureSize during init.
   */
  public static int maxTextureSize = 2048;

  public static String baseUrl = "https://player.example";

  public static String authToken = "";

  public static String appVersion = "";

  public static String androidId = "";

  public static Picasso imageLoader = null;
  public static Retrofit apiClient = null;
  public static Gson gson = null;

  public static Typeface boldFont, mediumFont, semiboldFont;

  public static Rect screenRect = new Rect(0, 0, 0, 0);

  public static SQLiteDatabase database = null;

  public enum OperationType {
    DOWNLOAD,
    DELETE;
  }

  /**
   * Opens the default EGL display only to read config attributes, then terminates it. For example,
   * if configs report pbuffer widths 4096 and 8192 the result is 8192. With no configs, or only
   * zeros, the result is 2048.
   */
  public static int queryMaxTextureSize() {
    //Largest pbuffer width over all EGL configs, at least 2048
    EGL10 egl=(EGL10)EGLContext.getEGL();
    EGLDisplay display=egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    int[] version=new int[2];
    egl.eglInitialize(display, version);

    int[] numConfig = new int[1];
    // Passing a null array asks EGL only for the number of configs, which sizes the array for the
    // second call.
    egl.eglGetConfigs(display, null, 0, numConfig);

    EGLConfig[] configs = new EGLConfig[numConfig[0]];
    // The second call fills the array and writes the count actually returned back into numConfig.
    egl.eglGetConfigs(display, configs, numConfig[0], numConfig);

    //Interrogate each configuration in the list of available configurations
    int[] value = new int[1];
    int nMaxSize = 0;
    for(int nItem = 0; nItem < numConfig[0]; nItem++) {
      egl.eglGetConfigAttrib(display, configs[nItem], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
      if(nMaxSize < value[0]) {
        nMaxSize = value[0];
      }
    }
    // Releases the display connection opened above, because the EGL state is needed only for this
    // query.
    egl.eglTerminate(display);
    return Math.max(nMaxSize, 2048);
  }

  /**
   * A null gbuilder gets a fresh builder. A supplied one is changed in place by the two settings
   * below.
   */
  public static void init(Context context, GsonBuilder gbuilder) {
    baseUrl = String.format("https://%s", context.getString(R.string.app_domain));

    appVersion = AppUtils.getAppVersionName(context);
    androidId = AppUtils.getAndroidId(context);

    maxTextureSize = queryMaxTextureSize();

    imageLoader = new Picasso.Builder(context).build();

    if(gbuilder == null) {
      gbuilder = new GsonBuilder();
    }
    // Lenient parsing lets Gson accept JSON that strict mode rejects. Dates without a zone offset
    // are parsed with the pattern on the next line.
    gbuilder.setLenient();
    gbuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    gson = gbuilder.create();

    List<ConnectionSpec> specs;
    // Devices older than Lollipop get the compatible TLS spec. Newer ones are limited to the
    // modern spec.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      specs = Arrays.asList(ConnectionSpec.COMPATIBLE_TLS);
    } else {
      specs = Arrays.asList(ConnectionSpec.MODERN_TLS);
    }

    OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

    // Both connect and read wait up to 120 seconds, so a stalled request blocks its caller for up
    // to two minutes.
    httpBuilder.connectTimeout(120, TimeUnit.SECONDS);
    httpBuilder.readTimeout(120, TimeUnit.SECONDS);
    httpBuilder.retryOnConnectionFailure(true);
    httpBuilder.followRedirects(true);
    httpBuilder.followSslRedirects(true);

    httpBuilder.connectionSpecs(specs);
    httpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
    // Zero idle connections with a one-nanosecond keep-alive means finished connections are not
    // kept for reuse, and each request opens a new connection over HTTP/1.1.
    httpBuilder.connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
    
    // Retrofit resolves relative endpoint paths against baseUrl, so baseUrl must be set before
    // this line.
    apiClient = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpBuilder.build())
            .build();

    // Only the bold, medium and semibold faces are stored in fields.
    boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_bold.ttf");
    Typeface.createFromAsset(context.getAssets(), "fonts/poppins_light.ttf");
    mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_medium.ttf");
    Typeface.createFromAsset(context.getAssets(), "fonts/poppins_regular.ttf");
    semiboldFont = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_semibold.ttf");
    Typeface.createFromAsset(context.getAssets(), "fonts/poppins_thin.ttf");
  }
}
