/*
 * Checks that an interception decider set on BoomDrawerLayout overrides DrawerLayout's own choice.
 * A 600x800 layout holds full-size content and a 200-pixel start drawer. A tap at (400,400) is
 * left to the content while the drawer is closed and intercepted once the drawer is open. After a
 * decider that returns true is set, the same tap is no longer intercepted.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoomDrawerLayoutTest {
    @Test
    public void deciderKeepsTouchFromOpenDrawer() {
        BoomDrawerLayout layout = new BoomDrawerLayout(RuntimeEnvironment.getApplication(), null);
        layout.addView(new View(layout.getContext()), new DrawerLayout.LayoutParams(-1, -1));
        // The drawer spans x 0 to 200, so the tap at x 400 lands beside it, on the scrim area once
        // the drawer is open.
        layout.addView(new View(layout.getContext()), new DrawerLayout.LayoutParams(200, -1, Gravity.START));
        layout.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 600, 800);
        long now = SystemClock.uptimeMillis();
        MotionEvent tapOnScrim = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 400, 0);

        // Plain DrawerLayout behaviour: a tap is left to the content while the drawer is closed,
        // and intercepted on the scrim beside the open drawer.
        assertFalse(layout.onInterceptTouchEvent(tapOnScrim));
        // Opening without animation plus one computeScroll puts the drawer in its open state
        // without running the looper.
        layout.openDrawer(Gravity.START, false);
        layout.computeScroll();
        assertTrue(layout.onInterceptTouchEvent(tapOnScrim));
        layout.setInterceptionDecider(event -> true);
        assertFalse(layout.onInterceptTouchEvent(tapOnScrim));
    }
}
