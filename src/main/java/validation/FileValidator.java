/*
 * Reads at most the first eight bytes of the content behind a URI and accepts it only when they
 * begin with one of the SIGNATURES rows. A stream that cannot be opened, comes back null or throws
 * while reading gives an invalid Result. validate opens and closes the stream itself, then hands
 * the bytes read to startsWith for each row in turn, stopping at the first match.
 */
package validation;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.InputStream;

/**
 * Checks an attachment before it is uploaded: its content must be readable and be a PDF, JPEG or
 * PNG file, told by the file's own signature.
 */
public class FileValidator {
    private static final byte[][] SIGNATURES = {
            {'%', 'P', 'D', 'F', '-'},
            {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF},
            {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
    };

    public static class Result {
        private final boolean valid;

        Result(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }

    public static Result validate(Context context, Uri uri) {
        // Eight bytes is the length of the longest SIGNATURES row, so one read covers every row.
        byte[] head = new byte[8];
        int length;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return new Result(false);
            }
            // ByteStreams.read stops early at end of stream, so length can be below 8 for a short
            // file, and the bytes of head past length stay zero.
            length = ByteStreams.read(in, head, 0, head.length);
        } catch (Exception e) {
            return new Result(false);
        }
        for (byte[] signature : SIGNATURES) {
            if (startsWith(head, length, signature)) {
                return new Result(true);
            }
        }
        return new Result(false);
    }

    private static boolean startsWith(byte[] head, int length, byte[] signature) {
        // Content shorter than a row never matches it, so the zero-filled tail of head cannot pass
        // for signature bytes.
        if (length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (head[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }
}
