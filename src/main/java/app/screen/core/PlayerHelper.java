/*
 * Static helpers for the player. initialize builds the JSON parser config, the database, the audio
 * manager and the content directories, resets the event flush pointer and registers a screen-off
 * receiver, so it must run before anything reads those static fields. The color, interval,
 * orientation and volume setters persist their value through PreferenceStore and record it with
 * EventReporter.logEvent, and most of them also post an EventMessage. Other helpers pick a
 * fragment delegate from a numeric argument, build the bearer header used by EventReporter
 * uploads, and bring the player activity to the front when it is not already visible.
 */
package app.screen.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;

import app.core.AppConfig;
import app.core.BuildFlags;
import app.core.EventMessage;
import app.db.model.ContentItem;
import app.db.model.DatabaseHelper;
import app.screen.code.CodeFragment;
import app.screen.dialog.ScreenFragment;
import app.screen.message.MessageFragment;
import app.screen.player.PlayerFragment;
import app.ui.FragmentDelegate;
import app.ui.splash.SplashFragment;
import app.ui.standby.StandbyFragment;
import app.ui.test.TestFragment;
import screen.api.ConfigResponse;
import screen.api.EventResponse;
import screen.api.ModelInstanceCreator;
import screen.api.ScreenConfig;
import screen.api.UploadInfo;
import screen.api.UploadResponse;
import screen.player.ScreenActivity;

import cloud.calderio.player.android.App;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import cloud.calderio.player.android.background.ReceiverScreenOff;

import com.google.gson.GsonBuilder;

import java.io.File;

public class PlayerHelper extends AppConfig
{
    /**
     * Work directories under the app's internal files dir. Each one stays null until initialize
     * creates it, so loadContent depends on initialize having run first.
     */
    public static File storageDir;
    public static File contentsDir;
    public static File filesDir;
    public static File pluginsDir;
    public static File screenshotsDir;

    /**
     * Intent action strings handed to App.startServiceWithAction. handleKey sends RESTART, RELOAD
     * or STANDBY, and setInterval sends TIMING.
     */
    public static String ACTION_ALARM = "cloud.calderio.player.android.ALARM";
    public static String ACTION_UPDATE = "cloud.calderio.player.android.UPDATE";
    public static String ACTION_RELOAD = "cloud.calderio.player.android.RELOAD";
    public static String ACTION_RESTART = "cloud.calderio.player.android.RESTART";
    public static String ACTION_STANDBY = "cloud.calderio.player.android.STANDBY";
    public static String ACTION_BOOT = "cloud.calderio.player.android.BOOT";
    public static String ACTION_TOKEN = "cloud.calderio.player.android.TOKEN";
    public static String ACTION_TIMING = "cloud.calderio.player.android.TIMING";
    public static String ACTION_SETTINGS = "cloud.calderio.player.android.SETTINGS";

    /**
     * Null until initialize fetches the audio service. applyVolume dereferences it without a
     * check, so it must not be called earlier.
     */
    public static AudioManager audioManager = null;
    /**
     * Kept so unregisterScreenOff can remove the same instance. It is set back to null after
     * unregistering, so a second call does nothing.
     */
    public static ReceiverScreenOff screenOffReceiver;


    public static void closeSystemDialogs(Context context)
    {
        // create new intent
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // send broadcast
        context.sendBroadcast(intent);
    }

    /**
     * Looks up the item by its hash. For images only, it asks the inherited imageLoader to fetch
     * the local file in contentsDir so the image is already in cache before display. It returns
     * null when no item matches, and returns non-image items without touching the cache.
     */
    public static ContentItem loadContent(Context context, String tag)
    {
        // find by tag
        ContentItem item = ContentItem.findByHash(tag);

        // cache it
        if (item != null && item.isImage())
        {
            // get cache file and download
            File cacheFile = new File(PlayerHelper.contentsDir, item.getFileName());

            // download image
            imageLoader.load(Uri.fromFile(cacheFile)).fetch();
        }

        // return content item
        return item;
    }

    /**
     * An empty stored token yields an empty string rather than "Bearer ". EventReporter.sendEvent
     * passes this value as the authorization header either way.
     */
    public static String getAuthHeader(Context context)
    {
        String token = PreferenceStore.getToken(context);
        return TextUtils.isEmpty(token) ? "" : "Bearer " + token;
    }

    /**
     * Picks the delegate from the integer stored under ProxyConstants.PROXY_KEY in the fragment
     * arguments, so getArguments must not be null. Any value outside 100 to 105, including an
     * absent key, which Bundle.getInt reads as 0, falls back to a plain FragmentDelegate.
     */
    public static FragmentDelegate createDelegate(ScreenFragment fragment)
    {
        FragmentDelegate delegate = null;

        switch (fragment.getArguments().getInt(ProxyConstants.PROXY_KEY))
        {
            case 100:
            {
                delegate = new SplashFragment(fragment);
                break;
            }
            case 101:
            {
                delegate = new MessageFragment(fragment);
                break;
            }
            case 102:
            {
                delegate = new StandbyFragment(fragment);
                break;
            }
            case 103:
            {
                delegate = new PlayerFragment(fragment);
                break;
            }
            case 104:
            {
                delegate = new CodeFragment(fragment);
                break;
            }
            case 105:
            {
                delegate = new TestFragment(fragment);
                break;
            }
        }

        // fall back to the default delegate
        return delegate != null ? delegate : new FragmentDelegate(fragment);
    }

