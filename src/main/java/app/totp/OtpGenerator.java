package app.totp;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import encoding.Hashing;

public class OtpGenerator {

    /**
     * DIGIT_MODULI[n] is 10^n and gives the modulus for an n-digit code. For example, index 6
     * gives 1000000, so codes run from 000000 to 999999.
     */
    private static final int[] DIGIT_MODULI = {
      1,         /* 0 */
      10,        /* 1 */
      100,       /* 2 */
      1000,      /* 3 */
      10000,     /* 4 */
      100000,    /* 5 */
      1000000,   /* 6 */
      10000000,  /* 7 */
      100000000, /* 8 */
      1000000000 /* 9 */
    };

    /**
     * Generates an OTP, given a base32-encoded secret key and a moving factor.
     *
     * @param key The secret key.
     * @param time the moving factor, used as is for the HMAC message.
     * @param codeDigits number of digits in the OTP
     */
    public static String generateTotp(String key, long time, int codeDigits) throws IllegalArgumentException {
        return computeOtp(key, time, codeDigits, "HmacSHA1");
    }

    /** This method generates an OTP value for the given set of parameters.
     *
     * @param secret - shared secret
     * @param movingFactor - counter, time or other value that changes on a per use basis.
     * @param codeDigits - number of digits in the OTP
     * @param algo - HMAC algorithm
     * @return A numeric String in base 10 that includes {@code codeDigits} digits
     * @throws IllegalArgumentException if codeDigits is out of range
     */
    private static String computeOtp(String secret, long movingFactor, int codeDigits, String algo)
            throws IllegalArgumentException {

        String localSecretFinal = normalizeSecret(secret);
        // This bound keeps DIGIT_MODULI[codeDigits] within the array.
        if (codeDigits < 0 || codeDigits > 9) {
            throw new IllegalArgumentException("codeDigits must be between 1 and 9 digits.");
        }
        // The counter is written as 8 big-endian bytes. For example, 1 becomes 00 00 00 00 00 00
        // 00 01.
        byte[] msg = ByteBuffer.allocate(8).putLong(movingFactor).array();

        byte[] hash = hmac(algo, Hashing.getInstance().decode(localSecretFinal), msg);

        // The low 4 bits of the last byte pick an offset from 0 to 15. Reading offset+3 needs a
        // hash of at least 19 bytes, and HmacSHA1 gives 20.
        int offset = hash[hash.length - 1] & 0xf;
        // The 0x7f mask clears the sign bit, so binary, and therefore otp, is never negative.
        int binary =
          ((hash[offset] & 0x7f) << 24) |
          ((hash[offset + 1] & 0xff) << 16) |
          ((hash[offset + 2] & 0xff) << 8) |
          (hash[offset + 3] & 0xff);
        int otp = binary % DIGIT_MODULI[codeDigits];
        // This left-pads with zeros. For example, 6 digits and 42 give "000042".
        return String.format(Locale.ENGLISH, "%0" + codeDigits + "d", otp);
    }

    public static String normalizeSecret(final String encodedString) {
        // This uppercases the secret and strips '=', ' ' and '-'. For example, "ab cd=" becomes
        // "ABCD". A null argument throws NullPointerException.
        return encodedString.toUpperCase().replaceAll("[= -]", "");
    }


    /** This method uses the JCE to provide the crypto algorithm.
     *
     * @param crypto - crypto algorithm
     * @param keyBytes - bytes to use for key
     * @param text - message to authenticate
     * @return the MAC of the message
     */
    private static byte[] hmac(final String crypto, final byte[] keyBytes, final byte[] text) {
        try {
            final Mac hmac;
            hmac = Mac.getInstance(crypto);

            final SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (final GeneralSecurityException gse) {
            // Checked JCE failures are rethrown unchecked, so callers do not declare them.
            throw new UndeclaredThrowableException(gse);
        }
    }

}
