/*
 * Tests the otpauth link parser and the TOTP generator against fixed inputs. OtpAuthUrl.parse
 * reads a Uri and throws MalformedURLException for any link it refuses. toAccount turns the parsed
 * link into an Account with an issuer, a name and a normalized secret. The generator test feeds
 * TotpCounter, which maps milliseconds to 30 s step counters, into OtpGenerator on the RFC 6238
 * seed.
 */
package app.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.net.MalformedURLException;

import model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpAuthUrlTest {
    /** RFC 6238's SHA-1 seed "12345678901234567890" in Base32, written as users type it. */
    private static final String RFC_SECRET = "gezd gnbv gy3t qojq gezd gnbv gy3t qojq";

    @Test
    public void parsesIssuerFromLabelOrQuery() throws Exception {
        // When the label has an issuer before the colon, that prefix becomes the issuer and the
        // text after it becomes the name.
        Account account = OtpAuthUrl.parse(Uri.parse("otpauth://totp/Acme:alice@example.com?secret=JBFHX9CSUMMI2IFV")).toAccount();
        assertEquals("Acme", account.getIssuer());
        assertEquals("alice@example.com", account.getName());
        assertEquals("JBFHX9CSUMMI2IFV", account.getSecret());

        // An uppercase scheme with another name still parses. The secret is normalized by dropping
        // the hyphen, the space and the percent-encoded padding and by uppercasing. With no issuer
        // in the label, the issuer query parameter is used.
        account = OtpAuthUrl.parse(Uri.parse("BOOMAUTH://totp/bob?secret=jbsw-y3dp%20ehpk3pxp%3D&issuer=Broker")).toAccount();
        assertEquals("Broker", account.getIssuer());
        assertEquals("bob", account.getName());
        assertEquals("JBFHX9CSUMMI2IFV", account.getSecret());
    }

    @Test
    public void refusesMissingOrBadSecretAndOtherSchemes() {
        // Refused in turn: a link with no secret, a secret containing 1 (outside the Base32
        // alphabet), the hotp type and the https scheme.
        for (String uri : new String[]{"otpauth://totp/Acme:alice", "otpauth://totp/Acme:alice?secret=JBSWY3D1",
                "otpauth://hotp/Acme:alice?secret=JBFHX9CSUMMI2IFV", "https://totp/Acme:alice?secret=JBFHX9CSUMMI2IFV"}) {
            try {
                OtpAuthUrl.parse(Uri.parse(uri));
                fail(uri);
            } catch (MalformedURLException expected) {
            }
        }
    }

    @Test
    public void generatesRfc6238Values() {
        TotpCounter counter = new TotpCounter(30);
        String secret = OtpGenerator.normalizeSecret(RFC_SECRET);
        // 1111111109000 ms in 30 s steps gives counter 37037036, here with 8 digits.
        assertEquals("07081804", OtpGenerator.generateTotp(secret, counter.getCounter(1111111109_000L), 8));
        assertEquals("287082", OtpGenerator.generateTotp(secret, counter.getCounter(59_999L), 6));
        // 60000 ms is exactly 2 steps, so a step boundary belongs to the new step, while 59999 ms
        // still gives step 1.
        assertEquals(2, counter.getCounter(60_000L));
        // 75000 ms is 15 s into the 30 s step that starts at 60000, so half of that step is left.
        assertEquals(0.5f, counter.getRemainingFraction(75_000L), 1e-6);
    }
}
