/*
 * Robolectric test that FileValidator judges a file by its content: real PDF and JPEG bytes pass,
 * while a text file named .pdf, an empty file and a missing path fail.
 */
package validation;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileValidatorTest {

    /**
     * Writes the bytes to the app's files directory under the given name and returns a file Uri,
     * so the validator reads real content rather than trusting the extension.
     */
    private Uri file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    @Test
    public void acceptsOnlyPdfAndImageContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(true, FileValidator.validate(context, file("a.pdf", "%PDF-1.4\n".getBytes())).isValid());
        // FF D8 FF is the JPEG start-of-image marker; the trailing zero adds one byte of content
        // after it.
        assertEquals(true, FileValidator.validate(context, file("b.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0})).isValid());
        // A renamed text file, an empty file and a missing file are refused.
        assertEquals(false, FileValidator.validate(context, file("c.pdf", "hello".getBytes())).isValid());
        assertEquals(false, FileValidator.validate(context, file("d.pdf", new byte[0])).isValid());
        assertEquals(false, FileValidator.validate(context, Uri.fromFile(new File("/nonexistent.pdf"))).isValid());
    }
}
