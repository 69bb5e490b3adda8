// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): shows the file's first frame, decoded by BitmapFactory; it does not animate.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(File file) throws IOException {
        super(null, decode(file));
    }

    private static Bitmap decode(File file) throws IOException {
        Bitmap frame = BitmapFactory.decodeFile(file.getPath());
        if (frame == null) {
            throw new IOException("Cannot decode " + file);
        }
        return frame;
    }

    /**
     * Empty here, so nothing plays; the library's start and stop run the animation.
     */
    public void start() {
    }

    public void stop() {
    }

    public boolean isRecycled() {
        return getBitmap().isRecycled();
    }

    public void recycle() {
        getBitmap().recycle();
    }
}
