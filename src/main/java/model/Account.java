package model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.Startup;

/**
 * A TOTP account of table accounts. The secret key is stored as given by setSecret until
 * AccountBuilder encrypts it with the RSA key pair under KEY_ALIAS.
 */
@Entity(tableName = "accounts", indices = {@Index("user_name"), @Index("issuer")})
public class Account {
    public static final String KEY_ALIAS = "ACCOUNT_SECRET_KEY_ALIAS";

    @PrimaryKey(autoGenerate = true)
    private int id;
    @NonNull
    @ColumnInfo(name = "user_name")
    private String name = "";
    @NonNull
    private String issuer = "";
    @NonNull
    private String key = "";
    @ColumnInfo(name = "is_secret_key_encrypted")
    private boolean secretKeyEncrypted;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /** The stored form of the secret, encrypted when isSecretKeyEncrypted. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isSecretKeyEncrypted() {
        return secretKeyEncrypted;
    }

    public void setSecretKeyEncrypted(boolean secretKeyEncrypted) {
        this.secretKeyEncrypted = secretKeyEncrypted;
    }

    /** Sets the plain Base32 secret. */
    public void setSecret(String secret) {
        key = secret;
        secretKeyEncrypted = false;
    }

    public String getSecret() throws RsaTokenCipher.RsaCipherException {
        return secretKeyEncrypted ? new RsaTokenCipher(Startup.getInstance(), KEY_ALIAS).decrypt(key) : key;
    }
}
