package model;

import android.net.Uri;

/**
 * A file attached to the document form: its kind ("pdf", "image" or "photo"), the name shown and
 * uploaded, and where its content is.
 */
public class Attachment {
    private final String type;
    private final String name;
    private final Uri uri;

    public Attachment(String type, String name, Uri uri) {
        this.type = type;
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
