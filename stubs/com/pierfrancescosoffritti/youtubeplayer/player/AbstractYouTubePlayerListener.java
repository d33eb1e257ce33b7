/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

/** Override what you need. */
public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }
}
