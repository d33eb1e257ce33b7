/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android keystore under an
 * alias the caller supplies. The keystore is loaded lazily, and on first use the pair is generated
 * if the alias is absent, with a self-signed certificate valid for 36525 days from creation. The
 * constructor attempts this once but only prints failures. encrypt uses the certificate's public
 * key and returns Base64 text, and decrypt reverses it with the private key. Both hold the
 * instance lock while they use the shared keystore field, and wrap every failure in
 * RsaCipherException.
 */
package biometric;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class RsaTokenCipher {
    private final String alias;
    private final Context context;
    /**
     * On encoding, String.getBytes replaces characters that US-ASCII cannot map, so such
     * characters do not survive a round trip.
     */
    private final Charset charset = Charset.forName("US-ASCII");
    /**
     * Null until a load succeeds, and set back to null after a failed one.
     */
    private KeyStore keyStore;

    public RsaTokenCipher(Context context, String alias) {
        Log.d("RSACipher", "Inside RSACipher(Context context, String alias)");
        // Keeps the application context, which is used later for the key pair spec and the package
        // name.
        this.context = context.getApplicationContext();
        this.alias = alias;
        // A failure here is only printed. encrypt and decrypt call getKeyStore again.
        try{
            getKeyStore();
        }catch(RsaCipherException ex){
            ex.printStackTrace();
        }
    }

    private Cipher getCipher() throws RsaCipherException {
        try {
            // PKCS#1 v1.5 padding encrypts a single block, so a plaintext longer than the key
            // allows fails in doFinal.
            return Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            throw new RsaCipherException("An exception occurred in RSACipher 'Cipher getCipher()'", e);
        }
    }

    /**
     * KeyPairGeneratorSpec is available from JELLY_BEAN_MR2 on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private KeyStore getKeyStore() throws RsaCipherException {
        try {
            Log.d("RSACipher", "Inside RSACipher.getKeyStore  : keyStore = " + keyStore);
            if (keyStore == null) {
                Log.e("RSACipher", "initialize keystore");
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // An existing pair under the alias is reused. A new pair is generated only when
                // the alias is absent.
                if (!keyStore.containsAlias(alias)) {
                    Log.e("RSACipher", "create keystore");
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(getAlgorithm(), "AndroidKeyStore");
                    // The subject is CN set to the alias and OU set to the package name, the
                    // serial number is 1, and the certificate is valid from now for 36525 days.
                    generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                                .setAlias(alias)
                                .setSubject(new X500Principal("CN=" + alias + ", OU=" + context.getPackageName()))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(new Date())
                                .setEndDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(36525)))
                                .build());
                    generator.generateKeyPair();
                }
            }
            return keyStore;
        } catch (Exception e) {
            // Forgotten, so the next call loads and generates again.
            keyStore = null;
            throw new RsaCipherException("An exception occurred in RSACipher 'KeyStore getKeyStore()'", e);
        }
    }

    private String getAlgorithm() {
        return "RSA";
    }

    public String decrypt(final String data) throws RsaCipherException {
        Log.d("RSACipher", "Inside RSACipher.decrypt");
        if (data == null) {
            throw new NullPointerException("data to decrypt must not be null");
        }
        String result;
        // The lock covers getKeyStore, which reads and sets the cached field.
        synchronized (this) {
            try {
                final KeyStore keyStore = getKeyStore();
                final Cipher cipher = getCipher();
                // The cast expects a private key entry under the alias; any other entry type
                // throws ClassCastException, which is wrapped below.
                final PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getPrivateKey();
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                result = new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), charset);
            } catch (Exception e) {
                throw new RsaCipherException("An exception occurred in RSACipher 'String decrypt(final String data)'", e);
            }
        }
        return result;
    }

    public String encrypt(final String data) throws RsaCipherException {
        Log.d("RSACipher", "Inside RSACipher.encrypt");
        if (data == null) {
            throw new NullPointerException("data to encrypt must not be null");
        }
        String result;
        synchronized (this) {
            try {
                final KeyStore keyStore = getKeyStore();
                final Cipher cipher = getCipher();
                // Encryption takes the public key from the entry's certificate, so only the alias
                // is needed for both directions.
                final PublicKey publicKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey();
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                result = Base64.encodeToString(cipher.doFinal(data.getBytes(charset)), Base64.DEFAULT);
            } catch (Exception e) {
                throw new RsaCipherException("An exception occurred in RSACipher 'String encrypt(final String data)'", e);
            }
        }
        return result;
    }

    /**
     * Always carries a message naming the failing method and the underlying cause.
     */
    public static class RsaCipherException extends Exception {
        public RsaCipherException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
