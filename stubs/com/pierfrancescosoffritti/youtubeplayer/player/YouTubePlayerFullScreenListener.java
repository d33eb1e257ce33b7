/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
