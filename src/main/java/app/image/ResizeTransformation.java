/*
 * Scales a bitmap for Picasso so one side matches a stored limit while keeping the aspect ratio;
 * the image controller applies it when a picture is larger than the texture size.
 */
package app.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ResizeTransformation implements Transformation {

    public final int maxWidth;
    public final int maxHeight;

    public ResizeTransformation(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int newWidth, newHeight;

        // A square source goes to the height branch. Example: 4000x3000 with limits 1920x1080
        // gives newWidth 1920 and newHeight 1920 * 0.75 = 1440.
        if (source.getWidth() > source.getHeight()) {
            newWidth = maxWidth;
            newHeight = (int)(newWidth * ((double)source.getHeight()/source.getWidth()));
        } else {
            newHeight = maxHeight;
            newWidth = (int)(newHeight * ((double)source.getWidth()/source.getHeight()));
        }

        Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
        // Picasso expects the source to be recycled when a different bitmap is returned; when no
        // scaling happened the same object comes back and must stay alive.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "" + maxWidth + "x" + maxHeight;
    }
}
