/*
 * Collects device, display, location, network and app details into a query map, sends it through
 * the screen API's register call, and on a successful reply writes the returned connection,
 * activation and screen settings into PreferenceStore. The request runs asynchronously through
 * Retrofit's enqueue, and the method returns the Call at once so a caller can cancel it. Results
 * reach the optional RegisterCallback: onSuccess after every preference is written, or onError
 * with a title and a detail string. Every query key comes from a string resource, so the parameter
 * names the server sees are set in resources.
 */
package app.sync;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import cloud.calderio.player.android.R;

import com.google.firebase.iid.FirebaseInstanceId;

import app.core.AppConfig;
import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;
import app.screen.core.PreferenceStore;
import app.util.AppUtils;
import app.util.DisplayUtils;
import screen.api.ConfigResponse;
import screen.api.ScreenApi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the device specifications to the server, stores the returned configuration
 * and returns the call object.
 */
public class DeviceRegistrar {

    /**
     * Receives the outcome of one registration request; both methods are called from inside the
     * Retrofit callback, never from registerDevice itself.
     */
    public interface RegisterCallback {
        void onSuccess();

        /**
         * For a reply the server rejects, title is the server's message and details is the blank
         * string resource; for transport or parse failures both come from error resources.
         */
        void onError(String title, String details);
    }

    /**
     * The context is captured by the callback, which reads resources and writes preferences with
     * it after the reply arrives. A Retrofit Call runs only once, so the returned object can be
     * cancelled but not enqueued again; cancelling ends in onFailure, which still reports onError.
     */
    public static Call<ConfigResponse> registerDevice(final Context context, final RegisterCallback callback) {
        // Retrieve the FCM push token; it may not be available yet
        final String token = FirebaseInstanceId.getInstance().getToken();
        // A null token leaves the previously stored one in place, and key_push is read back from
        // the store below, so the request falls back to the last saved token.
        if (token != null) {
            PreferenceStore.setPushToken(context, token);
        }

        Rect rect = DisplayUtils.getScreenSize(context);

        Map<String, String> query = new HashMap<>();
        query.put(context.getString(R.string.key_tag), AppConfig.androidId);
        // Locale.US keeps the upper-casing free of locale-specific rules such as the Turkish
        // dotted and dotless i.
        query.put(context.getString(R.string.key_make), Build.MANUFACTURER.toUpperCase(Locale.US));
        query.put(context.getString(R.string.key_model), Build.MODEL);
        query.put(context.getString(R.string.key_product), Build.PRODUCT);
        query.put(context.getString(R.string.key_os), context.getString(R.string.key_android));
        query.put(context.getString(R.string.key_osver), String.valueOf(Build.VERSION.RELEASE));
        // Coordinates are the last values saved in preferences, not a fresh location fix.
        query.put(context.getString(R.string.key_lon), String.valueOf(PreferenceStore.getLon(context)));
        query.put(context.getString(R.string.key_lat), String.valueOf(PreferenceStore.getLat(context)));
        query.put(context.getString(R.string.key_width), String.valueOf(rect.width()));
        query.put(context.getString(R.string.key_height), String.valueOf(rect.height()));
        query.put(context.getString(R.string.key_network), AppUtils.getNetworkOperatorName(context));
        query.put(context.getString(R.string.key_country), AppUtils.getNetworkCountry(context));
        query.put(context.getString(R.string.key_app), context.getString(R.string.app_code));
        query.put(context.getString(R.string.key_appver), AppConfig.appVersion);
        query.put(context.getString(R.string.key_push), PreferenceStore.getPushToken(context));
        query.put(context.getString(R.string.key_stamp), String.valueOf(System.currentTimeMillis()));

        // A new API proxy is created on every call from the shared client.
        final Call<ConfigResponse> registerCall = AppConfig.apiClient.create(ScreenApi.class).registerScreen(query);

        registerCall.enqueue(new Callback<ConfigResponse>() {
            @Override
            public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response) {
                if (response != null) {
                    // Retrofit gives a null body for non-2xx HTTP responses and for empty bodies,
                    // so those reach the invalid-data error below.
                    ConfigResponse data = response.body();
                    if (data != null) {
                        if (data.success) {
                            // Getting data was successful
                            PreferenceStore.setScreenSocket(context, data.data.socketUrl);
                            PreferenceStore.setToken(context, data.data.token);
                            PreferenceStore.setActivationHash(context, data.data.hash);
                            PreferenceStore.setActivationCode(context, data.data.code);
                            PreferenceStore.setPingTime(context, data.data.interval);
                            PreferenceStore.setScreenColor(context, data.data.color);
                            PreferenceStore.setScreenVolume(context, data.data.volume);
                            PreferenceStore.setScreenState(context, data.data.state);
                            PreferenceStore.setScreenOrientation(context, data.data.orientation);
                            PreferenceStore.setScreenAppMode(context, data.data.appMode);
                            // Item and mode are stored together, and only when the record named by
                            // item exists in the table that matches mode. An unknown mode leaves
                            // exists false, so the previously stored item and mode remain.
                            if (!TextUtils.isEmpty(data.data.item) && !TextUtils.isEmpty(data.data.mode)) {
                                boolean exists = false;
                                if (data.data.mode.equals(context.getString(R.string.key_content))) {
                                    exists = ContentItem.findByHash(data.data.item) != null;
                                } else if (data.data.mode.equals(context.getString(R.string.key_plugin))) {
                                    exists = PluginRecord.findByHash(data.data.item) != null;
                                } else if (data.data.mode.equals(context.getString(R.string.key_playlist))) {
                                    exists = PlaylistRecord.findByHash(data.data.item) != null;
                                } else if (data.data.mode.equals(context.getString(R.string.key_schedule))) {
                                    exists = ScheduleItem.findByHash(data.data.item) != null;
                                } else if (data.data.mode.equals(context.getString(R.string.key_action))) {
                                    exists = ActionItem.findByHash(data.data.item) != null;
                                }

                                if (exists) {
                                    PreferenceStore.setScreenItem(context, data.data.item);
                                    PreferenceStore.setScreenMode(context, data.data.mode);
                                }
                            }
                            // Both values come from the server, so the remaining amount does not
                            // depend on the device clock. Example: expiry 1000 and now 400 give
                            // 600, stored as not expired; expiry 400 and now 1000 give -600,
                            // stored as expired with 0.
                            long seconds = data.data.expiry - data.data.now;
                            PreferenceStore.setScreenExpired(context, seconds <= 0);
                            PreferenceStore.setScreenSeconds(context, seconds <= 0 ? 0 : seconds);

                            // Mark the push token as sent when one is stored
                            PreferenceStore.setPushTokenSent(context, !TextUtils.isEmpty(PreferenceStore.getPushToken(context)));

                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(data.message, context.getString(R.string.blank));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(context.getString(R.string.err_connection), context.getString(R.string.err_invalid_data));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(context.getString(R.string.err_connection), context.getString(R.string.err_invalid_data));
                    }
                }
            }

            @Override
            public void onFailure(Call<ConfigResponse> call, Throwable t) {
                t.printStackTrace();
                if (callback != null) {
                    // Reached for network errors, conversion errors and cancellation alike, all
                    // reported with the same registration-failed message.
                    callback.onError(context.getString(R.string.err_register_failed), context.getString(R.string.err_check_internet));
                }
            }
        });

        return registerCall;
    }
}
