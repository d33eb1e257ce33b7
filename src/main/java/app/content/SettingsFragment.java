/*
 * Builds the settings screen from R.xml.settings. It shows the selected language's label as a
 * summary, opens AccountListingActivity from the authenticator entry and titles the version entry
 * from a format string. Preference changes are received only between onResume and onPause. A
 * language change flags push topics for re-sync and relaunches the app's task so the new locale
 * takes effect.
 */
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

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String localeKey;
    private String authenticatorKey;
    private String versionKey;

    /**
     * These keys must match the keys in R.xml.settings; otherwise findPreference returns null and
     * the calls made on its result throw.
     */
    public SettingsFragment() {
        localeKey = "LOCALE";
        authenticatorKey = "AUTHENTICATOR";
        versionKey = "VERSION";
    }

    /**
     * Converts using the display density. Example: 1 dp at density 2.0 gives 2.0 px.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so change events only arrive between onResume and onPause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // The code and label arrays are paired by index, so a match at index i gives
        // langLabels[i]. If no code is selected or none matches, the summary is set to null.
        Preference localePreference = findPreference(localeKey);
        String selectedCode = LocaleUtil.getSelectedLanguageCode(getContext());
        String descriptionOfSelectedCode = null;
        if (null != selectedCode) {
            String[] langCodes = getResources().getStringArray(R.array.supported_languages_code);
            String[] langLabels = getResources().getStringArray(R.array.supported_languages);
            for (int i = 0; i < langCodes.length; ++i) {
                if (langCodes[i].equals(selectedCode)) {
                    descriptionOfSelectedCode = langLabels[i];
                    break;
                }
            }
        }
        localePreference.setSummary(descriptionOfSelectedCode);


        Preference authenticatorPreference = findPreference(authenticatorKey);
        authenticatorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getContext(), AccountListingActivity.class));
                return true;
            }
        });

        // The template receives the version name first and the revision second.
        String formatString = getString(R.string.settings_versionTitle);
        String versionName = "3.10.0";
        String revision = "7ed6130d";
        String versionStr = String.format(formatString,versionName, revision);
        Preference versionPreference = findPreference(versionKey);
        versionPreference.setTitle(versionStr);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the locale key triggers work; changes to every other key are ignored.
        if (localeKey.equals(key)) {
            PushTopicSync.getInstance().setNeedsSync(true);

            // restart activity to take effect
            restartApp();
        }
    }


    /**
     * Returns quietly when detached or when no launch intent exists. CLEAR_TASK with NEW_TASK
     * replaces the whole task with a fresh launch activity, and the current activity is then
     * finished.
     */
    private void restartApp() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(activity.getPackageName());
        if (null == i) {
            return;
        }
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
        flags|= Intent.FLAG_ACTIVITY_NEW_TASK;
        startActivity(i.addFlags(flags));
        activity.finish();
    }

    private void applyDividerStyle() {
        Drawable divider = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.separator_color));
        setDivider(divider);
        // The cast truncates. Example: 1 dp at density 2.625 gives 2.625 px, stored as 2.
        int height = (int) dpToPx(1.0f);
        setDividerHeight(height);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The divider style is applied only after super.onViewCreated has run.
        applyDividerStyle();
    }
}
