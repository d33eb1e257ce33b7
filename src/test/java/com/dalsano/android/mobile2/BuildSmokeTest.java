package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesLoad() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals("Dalsano", c.getString(R.string.app_name));
    }
}
