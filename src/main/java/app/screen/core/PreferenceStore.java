/*
 * Typed getters and setters over the inherited preference helpers, with one key per setting and a
 * getter default that applies while the key is unset. These values are state shared across the
 * player. PeriodicTasks counts down the screen seconds and reads app mode, EventReporter reads the
 * boot count and the flush pointer, and PlayerHelper reads the token, the activation fields, the
 * color and the volume. Setters write immediately, so a later getter anywhere in the process sees
 * the new value.
 */
package app.screen.core;

import android.content.Context;

import app.util.PrefsHelper;

public class PreferenceStore extends PrefsHelper
{
    /*
     * Main preference keys
     * */
    private final static String KEY_BOOT_COUNT = "boot_count";
    /**
     * These strings are the stored preference names. Renaming one orphans any value already saved
     * under the old name.
     */
    private final static String KEY_TOKEN = "token";
    private final static String KEY_SOCKET = "screen_socket";
    private final static String KEY_PUSH_TOKEN = "push_token";
    private final static String KEY_PUSH_TOKEN_SENT = "push_token_sent";
    private final static String KEY_ACTIVATION_CODE = "activation_code";
    private final static String KEY_ACTIVATION_HASH = "activation_hash";
    private final static String KEY_SCREEN_ITEM = "screen_item";
    private final static String KEY_SCREEN_MODE = "screen_mode";
    private final static String KEY_SCREEN_EXPIRE = "screen_expired";
    private final static String KEY_SCREEN_SECONDS = "screen_seconds";
    private final static String KEY_SCREEN_COLOR = "screen_color";
    private final static String KEY_SCREEN_STATE = "screen_state";
    private final static String KEY_SCREEN_VOLUME = "screen_volume";
    private final static String KEY_APP_MODE = "screen_appmode";
    private final static String KEY_COMMAND_STAMP = "screen_command_stamp";
    /**
     * Holds the row id after which EventReporter.uploadPending starts listing events. 0 means scan
     * from the first event.
     */
    private final static String KEY_FLUSH_EVENT = "flush_event";
    private final static String KEY_LAT = "lat";
    private final static String KEY_LON = "lon";
    private final static String KEY_IMAGE_TIME = "image_time";
    private final static String KEY_ORIENTATION = "screen_orientation";
    private final static String KEY_PING_TIME = "ping_time";

    /*
     * Preference accessors
     * */
    public static void setBootCount(Context context, long value) {
        putLong(context, KEY_BOOT_COUNT, value);
    }

    /**
     * Copied into every event that EventReporter.logEvent records, as its boot field. It defaults
     * to 0 until a count has been stored.
     */
    public static long getBootCount(Context context)
    {
        return getLong(context, KEY_BOOT_COUNT, 0);
    }

    public static void setToken(Context context, String value) {
        // Read by getAuthHeader. While it is unset, the empty default makes uploads send an empty
        // authorization header.
        putString(context, KEY_TOKEN, value);
    }

    public static String getToken(Context context)
    {
        return getString(context, KEY_TOKEN, "");
    }

    public static void setPushToken(Context context, String value)
    {
        putString(context, KEY_PUSH_TOKEN, value);
    }

    public static String getPushToken(Context context)
    {
        return getString(context, KEY_PUSH_TOKEN, "");
    }

    public static void setPushTokenSent(Context context, boolean value) {
        putBoolean(context, KEY_PUSH_TOKEN_SENT, value);
    }

    public static boolean isPushTokenSent(Context context)
    {
        return getBoolean(context, KEY_PUSH_TOKEN_SENT, false);
    }

    public static void setScreenAppMode(Context context, boolean value) {
        putBoolean(context, KEY_APP_MODE, value);
    }

    /**
     * Defaults to false, so PeriodicTasks.sendPing and startPlayer bring the player activity
     * forward unless app mode is switched on.
     */
    public static boolean isScreenAppMode(Context context)
    {
        return getBoolean(context, KEY_APP_MODE, false);
    }

    public static void setActivationCode(Context context, String value) {
        putString(context, KEY_ACTIVATION_CODE, value);
    }

    public static String getActivationCode(Context context)
    {
        return getString(context, KEY_ACTIVATION_CODE, "");
    }

    public static void setScreenColor(Context context, long value) {
        putLong(context, KEY_SCREEN_COLOR, value);
    }

