/*
 * Checks ImageUtil's size test at its exact boundary, and its shrinking and JPEG re-encoding of a
 * bitmap.
 */
package app.util;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void largeImageIsShrunkAndReencoded() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // A file of exactly 2 MiB (2097152 bytes) passes and one byte more fails, so the limit
            // is inclusive; setLength sizes the file without writing content.
            raf.setLength(2L * 1024 * 1024);
            assertFalse(ImageUtil.isFileTooLarge(Uri.fromFile(file)));
            raf.setLength(2L * 1024 * 1024 + 1);
            assertTrue(ImageUtil.isFileTooLarge(Uri.fromFile(file)));
        }

        // Both sides halve, from 1200 by 1600 to 600 by 800, which keeps the 3:4 ratio.
        Bitmap scaled = ImageUtil.scaleDownBitmap(Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888));
        assertEquals(600, scaled.getWidth());
        assertEquals(800, scaled.getHeight());
        // JPEG re-encoding keeps the pixel size.
        Bitmap jpeg = ImageUtil.compressToJpeg(scaled);
        assertEquals(600, jpeg.getWidth());
        assertEquals(800, jpeg.getHeight());
    }
}
