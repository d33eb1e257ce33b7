/*
 * Keeps a login token in default shared preferences, encrypted with AES-GCM under a key held in
 * the Android keystore. Two keys are generated: a main key for encryption and decryption, and a
 * detector key that needs user authentication and, on N and later, is invalidated by new biometric
 * enrollment. A caller obtains a cipher from createEncryptCipher or createDecryptCipher, passes it
 * to encrypt or decrypt, and stores the result with saveToken. Keys are only generated in
 * clearAll, so clearAll must run before the first encryption. Failures are wrapped in four
 * exception types whose messages report the root cause.
 */
package biometric;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyExpiredException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyNotYetValidException;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.util.ThrowableUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public class BiometricTokenStore {
    /**
     * Created on the first call to getInstance and shared after that.
     */
    private static BiometricTokenStore instance;
    /**
     * Size in bits of the generated AES keys. The 128-bit GCM tag length in createDecryptCipher is
     * a separate literal.
     */
    private final int keySize = 128;
    private final Charset charset = StandardCharsets.UTF_8;
    /**
     * Only removeToken uses this field. getToken and saveToken write the same key as a literal, so
     * all three must change together.
     */
    private final String prefKey = "BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY";
    /**
     * encrypt, decrypt and createDecryptCipher write "}" as a literal rather than reading this
     * field.
     */
    private final String separator = "}";
    /**
     * Cached, loaded keystore. It stays null until the first successful getKeyStore call.
     */
    private KeyStore keyStore;

    private BiometricTokenStore() {
    }

    private byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    private String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Generates an AES key in the AndroidKeyStore provider under the alias. A missing algorithm or
     * provider becomes AlgorithmException, and a rejected spec becomes CryptoFailureException.
     */
    private void createFingerprintKey(String alias, boolean userAuthRequired) throws AlgorithmException, CryptoFailureException {
        Log.d("BOOMDEBUG", "Creating fingerprint key entry " + alias);
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            try {
                keyGenerator.init(buildKeySpec(alias, userAuthRequired));
                keyGenerator.generateKey();
                Log.d("BOOMDEBUG", "Fingerprint key entry created " + alias);
            } catch (InvalidAlgorithmParameterException e) {
                throw new CryptoFailureException(e);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new AlgorithmException(e);
        }
    }

    /**
     * The main key is generated without user authentication, then the detector key with
     * authentication and enrollment invalidation. A failure on the first key stops before the
     * second is generated.
     */
    private void createFingerprintKeys() throws AlgorithmException, CryptoFailureException {
        createFingerprintKey("FINGERPRINT_KEY_ALIAS", false);
        createFingerprintKey("FINGERPRINT_ENROLLMENT_DETECTOR_KEY_ALIAS", true);
    }

    private KeyStore getKeyStore() throws AlgorithmException, KeyStoreLoadException {
        try {
            // The keystore is fetched and loaded once, then reused; a failed load is tried again.
            if (keyStore == null) {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                loadKeyStore(store);
                keyStore = store;
            }
            return keyStore;
        } catch (KeyStoreException e) {
            throw new AlgorithmException(e);
        }
    }

    /**
     * Returns a new Cipher on each call, because a Cipher carries its mode, key and IV from init,
     * so each operation needs its own instance.
     */
    private Cipher getCipher() throws AlgorithmException {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new AlgorithmException(e);
        }
    }

    /**
     * When detection is on, the cipher is first initialised with the detector key only as a probe:
     * if enrollment has invalidated that key, init throws and this surfaces as
     * KeyInvalidatedException. The second init with the main key replaces the first, so the
     * returned cipher always decrypts with the main key. A missing key also becomes
     * KeyInvalidatedException.
     */
    private Cipher getDecryptCipher(AlgorithmParameterSpec paramSpec, boolean skipDetection) throws AlgorithmException, KeyInvalidatedException, CryptoFailureException, InvalidKeyException, KeyStoreLoadException {
        Cipher cipher = getCipher();
        try {
            if (!skipDetection) {
                Key detectorKey = getKey("FINGERPRINT_ENROLLMENT_DETECTOR_KEY_ALIAS");
                if (detectorKey == null) {
                    throw new KeyInvalidatedException(new NullPointerException("detector key does not exist"));
                }
                cipher.init(Cipher.DECRYPT_MODE, detectorKey, paramSpec);
            }
            Key realKey = getKey("FINGERPRINT_KEY_ALIAS");
            if (realKey == null) {
                throw new KeyInvalidatedException(new NullPointerException("fingerprint key does not exist"));
            }
            cipher.init(Cipher.DECRYPT_MODE, realKey, paramSpec);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException | KeyExpiredException | KeyNotYetValidException e) {
            throw new KeyInvalidatedException(e);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoFailureException(e);
        }
    }

    /**
     * Keystore keys have no password, hence null. KeyStore.getKey returns null for an absent
     * alias, which callers check. An unrecoverable key is reported as KeyInvalidatedException.
     */
    private Key getKey(String alias) throws CryptoFailureException, AlgorithmException, KeyInvalidatedException, KeyStoreLoadException {
        try {
            return getKeyStore().getKey(alias, null);
        } catch (KeyStoreException e) {
            throw new CryptoFailureException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmException(e);
        } catch (UnrecoverableKeyException e) {
            throw new KeyInvalidatedException(e);
        }
    }

    /**
     * The one flag drives both authentication and enrollment invalidation, so the detector key
     * gets both and the main key gets neither.
     */
    private KeyGenParameterSpec buildKeySpec(String alias, boolean enrollmentInvalidation) {
        // The 128-bit AES key with GCM and no padding must
        // match the transformation in getCipher.
        KeyGenParameterSpec.Builder keySpecBuilder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(keySize).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setUserAuthenticationRequired(enrollmentInvalidation);
        // On P and later, the key may be used while the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            keySpecBuilder.setUnlockedDeviceRequired(false);
        }
        // Below N the invalidation setting is not applied and the platform default holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("BOOMDEBUG", enrollmentInvalidation ? "Fingerprint key entry is set to be invalidated by biometric enrollment" : "Fingerprint key entry is set to be NOT invalidated by biometric enrollment");
            keySpecBuilder.setInvalidatedByBiometricEnrollment(enrollmentInvalidation);
        }
        return keySpecBuilder.build();
    }

    public static BiometricTokenStore getInstance() {
        if (instance == null) {
            instance = new BiometricTokenStore();
        }
        return instance;
    }

    /**
     * Asks the cached keystore whether the alias exists, wrapping a KeyStoreException as
     * CryptoFailureException.
     */
    private boolean containsAlias(String keyStoreAlias) throws CryptoFailureException, AlgorithmException, KeyStoreLoadException {
        try {
            return getKeyStore().containsAlias(keyStoreAlias);
        } catch (KeyStoreException e) {
            throw new CryptoFailureException(e);
        }
    }

    /**
     * The AndroidKeyStore takes no input stream, so it is loaded with null. Certificate and I/O
     * failures become KeyStoreLoadException.
     */
    private void loadKeyStore(KeyStore keyStore) throws AlgorithmException, KeyStoreLoadException {
        try {
            keyStore.load(null);
        } catch (CertificateException e) {
            throw new KeyStoreLoadException(e);
        } catch (IOException e) {
            throw new KeyStoreLoadException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmException(e);
        }
    }

    /**
     * An absent alias is skipped, so calling this again after a removal does nothing.
     */
    private void removeKey(String alias) throws CryptoFailureException, AlgorithmException, KeyStoreLoadException {
        try {
            if (containsAlias(alias)) {
                Log.d("BOOMDEBUG", "Removing fingerprint key entry " + alias);
                getKeyStore().deleteEntry(alias);
                Log.d("BOOMDEBUG", "Removed fingerprint key entry" + alias);
            }
        } catch (KeyStoreException e) {
            throw new CryptoFailureException(e);
        }
    }

    private void removeFingerprintKeys() throws CryptoFailureException, AlgorithmException, KeyStoreLoadException {
        removeKey("FINGERPRINT_KEY_ALIAS");
        removeKey("FINGERPRINT_ENROLLMENT_DETECTOR_KEY_ALIAS");
    }

    // The stored token has the form "<ciphertext>}<iv>", both parts Base64-encoded.
    public Cipher createDecryptCipher(String encryptedLocalToken, boolean skipDetection) throws AlgorithmException, KeyInvalidatedException, CryptoFailureException, InvalidKeyException, KeyStoreLoadException {
        // The split uses a limit of 2 at the first "}". Base64 output never contains "}", so for
        // "A}B" the IV is decoded from "B". A token without "}" has no index 1 and throws
        // ArrayIndexOutOfBoundsException. The GCM tag length is fixed at 128 bits.
        AlgorithmParameterSpec paramSpec = new GCMParameterSpec(128, decodeBase64(encryptedLocalToken.split(Pattern.quote("}"), 2)[1]));
        return getDecryptCipher(paramSpec, skipDetection);
    }

    /**
     * Encryption uses only the main key, so no enrollment check happens on this path.
     */
    public Cipher createEncryptCipher() throws AlgorithmException, KeyInvalidatedException, CryptoFailureException, InvalidKeyException, KeyStoreLoadException {
        Cipher cipher = getCipher();
        try {
            // No IV is passed, so the provider generates a fresh one,
            // which encrypt reads back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getKey("FINGERPRINT_KEY_ALIAS"));
            return cipher;
        } catch (KeyPermanentlyInvalidatedException | KeyExpiredException | KeyNotYetValidException e) {
            throw new KeyInvalidatedException(e);
        } catch (InvalidKeyException e) {
            throw e;
        }
    }

    /**
     * Returns the stored encrypted string, or null when none is saved.
     */
    public String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", null);
    }

    /**
     * Decrypts the part before the first "}". The cipher must come from createDecryptCipher for
     * the same token so that the IV matches. A failed GCM tag check throws AEADBadTagException, a
     * BadPaddingException, which becomes CryptoFailureException.
     */
    public String decrypt(String encryptedLocalToken, Cipher cipher) throws CryptoFailureException {
        try {
            return new String(cipher.doFinal(decodeBase64(encryptedLocalToken.split(Pattern.quote("}"), 2)[0])), charset);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new CryptoFailureException(e);
        }
    }

    /**
     * doFinal runs before getIV, and the result is "ciphertext}iv", each part Base64-encoded,
     * which is the form createDecryptCipher and decrypt split.
     */
    public String encrypt(String localToken, Cipher cipher) throws CryptoFailureException {
        try {
            return encodeBase64(cipher.doFinal(localToken.getBytes(charset))) + "}" + encodeBase64(cipher.getIV());
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new CryptoFailureException(e);
        }
    }

    public boolean hasToken(Context context) {
        // Reports false below M whatever is stored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getToken(context) != null;
    }

    /**
     * Steps stop at the first exception, so a failure while removing keys leaves the token in
     * place and creates no new keys.
     */
    public void clearAll(Context context) throws CryptoFailureException, AlgorithmException, KeyStoreLoadException {
        removeFingerprintKeys();
        removeToken(context);
        createFingerprintKeys();
    }

    public void removeToken(Context context) {
        // apply writes asynchronously, so the removal is visible in memory at once but may not be
        // on disk yet.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(prefKey).apply();
        Log.d("BOOMDEBUG", "Removed local biometric login token");
    }

    /**
     * Removes the token only if it decrypts to the given plaintext. Detection is skipped, so the
     * check still works after a new enrollment has invalidated the detector key.
     */
    public void removeTokenIfMatches(Context context, String localTokenToRemove) {
        if (!hasToken(context)) {
            return;
        }

        String encryptedToken = getToken(context);
        if (encryptedToken == null) {
            return;
        }

        try {
            String localToken = decrypt(encryptedToken, createDecryptCipher(encryptedToken, true));
            if (localToken != null && localToken.equals(localTokenToRemove)) {
                removeToken(context);
            }
        } catch (AlgorithmException | KeyInvalidatedException | CryptoFailureException | InvalidKeyException | KeyStoreLoadException e) {
            // Any decryption failure is logged and the stored token is kept.
            Log.d("BOOMDEBUG", "Exception thrown when attempting to decrypt token, aborted local token removal, message: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public void saveToken(Context context, String token) {
        // Stores the string as given. getToken and decrypt expect the "ciphertext}iv" form
        // produced by encrypt.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", token).apply();
    }

    /**
     * Raised when a key is missing, unrecoverable, permanently invalidated, expired or not yet
     * valid.
     */
    public static class KeyInvalidatedException extends BiometricException {
        public KeyInvalidatedException(Throwable e) {
            super(e);
        }
    }

    public static class CryptoFailureException extends BiometricException {
        public CryptoFailureException(Throwable e) {
            super(e);
        }
    }

    public static class AlgorithmException extends BiometricException {
        public AlgorithmException(Throwable e) {
            super(e);
        }
    }

    public static class KeyStoreLoadException extends BiometricException {
        public KeyStoreLoadException(Throwable e) {
            super(e);
        }
    }

    /**
     * Private base, so callers catch the four public subclasses one by one. Both message methods
     * return the message of ThrowableUtil.getRootCause(this), not the wrapper's own.
     */
    private static class BiometricException extends Exception {
        public BiometricException(Throwable throwable) {
            super(throwable);
        }

        @Override
        public String getLocalizedMessage() {
            return ThrowableUtil.getRootCause(this).getLocalizedMessage();
        }

        @Override
        public String getMessage() {
            return ThrowableUtil.getRootCause(this).getMessage();
        }
    }
}
