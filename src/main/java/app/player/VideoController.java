/*
 * Plays a stored video file in a video view for the item player and reports back through the
 * player's notify methods. play checks the item's target and file, then hands a FileProvider URI
 * to the view and starts it; the media listeners set on the view report readiness, completion and
 * errors. pause and resume keep the playback position in shared fields so a paused clip continues
 * where it stopped, and a clip that has already finished reports completion again instead of
 * replaying.
 */
package app.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import cloud.calderio.player.android.R;

import app.db.model.ContentItem;

import app.screen.core.PlayerHelper;

import java.io.File;

public class VideoController extends PlaybackController 
        implements MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener {

    public final ItemPlayer player;
    public final VideoView videoView;
    /**
     * Set only by play and cleared by pause and resume, so onPrepared reports readiness only for a
     * preparation that follows a fresh play.
     */
    public boolean playRequested = false;
    public boolean paused = false;
    public int pausedPosition = -1;
    /**
     * Set by completion or error and cleared by stop and reset; while it is set, resume reports
     * completion instead of restarting.
     */
    public boolean completed = false;

    public VideoController(ItemPlayer player, FrameLayout frameLayout) {
        this.player = player;

        videoView = frameLayout.findViewById(R.id.videoView);
        reset();
    }

    @Override
    public synchronized void play() {
        playRequested = true;
        paused = false;
        pausedPosition = -1;

        // Announcing the start makes the player stop the image and web controllers before the
        // video view is shown.
        player.notifyStarted(this);
        player.notifyStopped();

        videoView.setVisibility(View.VISIBLE);

        Object target = player.item.target;
        if (!(target instanceof ContentItem)) {
            player.notifyFailed(this);
            return;
        }

        ContentItem contentItem = (ContentItem)target;
        File file = new File(PlayerHelper.contentsDir, contentItem.getFileName());
        if (!file.exists()) {
            player.notifyFailed(this);
            return;
        }

        // The authority comes from a string resource and must match a provider declared for the
        // app, otherwise getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(videoView.getContext(),
                videoView.getContext().getString(R.string.app_auth), file);

        videoView.setVideoURI(contentUri);
        videoView.setKeepScreenOn(true);
        videoView.requestFocus();

        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.start();
    }

    @Override
    public void pause() {
        playRequested = false;
        try {
            // Only a clip that is playing is paused, saved and hidden; in every other case only
            // playRequested changes.
            if (videoView.isPlaying()) {
                videoView.pause();
                pausedPosition = videoView.getCurrentPosition();
                paused = true;
                videoView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void resume() {
        if (completed) {
            player.notifyCompleted(this);
            return;
        }

        playRequested = false;
        try {
            if (!videoView.isPlaying() && paused) {
                videoView.setVisibility(View.VISIBLE);

                if (pausedPosition != -1) {
                    videoView.seekTo(pausedPosition);

                    // A saved position equal to the duration counts as finished, so the clip is
                    // reported complete without being started.
                    if (pausedPosition == videoView.getDuration()) { // completed
                        player.notifyCompleted(this);
                        return;
                    }
                }

                videoView.start();
            }
        } catch (Exception ex) {

        }

        paused = false;
    }

    @Override
    public void stop() {
        completed = false;
        paused = false;

        try {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        } catch (Exception ex) {

        }

        videoView.setVisibility(View.GONE);
    }

    public final void reset() {
        completed = false;
        paused = false;

        videoView.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        player.notifyCompleted(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener as well.
        completed = true;
        player.notifyFailed(this);

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (playRequested) {
            player.notifyReady(this);
        }
    }
}