    /**
     * A weaker check than isActivated: only the activation hash has to be non-empty.
     */
    public static boolean hasActivationHash(Context context)
    {
        // get activation hash
        String hash = PreferenceStore.getActivationHash(context);

        // check if screen activation token is set
        return !TextUtils.isEmpty(hash);
    }

    /**
     * Activated only when screen item, screen mode and activation hash are all non-empty. The
     * store returns "" for unset keys, so a fresh install reads as not activated.
     */
    public static boolean isActivated(Context context)
    {
        // get screen item, screen mode and activation hash
        String item = PreferenceStore.getScreenItem(context);
        String mode = PreferenceStore.getScreenMode(context);
        String hash = PreferenceStore.getActivationHash(context);

        // check if all of them are set
        return !TextUtils.isEmpty(item) && !TextUtils.isEmpty(mode) && !TextUtils.isEmpty(hash);
    }

    public static void onSettingsChanged(Context context, String key)
    {
    }

    /**
     * Registers ModelInstanceCreator for each API response type and makes parsing lenient, so
     * slightly malformed JSON still parses. The flush pointer is reset to 0 so that
     * EventReporter.uploadPending scans pending events from the first row again after each start.
     */
    public static void initialize(Context context)
    {
        // config gson provider
        GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(ConfigResponse.class, new ModelInstanceCreator<>())
            .registerTypeAdapter(ScreenConfig.class, new ModelInstanceCreator<>())
            .registerTypeAdapter(EventResponse.class, new ModelInstanceCreator<>())
            .registerTypeAdapter(UploadResponse.class, new ModelInstanceCreator<>())
            .registerTypeAdapter(UploadInfo.class, new ModelInstanceCreator<>())
            .setLenient();

        // init shared configuration
        AppConfig.init(context, gsonBuilder);

        // open database and create tables
        AppConfig.database = new DatabaseHelper(context).loadSchema(context.getResources().openRawResource(R.raw.sql));

        // get audio manager
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // create work directories
        storageDir = new File(context.getFilesDir(), "storage"); storageDir.mkdirs();
        // The results of mkdirs are ignored, and a directory that already exists is left as it is.
        contentsDir = new File(context.getFilesDir(), "contents"); contentsDir.mkdirs();
        filesDir = new File(context.getFilesDir(), "files"); filesDir.mkdirs();
        pluginsDir = new File(context.getFilesDir(), "plugins"); pluginsDir.mkdirs();
        screenshotsDir = new File(context.getFilesDir(), "screenshots"); screenshotsDir.mkdirs();

        // reset flush events counter
        PreferenceStore.setFlushEvent(context, 0L);

        // register screen off
        registerScreenOffReceiver(context);
    }

    /**
     * The filter matches only ACTION_SCREEN_OFF. The receiver is stored in screenOffReceiver in
     * the same statement, so it can be unregistered later.
     */
    public static void registerScreenOffReceiver(Context context)
    {
        // create intent filters
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        // register receiver
        context.registerReceiver(screenOffReceiver = new ReceiverScreenOff(), screenOffFilter);
    }
    
    /**
     * Only posts the message to listeners. The context argument is not used.
     */
    public static void requestSettings(Context context, String message)
    {
        // notify receivers
        EventMessage.post(new EventMessage(216, message, null));
    }
    
    /**
     * Same as requestSettings but with a different event code and an empty string as the third
     * argument.
     */
    public static void requestScreenshot(Context context, String message)
    {
        // notify receivers
        EventMessage.post(new EventMessage(215, message, ""));
    }

    /**
     * Stores the color, notifies listeners, then logs it as the decimal string of the long. For
     * example, 0xFFFFFF is logged as "16777215".
     */
    public static void setColor(Context context, long color)
    {
        // store screen color
        PreferenceStore.setScreenColor(context, color);

        // notify receivers
        EventMessage.post(new EventMessage(101));

        // log screen color
        EventReporter.logEvent(context, EventReporter.EventType.ScreenColor, null, String.valueOf(color));
    }
    
    /**
     * -1 means no interval was given. In that case nothing is stored and the timing service is not
     * restarted, yet the event is still logged with data "-1".
     */
    public static void setInterval(Context context, int interval)
    {
        // check if ping time is defined
        if (interval != -1)
        {
            PreferenceStore.setPingTime(context, interval);

            // start service to reschedule timing
            App.startServiceWithAction(context, ACTION_TIMING);

            // fire event
            EventMessage.post(new EventMessage(103));
        }

        // log screen interval
        EventReporter.logEvent(context, EventReporter.EventType.ScreenInterval, null, String.valueOf(interval));
    }
    
