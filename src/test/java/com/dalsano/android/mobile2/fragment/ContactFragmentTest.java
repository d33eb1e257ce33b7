/*
 * Tests ContactUsActivity under Robolectric. The two hotline views start ACTION_DIAL with tel:
 * numbers. The map button starts a geo: search, and when starting it fails, the activity opens its
 * language-specific contact-us page in a browser instead. Robolectric's checkActivities switch
 * decides whether starting an intent that no app resolves throws.
 */
package com.dalsano.android.mobile2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalsano.android.mobile2.ContactUsActivity;
import com.dalsano.android.mobile2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.LocaleUtil;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    @Test
    public void contactUsActivityHotlinesDialAndMapFallsBackToContactPage() {
        ContactUsActivity activity = Robolectric.setupActivity(ContactUsActivity.class);
        activity.findViewById(R.id.csHotline).performClick();
        // getNextStartedActivity takes the intent off the queue, so each later call sees the next
        // start.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1-5550100", dial.getDataString());
        activity.findViewById(R.id.dealingHotline).performClick();
        assertEquals("tel:+1-5550199", shadowOf(activity).getNextStartedActivity().getDataString());

        // Only a browser is installed: starting the map throws, so the contact-us page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The expected page depends on the language code that LocaleUtil reports for the activity.
        String page = "https://www.broker.example/" + LocaleUtil.getLanguageCode(activity) + "/contact_us/";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // The browser resolves only this exact ACTION_VIEW intent for the page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        activity.findViewById(R.id.mapButton).performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        // Nothing follows the page, so the click recorded exactly one start.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a map app, the geo: search opens instead.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The query is URL-encoded: spaces become + and the parentheses become %28 and %29.
        assertEquals("geo:0,0?z=16&q=Example+Brokerage+%28Head+Office%29", map.getDataString());
    }
}
