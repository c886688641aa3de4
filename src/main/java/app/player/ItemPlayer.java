/*
 * Plays one action item at a time inside a single frame by choosing among an image, a web and a
 * video controller that share that frame. play stores the item and dispatches on its target type;
 * each controller then reports back through the notify methods, which log playback events and
 * forward them to the listener. When a controller announces that it has started, the player stops
 * the other two so only one surface is active. pause, resume and stopAll pass the call on to all
 * three controllers.
 */
package app.player;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.PluginRecord;

import app.screen.core.EventReporter;

public class ItemPlayer {

    /**
     * Receives playback outcomes; every notify method checks for a null listener, so one is
     * optional.
     */
    public interface Listener {
        void onError(ActionItem item);
        void onFailed();
        void onItemReady(ActionItem item);
        void onStarted();
        void onStopped();
        void onCompleted();
    }

    public Fragment fragment;
    public FrameLayout frame;
    public String tag;
    public Listener listener;
    public ActionItem item;

    public ContentView webController;
    public ImageController imageController;
    public PlaybackController videoController;

    public ItemPlayer(Fragment fragment, FrameLayout frame, String tag, Listener listener) {
        this.fragment = fragment;
        this.frame = frame;
        this.listener = listener;

        this.frame.setTag(tag);

        imageController = new ImageController(this, frame);
        webController = new ContentView(this, frame);
        videoController = new VideoController(this, frame);
    }

    public FrameLayout getFrame() {
        return frame;
    }

    /**
     * Returns false when there is no item, no target, or a target that is not a content record.
     */
    public boolean isVideoItem() {
        if (item != null && item.target != null && item.target instanceof ContentItem) {
            ContentItem contentItem = (ContentItem)item.target;
            return contentItem.isVideo();
        }

        return false;
    }

    /**
     * A content record that is neither image, video nor website starts no controller and calls no
     * listener, so the caller hears nothing back for it.
     */
    public void play(ActionItem unit) {
        item = unit;

        Object target = item.target;
        if (target == null) {
            notifyFailed(unit);
        } else if (target instanceof PluginRecord) {
            // Plugin targets share the web controller with website content.
            webController.loadContent();
        } else if (target instanceof ContentItem) {
            ContentItem contentItem = (ContentItem)target;

            if (contentItem.isImage()) {
                imageController.play();
            } else if (contentItem.isVideo()) {
                videoController.play();
            } else if (contentItem.isWebsite()) {
                webController.loadContent();
            }
        } else {
            notifyFailed(unit);
        }
    }

    public void pause() {
        imageController.pause();
        videoController.pause();
        webController.pause();
    }

    public void resume() {
        imageController.resume();
        videoController.resume();
        webController.resume();
    }

    public void setAlpha(float alpha) {
        frame.setAlpha(alpha);
    }

    public void playAnimation(Animation animation) {
        frame.clearAnimation();
        frame.setAnimation(animation);
    }

    /**
     * The web controller is cleared rather than stopped; stopping the image and video controllers
     * also hides their views.
     */
    public void stopAll() {
        webController.clear();
        imageController.stop();
        videoController.stop();
    }

    public void reset() {
        frame.clearAnimation();

        stopAll();
    }

    /**
     * The sender is ignored; the listener receives the player's current item.
     */
    public void notifyReady(Object sender) {
        if (listener != null) {
            listener.onItemReady(item);
        }
    }

    /**
     * The sender's type decides which controllers are stopped; an unrecognised sender stops none,
     * but the start is still logged and forwarded.
     */
    public void notifyStarted(Object sender) {
        if (sender instanceof ContentView) {
            imageController.stop();
            videoController.stop();
        } else if (sender instanceof ImageController) {
            webController.clear();
            videoController.stop();
        } else if (sender instanceof VideoController) {
            webController.clear();
            imageController.stop();
        }

        EventReporter.logEvent(fragment.getContext(), EventReporter.EventType.PlayStart, item, null);

        if (listener != null) {
            listener.onStarted();
        }
    }

    public void notifyStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

    public void notifyCompleted(Object sender) {
        EventReporter.logEvent(fragment.getContext(), EventReporter.EventType.PlayDone, item, null);

        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Unlike notifyFailed, this passes a message to the event log and hands the item to the
     * listener.
     */
    public void notifyError(Object sender, String message) {
        EventReporter.logEvent(fragment.getContext(), EventReporter.EventType.PlayError, item, message);
        if (listener != null) {
            listener.onError(item);
        }
    }

    public void notifyFailed(Object sender) {
        EventReporter.logEvent(fragment.getContext(), EventReporter.EventType.PlayFail, item, null);
        if (listener != null) {
            listener.onFailed();
        }
    }
}
