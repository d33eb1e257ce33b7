/*
 * Stand-in for the old android-youtube-player library (package
 * com.pierfrancescosoffritti.youtubeplayer.player), which no reachable registry serves. Only the
 * members VideoFragment calls exist, under the minified names it calls them. It plays nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player;

/** YouTubePlayerInitListener */
public interface f_2 {
    /** onInitSuccess */
    void a(c_2 player);
}
