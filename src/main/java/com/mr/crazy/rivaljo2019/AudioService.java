/*
 * Both callbacks overwrite one volatile field, so the latest playlist handed in wins and other
 * threads read it without locking.
 */
package com.mr.crazy.rivaljo2019;

/**
 * Stand-in for the app's playback service, which is outside this code: it keeps the playlist
 * handed in as the one to play, and plays nothing.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
