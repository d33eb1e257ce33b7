/*
 * Checks the settings page inside a PageHost. A stored language code shows as the language
 * summary, the version title is formatted from the version name and a commit string, and the
 * authenticator entry opens AccountListingActivity. Changing the language is then followed through
 * the stored code, the push-topic sync flag, a task-clearing restart of the launch activity and a
 * MainActivity built from that restart intent.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.util.LocaleUtil;

import com.dalsano.android.mobile2.AccountListingActivity;
import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void languageAuthenticatorAndVersion() throws Exception {
        // The code is stored before the page is created, so the summary shows entry 1 of
        // supported_languages, the entry this test expects for zh.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("LOCALE", "zh").commit();
        SettingsFragment page = new SettingsFragment();
        PageHost host = PageHost.show(page, true);
        ListPreference language = page.findPreference("LOCALE");
        assertEquals(host.getResources().getStringArray(R.array.supported_languages)[1], language.getSummary());
        assertEquals(String.format(host.getString(R.string.settings_versionTitle), "3.10.0", "7ed6130d"),
                page.findPreference("VERSION").getTitle());

        page.findPreference("AUTHENTICATOR").performClick();
        assertEquals(AccountListingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Picking a language stores it, flags the push topics for a re-sync and restarts the app.
        language.setValue("gb");
        assertEquals("gb", LocaleUtil.getLanguageCode(host));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("PUSH_TOPICS_NEED_SYNC_PREFERENCE_KEY", false));
        Intent restart = shadowOf(host).getNextStartedActivity();
        assertEquals(host.getPackageManager().getLaunchIntentForPackage(host.getPackageName()).getComponent(), restart.getComponent());
        // The restart intent clears the old task and starts a new one, and the settings host
        // itself is finishing.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(host.isFinishing());

        // The restarted app shows its own text in simplified Chinese: the home page's Login button.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Runs the main-looper tasks posted up to 600 ms ahead before the button text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("登录", ((TextView) main.findViewById(R.id.loginButton)).getText().toString());
    }
}
