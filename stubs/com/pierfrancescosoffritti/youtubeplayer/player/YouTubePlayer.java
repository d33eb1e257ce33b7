/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

/** The player. */
public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    boolean addListener(AbstractYouTubePlayerListener listener);
}
