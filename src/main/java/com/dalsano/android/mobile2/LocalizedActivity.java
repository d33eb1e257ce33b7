/*
 * A base activity that applies the app's locale: attachBaseContext passes an empty Configuration
 * to applyOverrideConfiguration, where LocaleUtil.applyLocale fills it in before the superclass
 * applies it.
 */
package com.dalsano.android.mobile2;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import app.util.LocaleUtil;

public class LocalizedActivity extends AppCompatActivity {
    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        configuration = LocaleUtil.applyLocale(this.getBaseContext(), configuration);
        super.applyOverrideConfiguration(configuration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applyOverrideConfiguration(new Configuration());
    }
}
