/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist, under the minified names it calls them. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

/** The player (YouTubePlayer). */
public interface c_2 {
    /** loadVideo(videoId, startSeconds) */
    void d(String videoId, float startSeconds);

    /** addListener */
    boolean c(a_2 listener);
}
