/*
 * Captures the activity's current screen with Falcon and writes it as a JPEG to a fixed file under
 * PlayerHelper.screenshotsDir. The file is then uploaded as a multipart form part through the
 * Retrofit ScreenApi service with the player's authorization header, and the outcome is reported
 * as a screenshot event over ScreenSocket. takeScreenshot drives this sequence. sendSuccess and
 * sendError build payloads with the same four keys, so receivers can read either one the same way.
 */
package app.screen.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import app.core.AppConfig;
import app.ui.FragmentNavigator;
import screen.api.ScreenApi;
import screen.api.UploadInfo;
import screen.api.UploadResponse;

import cloud.calderio.player.android.R;

import com.jraska.falcon.Falcon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScreenshotHelper {

    public Activity activity;

    public ScreenshotHelper(Activity activity, FragmentNavigator navigator) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public final void sendSuccess(UploadInfo uploadInfo) {
        JSONObject payload = new JSONObject();

        try {
            // Status true, plus the file name and size that the server reported in the upload
            // response.
            payload.put(activity.getString(R.string.key_status), true);
            payload.put(activity.getString(R.string.key_message),
                        activity.getString(R.string.screenshot_successful));

            payload.put(activity.getString(R.string.key_file),
                        uploadInfo.file);

            payload.put(activity.getString(R.string.key_size),
                        uploadInfo.size);


            ScreenSocket.getInstance(activity).sendEvent(
                    activity,
                    activity.getString(R.string.event_screenshot),
                    payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void sendError(String error) {
        JSONObject payload = new JSONObject();

        try {
            payload.put(activity.getString(R.string.key_status), false);
            payload.put(activity.getString(R.string.key_message), error);
            // Same keys as sendSuccess, with a blank file and size 0, so a failure payload has the
            // same shape as a success.
            payload.put(activity.getString(R.string.key_file),
                        activity.getString(R.string.blank));

            payload.put(activity.getString(R.string.key_size), 0);


            ScreenSocket.getInstance(activity).sendEvent(
                    activity,
                    activity.getString(R.string.event_screenshot),
                    payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public final File saveBitmap(Bitmap bitmap) {

        File screenshotFile;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 100; the whole image is buffered in memory before the file is
            // opened.
            bitmap.compress(Bitmap.CompressFormat.JPEG,
                            100, bytes);


            // The name comes from a single string resource, so each capture overwrites the
            // previous one. createNewFile just returns false when the file exists, and
            // FileOutputStream truncates it. Any IOException yields null, which takeScreenshot
            // reports as an error.
            screenshotFile = new File(
                    PlayerHelper.screenshotsDir,
                    activity.getString(R.string.screenshot_name));

            screenshotFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(screenshotFile)) {
                fo.write(bytes.toByteArray());
            }

            return screenshotFile;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    public final void uploadScreenshot(File screenshotFile) {
        RequestBody requestFile = RequestBody.create(
                MediaType.parse(
                        activity.getString(R.string.screenshot_type)),
                screenshotFile);

        MultipartBody.Part body = MultipartBody.Part.createFormData(
                activity.getString(R.string.key_file),
                screenshotFile.getName(),
                requestFile);

        String authorization = PlayerHelper.getAuthHeader(activity);


        ScreenApi service = AppConfig.apiClient.create(ScreenApi.class);
        Call<UploadResponse> call = service.uploadScreenshot(authorization, body);

        // The upload runs asynchronously, and each callback ends in exactly one sendSuccess or
        // sendError.
        call.enqueue(new Callback<UploadResponse>() {

            @Override
            public void onResponse(Call<UploadResponse> call,
                                   Response<UploadResponse> response) {
                try {
                    // A non-2xx reply (null body), a body with success false, or an exception
                    // while reading it all fall through to the upload error event.
                    if (response != null) {
                        UploadResponse res = response.body();

                        if (res != null && res.success) {
                            ScreenshotHelper.this.sendSuccess(res.uploadInfo);
                            return;
                        }

                    }
                } catch (Exception ignored) {}

                ScreenshotHelper.this.sendError(
                        activity.getString(
                                R.string.err_unable_to_upload_screenshot));
            }

            @Override
            public void onFailure(Call<UploadResponse> call,
                                  Throwable t) {
                // Transport failures such as no connection or a timeout use a different message
                // from a rejected upload.
                ScreenshotHelper.this.sendError(
                        activity.getString(
                                R.string.err_screenshot_upload_error));
            }

        });
    }



    public void takeScreenshot() {
        // Runs capture, save and upload in that order; if the file could not be written, a plain
        // "error" event is sent instead.
        File file = saveBitmap(Falcon.takeScreenshotBitmap(activity));
        if (file != null) {
            uploadScreenshot(file);
        } else {
            sendError("error");
        }
    }
}
