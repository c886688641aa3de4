/*
 * Shows a stored picture for the item player. play checks that the current item targets a content
 * record whose file exists, then loads the file with Picasso into the image view, and this
 * object's Picasso callbacks report readiness or failure through the player's notify methods.
 * Starting play first tells the player, which stops the web and video controllers. Pictures whose
 * larger side exceeds the maximum texture size are scaled toward the screen area in the configured
 * orientation.
 */
package app.player;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cloud.calderio.player.android.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import app.core.AppConfig;

import app.db.model.ContentItem;

import app.image.ResizeTransformation;

import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;

public class ImageController extends PlaybackController implements Callback {
    public final ItemPlayer player;
    public final ImageView imageView;

    public ImageController(ItemPlayer player, FrameLayout frameLayout) {
        this.player = player;

        imageView = frameLayout.findViewById(R.id.imageView);
        hide();
    }

    @Override
    public synchronized void play() {
        // Notifying first lets the player stop the other two controllers before this view is
        // shown.
        player.notifyStarted(this);

        imageView.setImageBitmap(null);
        imageView.setVisibility(View.VISIBLE);

        // The failure paths return with the view visible but empty; the player's listener decides
        // what happens next.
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

        int containerWidth, containerHeight;

        // Orientation preference 0 makes the container landscape, so a 1080x1920 screen rect gives
        // 1920x1080; any other value gives 1080x1920.
        if (PreferenceStore.getScreenOrientation(imageView.getContext()) == 0) {
            containerWidth = Math.max(AppConfig.screenRect.width(), AppConfig.screenRect.height());
            containerHeight = Math.min(AppConfig.screenRect.width(), AppConfig.screenRect.height());
        } else {
            containerWidth = Math.min(AppConfig.screenRect.width(), AppConfig.screenRect.height());
            containerHeight = Math.max(AppConfig.screenRect.width(), AppConfig.screenRect.height());
        }

        BitmapFactory.Options options = new BitmapFactory.Options(); 
        // Reading bounds only fills outWidth and outHeight without allocating pixels, so even a
        // very large file can be measured cheaply.
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(file.getAbsolutePath(), options); 
        int largestSide = Math.max(options.outHeight, options.outWidth); 

        RequestCreator creator = AppConfig.imageLoader
                .load(Uri.fromFile(file))
                .noPlaceholder();

        if (largestSide > AppConfig.maxTextureSize) {
            creator = creator.transform(new ResizeTransformation(containerWidth, containerHeight));
        }

        // Picasso calls onSuccess or onError on this object once the load finishes.
        creator.into(imageView, this);
    }

    @Override
    public void stop() {
        hide();
        imageView.setImageBitmap(null);
    }

    public final void hide() {
        imageView.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        player.notifyReady(this);
    }

    @Override
    public void onError(Exception e) {
        player.notifyFailed(this);
    }
}
