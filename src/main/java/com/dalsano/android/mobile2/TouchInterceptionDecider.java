/*
 * Lets callers veto BoomDrawerLayout's touch interception for each motion event.
 */
package com.dalsano.android.mobile2;

import android.view.MotionEvent;

public interface TouchInterceptionDecider {
    boolean shouldBlockInterception(MotionEvent event);
}
