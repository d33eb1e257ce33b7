/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist, under the minified names it calls them. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The player view. It records every request in {@link #calls}; initialization and the player's
 * ready event arrive on the main looper, as the real player's do once its page has loaded.
 */
public class YouTubePlayerView extends FrameLayout {
    /** What the view and its player were asked, in order. */
    public final List<String> calls = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<e_2> fullScreenListeners = new ArrayList<>();
    private final List<a_2> playerListeners = new ArrayList<>();
    private boolean fullScreen;

    private final c_2 player = new c_2() {
        @Override
        public void d(String videoId, float startSeconds) {
            calls.add("loadVideo " + videoId + " " + startSeconds);
        }

        @Override
        public boolean c(final a_2 listener) {
            calls.add("addListener");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerListeners.contains(listener)) {
                        listener.d();
                    }
                }
            });
            return playerListeners.add(listener);
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** initialize(initListener, handleNetworkEvents) */
    public void p(final f_2 initListener, boolean handleNetworkEvents) {
        calls.add("initialize " + handleNetworkEvents);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initListener.a(player);
            }
        });
    }

    /** addFullScreenListener */
    public boolean l(e_2 listener) {
        return fullScreenListeners.add(listener);
    }

    /** enterFullScreen: tells the listeners once, also when a listener calls it again. */
    public void n() {
        setFullScreen(true);
    }

    /** exitFullScreen */
    public void o() {
        setFullScreen(false);
    }

    private void setFullScreen(boolean enter) {
        if (fullScreen == enter) {
            return;
        }
        fullScreen = enter;
        calls.add(enter ? "enterFullScreen" : "exitFullScreen");
        for (e_2 listener : new ArrayList<>(fullScreenListeners)) {
            if (enter) {
                listener.a();
            } else {
                listener.e();
            }
        }
    }

    /** isFullScreen */
    public boolean q() {
        return fullScreen;
    }

    public void release() {
        calls.add("release");
        playerListeners.clear();
        fullScreenListeners.clear();
    }
}
