// Stand-in for the obfuscated QR writer k.a.a.a.c (not available here): hands on to zxing's QRCodeWriter
// and draws the module matrix into a Bitmap.
// Colours are d(onColor, offColor): set modules get onColor. CodeFragment passes (WHITE, BLACK), so the
// code is drawn inverted (white modules on black); zxing reads it with ALSO_INVERTED.
package k.a.a.a;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class c {

    private final String text;
    private int onColor = 0xFF000000;
    private int offColor = 0xFFFFFFFF;
    private int width;
    private int height;

    private c(String text) {
        this.text = text;
    }

    public static c c(String text) {
        return new c(text);
    }

    public void d(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
    }

    public void e(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap b() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? onColor : offColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
