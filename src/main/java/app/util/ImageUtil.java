package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Shrinks attached photos and images that are too large to upload comfortably.
 */
public class ImageUtil {

    /**
     * Images above 2 MB are shrunk before they are attached.
     */
    private static final long MAX_IMAGE_SIZE = 2L * 1024L * 1024L;

    private static final int JPEG_QUALITY = 80;

    /**
     * The size is read from the file that the uri's path names.
     */
    public static boolean isFileTooLarge(Uri uri) throws IOException {
        return new File(uri.getPath()).length() > MAX_IMAGE_SIZE;
    }

    /**
     * Halves both sides.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
    }

    /**
     * Re-encodes as JPEG at a lower quality and decodes the result again.
     */
    public static Bitmap compressToJpeg(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
            throw new IOException("JPEG encoding failed");
        }
        byte[] jpeg = out.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (decoded == null) {
            throw new IOException("JPEG decoding failed");
        }
        return decoded;
    }
}
