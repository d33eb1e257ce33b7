package app.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app language: the code stored under "LOCALE" by the settings screen ("en", "zh" for
 * traditional Chinese, "gb" for simplified Chinese), else the one matching the device's language.
 */
public class LocaleUtil {

    /** The code chosen in the settings, or null when none has been chosen. */
    public static String getSelectedLanguageCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("LOCALE", null);
    }

    /** The chosen code, or else "zh"/"gb" for a traditional/simplified Chinese device and "en". */
    public static String getLanguageCode(Context context) {
        String selected = getSelectedLanguageCode(context);
        if (selected != null) {
            return selected;
        }
        Locale device = Locale.getDefault();
        if (!device.getLanguage().equals("zh")) {
            return "en";
        }
        boolean simplified = device.getScript().equals("Hans") || device.getCountry().equals("CN") || device.getCountry().equals("SG");
        return simplified ? "gb" : "zh";
    }

    private static Locale getLocale(Context context) {
        switch (getLanguageCode(context)) {
            case "zh":
                return Locale.TRADITIONAL_CHINESE;
            case "gb":
                return Locale.SIMPLIFIED_CHINESE;
            default:
                return Locale.ENGLISH;
        }
    }

    /** Sets the app language on the configuration and returns it. */
    public static Configuration applyLocale(Context context, Configuration configuration) {
        configuration.setLocale(getLocale(context));
        return configuration;
    }

    /** A context on the base one whose resources use the app language. */
    public static Context wrapContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        return base.createConfigurationContext(applyLocale(base, configuration));
    }
}
