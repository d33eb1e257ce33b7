/*
 * A DrawerLayout whose touch interception a TouchInterceptionDecider can veto for each event;
 * while it blocks, events go to the children instead of starting a drawer drag.
 */
package com.dalsano.android.mobile2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class BoomDrawerLayout extends DrawerLayout {
    private TouchInterceptionDecider interceptionDecider = null;

    public BoomDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean blocked = interceptionDecider != null && interceptionDecider.shouldBlockInterception(ev);
        // With no decider this behaves like a plain DrawerLayout; when blocked, super is not
        // consulted.
        return !blocked && super.onInterceptTouchEvent(ev);
    }

    /**
     * Passing null restores plain DrawerLayout behavior.
     */
    public void setInterceptionDecider(final TouchInterceptionDecider interceptionDecider) {
        this.interceptionDecider = interceptionDecider;
    }
}
