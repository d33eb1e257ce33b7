/*
 * Tests AppDatabase migration and AccountBuilder validation under Robolectric. Before each test,
 * the keystore provider is installed and the static AppDatabase instance is cleared through
 * StaticState, so initialize opens the file this test wrote. The migration test writes a version-1
 * table by hand with one row whose key is already encrypted. It checks that this row survives and
 * still decrypts, and that a newly built account is stored encrypted and reads back to the same
 * plain secret. DAO calls run through Await.inBackground, which returns each call's result.
 */
package com.dalsano.android.mobile2.persistence.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import biometric.RsaTokenCipher;

import builder.AccountBuilder;

import com.dalsano.android.mobile2.Await;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.StaticState;

import dao.AccountDao;

import java.util.List;

import keystore.AndroidKeyStoreProvider;

import model.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    /**
     * Robolectric gives each test its own application, so this context and its database path
     * belong to the current test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The provider is installed before RsaTokenCipher or AccountBuilder encrypts anything.
        AndroidKeyStoreProvider.install();
        // Without this reset, getInstance could hand back the database of an earlier test's
        // application.
        StaticState.forgetDatabase();
    }


    /**
     * Creates an unsaved account holding the given name and plain secret, as a user would enter
     * them.
     */
    private static Account account(String name, String secret) {
        Account account = new Account();
        account.setIssuer("");
        account.setName(name);
        account.setSecret(secret);
        return account;
    }

    @Test
    public void migratesVersion1AndStoresBuiltAccountsEncrypted() throws Exception {
        // The old row is expected back after initialize, so this path must be the file that
        // AppDatabase opens.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db"), null);
        v1.execSQL("CREATE TABLE accounts (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_name` TEXT NOT NULL, `issuer` TEXT NOT NULL, `key` TEXT NOT NULL)");
        v1.execSQL("CREATE INDEX `index_accounts_user_name` ON `accounts` (`user_name`)");
        v1.execSQL("CREATE INDEX `index_accounts_issuer` ON `accounts` (`issuer`)");
        // The key column holds a secret already encrypted with RsaTokenCipher under
        // Account.KEY_ALIAS, so getSecret must decrypt it back to the plain value.
        v1.execSQL("INSERT INTO accounts (user_name, issuer, key) VALUES (?, ?, ?)",
                new Object[]{"old", "Acme", new RsaTokenCipher(context, Account.KEY_ALIAS).encrypt("GEZDGNBVGY3TQOJQ")});
        // Marking the file as version 1 makes the next open upgrade it from that version.
        v1.setVersion(1);
        v1.close();

        AppDatabase.initialize(context);
        final AccountDao dao = AppDatabase.getInstance().accountDao();
        final Account built = new AccountBuilder(account("alice", "JBFHX9CSUMMI2IFV")).build(context);
        assertTrue(built.isSecretKeyEncrypted());
        // build replaces the plain secret with its encrypted form, so getKey must differ from the
        // input.
        assertNotEquals("JBFHX9CSUMMI2IFV", built.getKey());
        long id = Await.inBackground(() -> dao.insert(built));

        List<Account> all = Await.inBackground(dao::getAll);
        // There are two rows, the migrated one and the new one, and getAll returns the migrated
        // row first.
        assertEquals(2, all.size());
        assertEquals("old", all.get(0).getName());
        assertEquals("GEZDGNBVGY3TQOJQ", all.get(0).getSecret());
        Account saved = Await.inBackground(() -> dao.findById(id));
        assertEquals("alice", saved.getName());
        // The stored key is the same ciphertext that build produced, and getSecret turns it back
        // into the plain input.
        assertEquals(built.getKey(), saved.getKey());
        assertEquals("JBFHX9CSUMMI2IFV", saved.getSecret());
    }

    @Test
    public void refusesBlankNameAndBadKey() {
        // Each case holds a name, a secret and the expected error message: a blank name is refused
        // as an invalid account, and the second secret is refused as an invalid key.
        String[][] cases = {{" ", "JBFHX9CSUMMI2IFV", context.getString(R.string.invalid_account)},
                {"bob", "JBSWY3D1", context.getString(R.string.invalid_secretkey)}};
        for (String[] entry : cases) {
            try {
                new AccountBuilder(account(entry[0], entry[1])).build(context);
                // fail runs only if build returned normally; its message names the case that got
                // through.
                fail(entry[0] + entry[1]);
            } catch (AccountBuilder.InvalidAccountException e) {
                assertEquals(entry[2], e.getMessage());
            }
        }
    }
}
