/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection. Calls must come in the
 * order connect, then any mix of writeField and writeFileField, then finishWrite, then
 * readResponse. Each part goes straight into the connection's output stream as it is written. The
 * connection and body fields are set by connect and used by every later call, so calling another
 * method first throws NullPointerException. readResponse disconnects, so one uploader serves a
 * single request.
 */
package app.util;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data POST: connect, write the fields and files in order, finish the body, then
 * read the server's answer.
 */
public class MultipartUploader {
    private static final String LINE_END = "\r\n";

    private final String url;
    /**
     * A new random boundary for each uploader ("----" and 32 hex digits) makes it unlikely to turn
     * up inside field values or file contents.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private HttpURLConnection connection;
    private DataOutputStream body;

    public MultipartUploader(String url) {
        this.url = url;
    }

    public void connect() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        // Chunk length 0 picks the default chunk size. Streaming sends the body as it is written,
        // so a large file need not be held in memory to learn its length.
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream starts the request; all part writers append to body.
        body = new DataOutputStream(connection.getOutputStream());
    }

    public void writeField(String name, String value) throws IOException {
        // Each part is a delimiter line, its headers, an empty line, the content, then a CRLF
        // before the next delimiter.
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
        write(value);
        write(LINE_END);
    }

    public void writeFileField(String fieldName, String fileName, ContentResolver resolver, Uri uri) throws IOException {
        // A null type falls back to application/octet-stream below.
        String type = resolver.getType(uri);
        InputStream in = resolver.openInputStream(uri);
        // The null check comes before any bytes of this part are written, so a missing file leaves
        // no half-written part.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
        write("Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END);
        try {
            ByteStreams.copy(in, body);
        } finally {
            in.close();
        }
        write(LINE_END);
    }

    public void finishWrite() throws IOException {
        // The closing delimiter ends with two dashes; without it the server sees an unfinished
        // body.
        write("--" + boundary + "--" + LINE_END);
        body.flush();
        body.close();
    }

    public String readResponse() throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Every status other than 200 is an error, even other 2xx codes; for example 500
                // gives "HTTP 500".
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * All text, headers included, is encoded as UTF-8.
     */
    private void write(String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
