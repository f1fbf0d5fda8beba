// Stand-in for android-gif-drawable's GifDrawable: shows the GIF's first frame; getDuration() is
// the sum of the frame delays written in the file.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends BitmapDrawable and never animates, unlike the real GifDrawable, which extends Drawable
 * and implements Animatable.
 */
public class GifDrawable extends BitmapDrawable {
    private final int duration;

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] gif) throws IOException {
        super(res, BitmapFactory.decodeByteArray(gif, 0, gif.length));
        duration = sumDelays(gif);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Walks the GIF blocks and adds up the delay (in 1/100 s) of each graphic control extension.
     */
    private static int sumDelays(byte[] b) throws IOException {
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            throw new IOException("not a GIF");
        }
        int p = 13 + colorTable(b[10]);
        int sum = 0;
        while (p < b.length && b[p] != 0x3B) {
            if (b[p] == 0x21) {
                if ((b[p + 1] & 0xFF) == 0xF9) {
                    sum += (b[p + 4] & 0xFF) | (b[p + 5] & 0xFF) << 8;
                }
                p = skipSubBlocks(b, p + 2);
            } else if (b[p] == 0x2C) {
                p = skipSubBlocks(b, p + 10 + colorTable(b[p + 9]) + 1);
            } else {
                throw new IOException("bad GIF block at " + p);
            }
        }
        return sum * 10;
    }

    private static int colorTable(byte packed) {
        return (packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0;
    }

    private static int skipSubBlocks(byte[] b, int p) {
        while (p < b.length && b[p] != 0) {
            p += (b[p] & 0xFF) + 1;
        }
        return p + 1;
    }

    public int getDuration() {
        return duration;
    }

    // Only the first frame is shown, so there is no animation to pause or restart.
    public void pause() {
    }

    /**
     * Does nothing here; the real GifDrawable restarts the animation from its first frame.
     */
    public void reset() {
    }
}
