package builder;

import android.content.Context;
import android.text.TextUtils;

import app.totp.OtpGenerator;

import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.R;

import model.Account;

/**
 * Checks an account entered by the user and encrypts its secret key for storage.
 */
public class AccountBuilder {
    private final Account account;

    public AccountBuilder(Account account) {
        this.account = account;
    }

    /**
     * @throws InvalidAccountException with a message for the user if the name is blank or the
     *                                 secret key is not a usable Base32 key
     */
    public Account build(Context context) throws InvalidAccountException {
        if (account.getName() == null || TextUtils.isEmpty(account.getName().trim())) {
            throw new InvalidAccountException(context.getString(R.string.invalid_account));
        }
        try {
            String secret = account.getSecret();
            OtpGenerator.generateTotp(secret, 0, 6);
            account.setKey(new RsaTokenCipher(context, Account.KEY_ALIAS).encrypt(secret));
            account.setSecretKeyEncrypted(true);
        } catch (IllegalArgumentException e) {
            throw new InvalidAccountException(context.getString(R.string.invalid_secretkey));
        } catch (RsaTokenCipher.RsaCipherException e) {
            throw new InvalidAccountException(e.getMessage());
        }
        return account;
    }

    public static class InvalidAccountException extends Exception {
        public InvalidAccountException(String message) {
            super(message);
        }
    }
}