    /**
     * -1 leaves the stored orientation and its listeners untouched, but "-1" is still logged.
     */
    public static void setOrientation(Context context, int orientation)
    {
        // check if orientation is defined
        if (orientation != -1)
        {
            PreferenceStore.setScreenOrientation(context, orientation);
            // fire event
            EventMessage.post(new EventMessage(100));
        }

        // log screen orientation
        EventReporter.logEvent(context, EventReporter.EventType.ScreenOrientation, null, String.valueOf(orientation));
    }
    
    /**
     * Compares the key with three string resources. The first two set state 0 and ask the service
     * to restart or reload, and the third sets state 1 and requests standby. An unmatched key
     * changes nothing, but the final EventMessage is posted in every case.
     */
    public static void handleKey(Context context, String key)
    {
        // get key string
        if (context.getString(R.string.key_one_neg).equals(key))
        {
            // set screen state 0
            PreferenceStore.setScreenState(context,0);

            // start service with restart action
            App.startServiceWithAction(context, ACTION_RESTART);

        }
        else if (context.getString(R.string.key_zero).equals(key))
        {
            // set screen state 0
            PreferenceStore.setScreenState(context,0);

            // start service with reload action
            App.startServiceWithAction(context, ACTION_RELOAD);
        }
        else if (context.getString(R.string.key_one).equals(key))
        {
            // set screen state 1
            PreferenceStore.setScreenState(context,1);

            // start service with standby action
            App.startServiceWithAction(context, ACTION_STANDBY);
        }

        // fire event
        EventMessage.post(new EventMessage(104));
    }
    
    /**
     * The volume is a percentage read back by applyVolume. -1 skips storing and applying, but it
     * is still logged.
     */
    public static void setVolume(Context context, int volume)
    {
        // check if volume is defined
        if (volume != -1)
        {
            PreferenceStore.setScreenVolume(context, volume);
            applyVolume(context);
        }

        // log screen volume
        EventReporter.logEvent(context, EventReporter.EventType.ScreenVolume, null, String.valueOf(volume));
    }

    /**
     * Called every 30 ticks from PeriodicTasks.sendPing. It returns early when ScreenActivity is
     * already visible or app mode is on, so the player is not stacked over itself.
     */
    public static void startPlayer(Context context)
    {
        // Any failure to start the activity is swallowed, so the timer thread that calls this
        // never sees an exception.
        try
        {
            // check if screen activity is currently visible
            if (ScreenActivity.visible)
            {
                // not needed to launch an activity here on top.
                return;
            }

            // do not use an activity screen when running in kiosk mode
            if (PreferenceStore.isScreenAppMode(context))
            {
                // not needed to launch player on top.
                return;
            }

            // prepare the player wrapper activity
            Intent intent = new Intent(context, ActivityPlayer.class);

            // open a new task if necessary
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Together with NEW_TASK, which Android requires when starting an activity from a
            // non-activity context, these flags move an existing ActivityPlayer to the front
            // instead of creating another one. They also reuse the activity when it is already on
            // top.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // start activity
            context.startActivity(intent);
        }
        catch (Exception e) {
            // ignore all activity start exceptions
        }
    }
    
    /**
     * Runs only in DEBUG builds. The thread policy still allows disk reads and writes.
     * detectNonSdkApiUsage exists only from API 28, which is why the VM policy is split by
     * version.
     */
    public static void applyStrictMode()
    {
        // check if enabled
        if (BuildFlags.DEBUG)
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll().permitDiskReads().permitDiskWrites().penaltyLog().build());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectNonSdkApiUsage().penaltyLog().build());
            else StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build());
        }
    }

    /**
     * This class registers only the screen-off receiver, so stopping receivers means unregistering
     * that one.
     */
    public static void stopReceiver(Context context)
    {
        unregisterScreenOff(context);
    }

    public static void unregisterScreenOff(Context context)
    {
        if (screenOffReceiver != null)
        {
            context.unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * The stored color is cast to int and 0x01000000 is subtracted, which changes the alpha byte.
     * With the default 0xFFFFFF the result wraps to 0xFFFFFFFF, opaque white. A stored 0xFF102030
     * becomes 0xFE102030.
     */
    public static void applyBackground(Context context, View view)
    {
        int color = (int)PreferenceStore.getScreenColor(context);
        view.setBackgroundColor(color - 0x01000000);
        // draw
        view.invalidate();
    }

    /**
     * Maps the stored percentage onto the music stream's range and truncates the result. For
     * example, 50 percent with a maximum of 15 gives 7.5, which is set as 7, and the default 100
     * gives the maximum. Flag 0 changes the volume without showing any volume UI.
     */
    public static void applyVolume(Context context)
    {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int userVolume = PreferenceStore.getScreenVolume(context);
        float volume = userVolume / 100f * maxVolume;
        // A failure to set the volume is printed and otherwise ignored.
        try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)volume, 0); }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
