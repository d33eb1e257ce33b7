/*
 * Tests BiometricTokenStore and RsaTokenCipher over AndroidKeyStoreProvider. A token is encrypted
 * with a cipher from createEncryptCipher and saved, then read back as ciphertext and decrypted
 * with a cipher built from that saved string. It is then removed by value or unconditionally. The
 * second test builds an RsaTokenCipher while the keystore can hold keys but not generate them, and
 * expects encryption to work once the full provider is installed.
 */
package biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.Provider;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BiometricTokenStoreTest {
    @Test
    public void savesReadsAndRemovesTheToken() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        BiometricTokenStore store = BiometricTokenStore.getInstance();

        // Clears any token left from an earlier run, so hasToken starts false.
        store.clearAll(context);
        store.saveToken(context, store.encrypt("token-1", store.createEncryptCipher()));
        String saved = store.getToken(context);
        assertTrue(store.hasToken(context));
        assertNotEquals("token-1", saved);
        // The decrypt cipher needs the saved string, so it can only be made after getToken.
        assertEquals("token-1", store.decrypt(saved, store.createDecryptCipher(saved, false)));

        // A non-matching value leaves the token in place, and the matching one removes it.
        store.removeTokenIfMatches(context, "token-2");
        assertTrue(store.hasToken(context));
        store.removeTokenIfMatches(context, "token-1");
        assertFalse(store.hasToken(context));

        store.saveToken(context, store.encrypt("token-3", store.createEncryptCipher()));
        store.removeToken(context);
        assertFalse(store.hasToken(context));
    }

    @Test
    public void rsaCipherMakesItsKeyOnceTheKeystoreCan() throws Exception {
        // A keystore that cannot make key pairs yet, as when generation fails once.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        // The provider has the same name but registers only the KeyStore service, so key pair
        // generation is unavailable.
        Security.addProvider(new Provider(AndroidKeyStoreProvider.NAME, "1.0", "keys only") {
            {
                put("KeyStore." + AndroidKeyStoreProvider.NAME, AndroidKeyStoreProvider.Store.class.getName());
            }
        });
        RsaTokenCipher cipher = new RsaTokenCipher(RuntimeEnvironment.getApplication(), "rsa-after-failure");
        // The full provider is installed only after construction, so the key must be made on first
        // use rather than in the constructor.
        AndroidKeyStoreProvider.install();
        assertEquals("secret", cipher.decrypt(cipher.encrypt("secret")));
    }
}
