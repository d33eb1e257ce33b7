/*
 * Turns an otpauth or boomauth URI into an issuer, user name and normalized secret, and can copy
 * these into an Account. parse checks scheme and host, takes issuer and user from the first path
 * segment, lets a non-blank issuer query parameter override that issuer, then checks the secret
 * with one trial code. Any failed check ends in an exception, so parse never returns a half-filled
 * instance.
 */
package app.totp;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import model.Account;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

public class OtpAuthUrl {
    private final static String TAG = OtpAuthUrl.class.toString();
    /**
     * Schemes are stored lower case; parse lowercases the incoming scheme before looking it up, so
     * OTPAUTH also matches.
     */
    private static final List<String> SCHEMES = Arrays.asList("otpauth", "boomauth");
    private String issuer;
    private String userName;
    private String secret;

    /**
     * Only parse builds instances, so one obtained from it has passed every check unless a setter
     * later changes a field.
     */
    private OtpAuthUrl() {
    }

    /**
     * @param otpAuthPath an otpauth or boomauth URI with host totp, for example:
     *                    otpauth://totp/Issuer:user?secret=BASE32SECRET&issuer=Issuer
     * @return OtpAuthUrl
     * @throws NullPointerException if otpAuthPath is null
     * @throws MalformedURLException if scheme, host, user name or secret is invalid
     */
    public static OtpAuthUrl parse(final Uri otpAuthPath) throws NullPointerException, MalformedURLException {

        if (otpAuthPath == null)
            throw new NullPointerException("otpAuthPath should not be null");

        final String scheme = otpAuthPath.getScheme();
        Log.d(TAG, "Inside TotpAuthUrlInfo.parse :scheme  = " + scheme);
        if (scheme == null || !SCHEMES.contains(scheme.toLowerCase())) {
            throw new MalformedURLException("Invalid TOTP scheme");
        }

        final String host = otpAuthPath.getHost();
        Log.d(TAG, "Inside TotpAuthUrlInfo.parse :host  = " + host);
        if (host == null || !host.equalsIgnoreCase("totp")) {
            throw new MalformedURLException("Invalid TOTP host");
        }
        String userName = null, issuer = null;


        //parse user and issuer
        try {

            final List<String> pathSegmentList = otpAuthPath.getPathSegments();
            Log.d(TAG, "Inside parse : pathSegmentListLength  = " + pathSegmentList.size());
            for (final String pathSegment : otpAuthPath.getPathSegments()) {
                Log.d(TAG, "Inside TotpAuthUrlInfo.parse : pathSegment  = " + pathSegment);
            }

            // An empty path makes get(0) throw; the catch swallows it and leaves userName null,
            // which the empty check then reports as a missing user name.
            final String userDetails = pathSegmentList.get(0);

            if (userDetails.indexOf(':') == -1) {
                issuer = "";
                userName = userDetails.trim();
            } else {
                // Limit 2 splits at the first colon only: "Acme:me:x" gives issuer "Acme" and user
                // "me:x", while "me" alone gives an empty issuer.
                final String[] userDetailsData = userDetails.split(":", 2);
                issuer = userDetailsData[0].trim();
                userName = (userDetailsData[1].trim());

            }
            Log.d(TAG, "Inside TotpAuthUrlInfo.parse :userName  = " + userName);
        } catch (final Throwable t) {
            //catch all; a missing user name is reported below
        }

        Log.d(TAG, "Inside parse(Uri otpAuthPath) : userName = " + userName);
        if (TextUtils.isEmpty(userName))
            throw new MalformedURLException("missing user name");

        //parse issuer
        final String issuerQueryParam = otpAuthPath.getQueryParameter("issuer");

        Log.d(TAG, "Inside parse(Uri otpAuthPath) : issuer = " + issuerQueryParam);

        // A non-blank issuer query parameter replaces the path issuer, so "Acme:me?issuer=Bank"
        // ends with issuer Bank; a value of only spaces trims to empty and keeps the path issuer.
        if (issuerQueryParam != null) {
            final String issuerQueryValue = issuerQueryParam.trim();
            if (!"".equals(issuerQueryValue))
                issuer = issuerQueryValue;
        }

        if (issuer == null)
            issuer = "";

        //parse secret
        String secret = otpAuthPath.getQueryParameter("secret");
        if (TextUtils.isEmpty(secret))
            throw new MalformedURLException("missing secret key");

        // Upper-cases and strips '=', spaces and hyphens, so "jbsw y3dp-ehpk==" becomes
        // "JBSWY3DPEHPK"; the stored secret is this form.
        secret = OtpGenerator.normalizeSecret(secret);
        try {
            // A trial 6-digit code at moving factor 0 tests the secret; only
            // IllegalArgumentException becomes an invalid-key error, other exceptions leave parse
            // unchanged.
            OtpGenerator.generateTotp(secret, 0, 6);
        } catch (final IllegalArgumentException iae) {
            throw new MalformedURLException("invalid secret key");
        }


        //ignoring other parameters : period, 'otp type'  etc.

        final OtpAuthUrl otpAuthUrl = new OtpAuthUrl();

        otpAuthUrl.setIssuer(issuer);
        otpAuthUrl.setUserName(userName);
        otpAuthUrl.setSecret(secret);

        return otpAuthUrl;
    }

    /**
     * The Account takes the normalized secret checked in parse, not the raw query value.
     */
    public Account toAccount() {
        final Account account = new Account();

        account.setIssuer(getIssuer());
        account.setSecret(secret);
        account.setName(getUserName());

        return account;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getUserName() {
        return userName;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
