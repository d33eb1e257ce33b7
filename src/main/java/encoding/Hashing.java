package encoding;

import com.google.common.io.BaseEncoding;

/**
 * Decodes the Base32 (RFC 4648) secrets of TOTP accounts.
 */
public class Hashing {
    private static final Hashing instance = new Hashing();

    public static Hashing getInstance() {
        return instance;
    }

    /**
     * @throws IllegalArgumentException if the text is not upper-case Base32
     */
    public byte[] decode(String encoded) throws IllegalArgumentException {
        return BaseEncoding.base32().decode(encoded);
    }
}
