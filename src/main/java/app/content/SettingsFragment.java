package app.content;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalsano.android.mobile2.AccountListingActivity;
import com.dalsano.android.mobile2.R;
import app.util.LocaleUtil;
import app.util.PushTopicSync;

/**
 * Settings screen that shows the selected language, opens the account list, shows the version, and
 * restarts the app when the language changes.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String localeKey;
    private String authenticatorKey;
    private String versionKey;

    public SettingsFragment() {
        // localeKey is also compared against changed keys in onSharedPreferenceChanged, so it must
        // match the stored language key.
        localeKey = "LOCALE";
        authenticatorKey = "AUTHENTICATOR";
        versionKey = "VERSION";
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, M().getDisplayMetrics());
    }

    @Override
    public void F0() {
        super.F0();
        // Paired with the registration in K0, so change events only arrive between K0 and F0.
        L1().y().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void K0() {
        super.K0();
        L1().y().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void P1(Bundle savedInstanceState, String rootKey) {
        H1(R.xml.settings);

        Preference localePreference = l(localeKey);
        String selectedCode = LocaleUtil.getSelectedLanguageCode(y());
        // Stays null when no code is selected or the code is missing from the list.
        String descriptionOfSelectedCode = null;
        if (null != selectedCode) {
            String[] langCodes = M().getStringArray(R.array.supported_languages_code);
            String[] langLabels = M().getStringArray(R.array.supported_languages);
            // The two arrays are read as parallel: label i describes code i.
            for (int i = 0; i < langCodes.length; ++i) {
                if (langCodes[i].equals(selectedCode)) {
                    descriptionOfSelectedCode = langLabels[i];
                    break;
                }
            }
        }
        localePreference.q0(descriptionOfSelectedCode);


        Preference authenticatorPreference = l(authenticatorKey);
        authenticatorPreference.o0(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                C1(new Intent(y(), AccountListingActivity.class));
                return true;
            }
        });

        String formatString = S(R.string.settings_versionTitle);
        String versionName = "3.10.0";
        String revision = "7ed6130d";
        // The format string receives the version name first, then the revision.
        String versionStr = String.format(formatString,versionName, revision);
        Preference versionPreference = l(versionKey);
        versionPreference.s0(versionStr);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (localeKey.equals(key)) {
            // The push topic sync is flagged before the restart, so the new language is picked up
            // afterwards.
            PushTopicSync.getInstance().setNeedsSync(true);

            // restart activity to take effect
            restartApp();
        }
    }


    private void restartApp() {
        Activity activity = r();
        // With no activity or no launch intent, nothing restarts.
        if (null == activity) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(activity.getPackageName());
        if (null == i) {
            return;
        }
        // CLEAR_TASK together with NEW_TASK relaunches the launch activity in a fresh task,
        // dropping the current back stack.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
        flags|= Intent.FLAG_ACTIVITY_NEW_TASK;
        C1(i.addFlags(flags));
        activity.finish();
    }

    private void applyDividerStyle() {
        Drawable divider = new ColorDrawable(ContextCompat.getColor(y(), R.color.separator_color));
        U1(divider);
        // Example: 1 dp at density 1.5 gives 1.5 px, which the cast truncates to 1.
        int height = (int) dpToPx(1.0f);
        V1(height);
    }

    @Override
    public void O0(View view, Bundle savedInstanceState) {
        super.O0(view, savedInstanceState);
        applyDividerStyle();
    }
}
