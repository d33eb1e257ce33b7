package com.dalsano.android.mobile2;

import androidx.core.content.FileProvider;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;

import java.lang.reflect.Field;
import java.util.Map;

/** Forgets what the app keeps in static fields, which Robolectric carries from one test to the next. */
public final class StaticState {
    /** FileProvider caches each authority's roots, and every test has its own files directory. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A database left by an earlier test's application is not reused. */
    public static void forgetDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