    /**
     * The default 0xFFFFFF has a zero alpha byte, and applyBackground turns it into opaque white.
     */
    public static long getScreenColor(Context context)
    {
        return getLong(context, KEY_SCREEN_COLOR, 0xFFFFFF);
    }

    public static void setScreenExpired(Context context, boolean value) {
        putBoolean(context, KEY_SCREEN_EXPIRE, value);
    }

    /**
     * Defaults to true, so an install that never stored this flag reads as expired. syncScreenTime
     * sets it to true once the remaining seconds reach 1 or less.
     */
    public static boolean isScreenExpired(Context context)
    {
        return getBoolean(context, KEY_SCREEN_EXPIRE, true);
    }

    public static void setActivationHash(Context context, String value) {
        putString(context, KEY_ACTIVATION_HASH, value);
    }

    public static String getActivationHash(Context context)
    {
        // Read by both hasActivationHash and isActivated.
        return getString(context, KEY_ACTIVATION_HASH, "");
    }

    public static void setScreenItem(Context context, String value) {
        putString(context, KEY_SCREEN_ITEM, value);
    }

    public static String getScreenItem(Context context)
    {
        return getString(context, KEY_SCREEN_ITEM, "");
    }

    public static void setScreenMode(Context context, String value) {
        putString(context, KEY_SCREEN_MODE, value);
    }

    public static String getScreenMode(Context context)
    {
        return getString(context, KEY_SCREEN_MODE, "");
    }

    public static void setScreenSeconds(Context context, long value) {
        putLong(context, KEY_SCREEN_SECONDS, value);
    }

    /**
     * Defaults to 24 * 3600 = 86400. syncScreenTime reads and rewrites this value once per
     * one-second timer tick, so an unset value lasts about one day.
     */
    public static long getScreenSeconds(Context context)
    {
        return getLong(context, KEY_SCREEN_SECONDS, 24 * 3600);
    }

    /**
     * handleKey writes 0 for restart or reload and 1 for standby.
     */
    public static void setScreenState(Context context, int value) {
        putInt(context, KEY_SCREEN_STATE, value);
    }

    public static int getScreenState(Context context)
    {
        return getInt(context, KEY_SCREEN_STATE, 0);
    }

    public static void setScreenVolume(Context context, int value) {
        putInt(context, KEY_SCREEN_VOLUME, value);
    }

    /**
     * Read as a percentage by applyVolume, so the default 100 maps to the music stream's maximum.
     */
    public static int getScreenVolume(Context context)
    {
        return getInt(context, KEY_SCREEN_VOLUME,100);
    }

    public static void setScreenSocket(Context context, String value) {
        putString(context, KEY_SOCKET, value);
    }

    public static String getScreenSocket(Context context)
    {
        return getString(context, KEY_SOCKET,"");
    }

    public static void setScreenCommandStamp(Context context, long value) {
        putLong(context, KEY_COMMAND_STAMP, value);
    }

    public static long getScreenCommandStamp(Context context)
    {
        return getLong(context, KEY_COMMAND_STAMP,0);
    }

    public static void setFlushEvent(Context context, long value) {
        putLong(context, KEY_FLUSH_EVENT, value);
    }

    /**
     * The default 0 makes uploadPending list events from the start. initialize also writes 0 each
     * time it runs.
     */
    public static long getFlushEvent(Context context)
    {
        return getLong(context, KEY_FLUSH_EVENT,0);
    }

    public static int getImageTime(Context context)
    {
        return getInt(context, KEY_IMAGE_TIME,5);
    }

    public static float getLat(Context context)
    {
        return getFloat(context, KEY_LAT,0);
    }

    public static float getLon(Context context)
    {
        return getFloat(context, KEY_LON,0);
    }

    public static void setScreenOrientation(Context context, int value) {
        putInt(context, KEY_ORIENTATION, value);
    }

    /**
     * setOrientation never stores -1, so values here are either real orientations or the default
     * 0.
     */
    public static int getScreenOrientation(Context context)
    {
        return getInt(context, KEY_ORIENTATION,0);
    }

    /**
     * setInterval passes an int, which is widened to long here. It never stores -1, because
     * setInterval skips that value.
     */
    public static void setPingTime(Context context, long value) {
        putLong(context, KEY_PING_TIME, value);
    }

    public static long getPingTime(Context context)
    {
        return getLong(context, KEY_PING_TIME,0);
    }
}
