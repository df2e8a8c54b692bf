/*
 * Drives one full run under Robolectric through a ServiceHost: a download into the audio cache,
 * then a cache save, then an expand of the bundled playlist arrays saved to the file "playlist",
 * then a load of that file. Each start runs to completion before the next one begins. Afterwards
 * it prints every recorded broadcast and the loaded tracks.
 */
package com.mr.crazy.rivaljo2019;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mr.crazy.rivaljo2019.Audio334934_PlaylistManager.*;

/**
 * The start: mvn -B test -Dtest=AudioExample -Durl=URL downloads URL into the cache and saves the
 * cache, then expands the bundled playlist, saves it, loads it back and prints its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExample {
    private static final String EXTRA = "com.mr.crazy.rivaljo2019.extra.";

    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        // The URL comes from the url system property, so without -Durl this extra holds null.
        host.start(host.cache, new Intent("com.mr.crazy.rivaljo2019.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", System.getProperty("url")));
        host.start(host.cache, new Intent("com.mr.crazy.rivaljo2019.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "audio_cache"));

        setCurrentPlaylist(new Playlist.PlaylistBuilder("bundled", "Bundled tracks").build());
        host.start(host.playlists, ServiceHost.expandIntent("playlist"));
        // Clearing the playlist first means whatever is printed as loaded came from the file, not
        // from the playlist the expand left in memory.
        setCurrentPlaylist(null);
        host.start(host.playlists, createLoadIntent(host.app, "playlist"));

        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }
        Playlist loaded = getCurrentPlaylist();
        System.out.println("Loaded playlist " + (loaded == null ? "none" : loaded.id + ", " + loaded.tracks.size() + " tracks:"));
        for (int i = 0; loaded != null && i < loaded.tracks.size(); i++) {
            Playlist.Track track = loaded.tracks.get(i);
            System.out.println("  " + track.file + "  " + track.title + "  " + track.description + "  " + track.type);
        }
        host.close();
    }
}
