/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist. It plays nothing.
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
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private final List<AbstractYouTubePlayerListener> playerListeners = new ArrayList<>();
    private boolean fullScreen;

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            calls.add("loadVideo " + videoId + " " + startSeconds);
        }

        @Override
        public boolean addListener(final AbstractYouTubePlayerListener listener) {
            calls.add("addListener");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerListeners.contains(listener)) {
                        listener.onReady();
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

    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        calls.add("initialize " + handleNetworkEvents);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInitSuccess(player);
            }
        });
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return fullScreenListeners.add(listener);
    }

    /** Tells the listeners once, also when a listener calls it again. */
    public void enterFullScreen() {
        setFullScreen(true);
    }

    public void exitFullScreen() {
        setFullScreen(false);
    }

    private void setFullScreen(boolean enter) {
        if (fullScreen == enter) {
            return;
        }
        fullScreen = enter;
        calls.add(enter ? "enterFullScreen" : "exitFullScreen");
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(fullScreenListeners)) {
            if (enter) {
                listener.onYouTubePlayerEnterFullScreen();
            } else {
                listener.onYouTubePlayerExitFullScreen();
            }
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void release() {
        calls.add("release");
        playerListeners.clear();
        fullScreenListeners.clear();
    }
}
