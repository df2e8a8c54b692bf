/*
 * Tests Audio334934_PlaylistManager's save, expand, load and cancel handling by sending it intents
 * through ServiceHost, then checking the recorded broadcasts, the stored status and the current
 * playlist. Each test gets a fresh host and a current playlist "id7" with non-default playback
 * settings (repeat 2, track 1, shuffle on, position 1234). These settings let assertPlaylist tell
 * whether an expand or a save-and-load round trip keeps them. tearDown destroys both services and
 * removes the recorder, so one test's receivers and broadcasts never reach the next test.
 */
package com.mr.crazy.rivaljo2019;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mr.crazy.rivaljo2019.Audio334934_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id7", "Mine");
        builder.repeatMode = 2;
        builder.currentTrack = 1;
        builder.shuffle = true;
        builder.trackPosition = 1234;
        setCurrentPlaylist(builder.build());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The cancel test passes null here, so the filename extra is present and holds null.
     */
    private void handle(String action, String fName) throws Exception {
        host.start(host.playlists, new Intent(action).putExtra(EXTRA_FILENAME, fName));
    }

    /**
     * Reads the status extra of the newest broadcast whose action ends in the given name; if none
     * was recorded, last returns null and this throws NullPointerException.
     */
    private String lastStatus(String broadcast) {
        return host.last(broadcast).getStringExtra(EXTRA_STATUS);
    }

    private void expand() throws Exception {
        host.start(host.playlists, ServiceHost.expandIntent("p1"));
    }

    private static void assertPlaylist(Playlist p) {
        assertEquals("id7", p.id);
        assertEquals("Mine", p.title);
        // The list comparison boxes each field, so trackPosition must box to Long for 1234L to
        // match.
        assertEquals(Arrays.asList(2, 1, true, 1234L), Arrays.asList(p.repeatMode, p.currentTrack, p.shuffle, p.trackPosition));
        assertEquals(2, p.tracks.size());
        Playlist.Track track = p.tracks.get(1);
        assertEquals(Arrays.asList("track2.mp3", "Track 2", "Second track", "audio"),
                Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void expandAddsBundledTracksKeepsPlaybackAndSaves() throws Exception {
        expand();

        assertPlaylist(getCurrentPlaylist());
        // The expanded playlist must be the very object that AudioService.playlist holds, not an
        // equal copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // Saving after the expand must add exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals("id7", host.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistManagerStatus.SAVED, readStatus(host.app));

        // With no current playlist the expand must fail with ERROR_EXPANDING and still clear its
        // expanding flag.
        setCurrentPlaylist(null);
        expand();
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        assertFalse(isExpanding(host.app));
    }

    @Test
    public void saveWritesFileAndRejectsEmptyName() throws Exception {
        handle(ACTION_SAVE, "p2");
        assertEquals("p2", host.last("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistManagerStatus.SAVED, readStatus(host.app));

        // An empty file name must be refused with ERROR_SAVING and leave no save or expand marked
        // as running.
        handle(ACTION_SAVE, "");
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertFalse(isSavingOrExpanding(host.app));
    }

    @Test
    public void loadReadsBackWhatWasSaved() throws Exception {
        expand();
        setCurrentPlaylist(null);
        host.start(host.playlists, createLoadIntent(host.app, "p1"));

        assertPlaylist(getCurrentPlaylist());
        assertEquals("id7", host.last("PLAYLIST_LOADED").getStringExtra(EXTRA_PLAYLIST_ID));
        // A successful load leaves the stored status FRESH, replacing the SAVED status left by the
        // expand.
        assertEquals(PlaylistManagerStatus.FRESH, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadRejectsStaleAndMissingFiles() throws Exception {
        handle(ACTION_SAVE, "p3");
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age given to the load,
        // so the load must report STALE and leave the current playlist null.
        Thread.sleep(20);
        setCurrentPlaylist(null);
        host.start(host.playlists, new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "p3")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        assertNull(getCurrentPlaylist());

        host.start(host.playlists, createLoadIntent(host.app, "missing"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, readStatus(host.app));
    }

    @Test
    public void cancelEndsTheNextLoad() throws Exception {
        handle(ACTION_SAVE, "p4");
        // The cancel is sent before any load is running, and the test expects it to end the next
        // load with CANCELLED_LOADING.
        handle(ACTION_CANCEL, null);
        host.start(host.playlists, createLoadIntent(host.app, "p4"));

        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, readStatus(host.app));
    }
}
