/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. The action of each incoming intent picks a branch in onHandleIntent.
 * Load reads a private file and may reject it as stale. Expand rebuilds the current playlist with
 * tracks taken from resource string arrays, then can save the result. Save writes the current
 * playlist to a file. A loaded or expanded playlist is kept in a static field that callers share.
 * Each status change is also written to shared preferences, so other components can poll progress
 * through readStatus. A cancel intent is handled in onStartCommand on the main thread by setting
 * flags that the worker checks.
 */
package com.mr.crazy.rivaljo2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mr.crazy.rivaljo2019.Playlist.PlaylistFile.State.BROKEN;
import static com.mr.crazy.rivaljo2019.Playlist.PlaylistFile.State.CANCELLED;
import static com.mr.crazy.rivaljo2019.Playlist.PlaylistFile.State.FINISHED;
import static com.mr.crazy.rivaljo2019.Playlist.PlaylistFile.State.STARTED;
import static com.mr.crazy.rivaljo2019.Playlist.PlaylistFile.State.WRITING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.CANCELLED_EXPANDING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.CANCELLED_LOADING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.ERROR_EXPANDING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.ERROR_LOADING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.ERROR_SAVING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.EXPANDED;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.EXPANDING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.FRESH;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.LOADING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.NOT_FOUND;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.SAVED;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.SAVING;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.STALE;
import static com.mr.crazy.rivaljo2019.PlaylistManagerStatus.UNKNOWN;

public class Audio334934_PlaylistManager
        extends IntentService {
    /**
     * Mirrors the last setStatus value. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Set only by a cancel intent in onStartCommand and never reset here, so once set it marks
     * every later load or expand on this instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * File being read or written by the worker. The main thread replaces its state with CANCELLED
     * to signal cancellation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the running expand, kept in a field so onStartCommand and onDestroy can cancel it
     * while the worker is busy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and it is the input to expand and save.
     */
    private static Playlist currentPlaylist;


    /**
     * Builds an explicit intent for this service that loads the named file.
     */
    static Intent createLoadIntent(Context ctx, String fName) {
        Intent res =
                new Intent(ACTION_LOAD, null, ctx,
                        Audio334934_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, fName);
        // Zero turns off the staleness check, so an explicit load accepts a file of any age.
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }

    /**
     * Callers read the playlist here after a loaded or expanded broadcast.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every action and broadcast name starts with this prefix, so they do not clash with other
     * apps' actions.
     */
    private static final String ACTION_PREFIX = "com.mr.crazy.rivaljo2019.Audio334934.PlaylistManager.";

    static final String
            ACTION_LOAD    = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE    = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    static final String
            BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different prefix from actions. Only the exact key strings must match
     * between sender and receiver.
     */
    private static final String EXTRA_PREFIX =
            "com.mr.crazy.rivaljo2019.PlaylistManager.";
    static final String
            EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * PLAYLISTMANAGER names the shared-preferences file that holds the persisted status under
     * KEY_STATUS.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PLAYLISTMANAGER = "com.mr.crazy.rivaljo2019.Audio334934.PlaylistManager",
            KEY_STATUS = "STATUS";

    public Audio334934_PlaylistManager() {
        super("Audio334934_PlaylistManager");
        // Set in memory only. Preferences keep the previous value until the first setStatus call.
        status = UNKNOWN;
    }

    /**
     * Rejects a null playlist or an empty name with ERROR_SAVING. Otherwise it writes to an
     * app-private file, replacing its contents, and moves the file state from WRITING to FINISHED,
     * or to BROKEN on failure.
     */
    private void savePlaylist(Playlist p, String fName) {
        if (p == null || fName == null || "".equals(fName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fName, null);
            return;
        }

        setStatus(SAVING);
        playlistFile = new Playlist.PlaylistFile(p);

        // This outer catch also receives IOExceptions thrown by open, flush or close, not only by
        // write.
        try {
            playlistFile.state = WRITING;
            DataOutputStream ofStream = null;
            try {
                ofStream = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fName, Context.MODE_PRIVATE)));
                playlistFile.write(ofStream);
                playlistFile.state = FINISHED;
            } catch (IOException e) {
                playlistFile.state = BROKEN;
                throw e;
            } finally {
                // The finally block flushes and closes even after a failed write. A failure there
                // replaces any earlier exception.
                if (ofStream != null) {
                    ofStream.flush();
                    ofStream.close();
                }
            }
            setStatus(SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fName);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here keeps a successful save off the error path below, which is reached
            // only by an exception.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(fName, null);
    }

    /**
     * This is the same string as ACTION_PREFIX, the prefix of every action and broadcast.
     */
    public static String getActionPrefix() {
        return PLAYLISTMANAGER + ".";
    }

    /**
     * Returns null in every case except a fresh, complete read. When the read is cancelled or the
     * file is BROKEN, it returns null without changing the status, so the caller still sees
     * LOADING.
     */
    private Playlist loadPlaylist(String fName,
                                  long maxAgeMs) {
        playlistFile = new Playlist.PlaylistFile();

        Playlist res = null;
        try {
            // The time is taken before the read, so reading time does not add to the file's age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, fName);
            if (!playlistFile.isCancelled()
                    && playlistFile.state != BROKEN) {
                long age = now - playlistFile.timestamp;
                // Example: with maxAgeMs of 86,400,000 (one day) and a file written 90,000,000 ms
                // ago, age exceeds the limit and the result is STALE. A timestamp in the future
                // gives a negative age and is also treated as stale.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(STALE);
                    res = null;
                } else {
                    res = new Playlist(playlistFile, this);
                    setStatus(FRESH);
                    // AudioService gets the playlist here, before the caller checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(res);
                }
            }
        } catch (FileNotFoundException f) {
            setStatus(NOT_FOUND);
            res = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
            res = null;
        }
        return res;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
        PlaylistManagerStatus res = UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String s = prefs.getString(KEY_STATUS,
                    res.name());
            res = PlaylistManagerStatus.valueOf(s);
        }
        return res;
    }

    /**
     * These helpers read the persisted status, so they work from any context without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = readStatus(ctx);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = readStatus(ctx);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast can use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When no save is running, a file still being read or written is marked CANCELLED. A save
        // in progress is left unmarked.
        if (status != SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == STARTED
                        || playlistFile.state == WRITING) {
                    playlistFile.state = CANCELLED;
                }
            }
        }
        // Only a builder that is still running is cancelled.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.STARTED
                    || playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.EXPANDING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Load sets LOADING first, so pollers see progress before the file is opened.
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            String fName = intent.getStringExtra(EXTRA_FILENAME);
            // one day by default
            long maxAgeMs
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist res = null;
            if (fName == null || "".equals(fName)) {
                setStatus(ERROR_LOADING);
                broadcastError(fName, null);
            } else {
                res = loadPlaylist(fName, maxAgeMs);
                // Any of the three cancellation signals overrides the result, even when a playlist
                // was read and already passed to AudioService.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(fName, null);
                } else if (res != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful load.
                    currentPlaylist = res;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            res.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the read was broken or cancelled.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            Playlist current = currentPlaylist, expanded = null;
            // Expand needs a playlist that is already loaded. Without one it fails at once.
            if (current == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String pId = current.id;
            // Each missing resource id defaults to 0.
            int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    typesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fName = intent.getStringExtra(EXTRA_FILENAME);

            // A null name passes the empty check here, and savePlaylist later rejects it with
            // ERROR_SAVING.
            boolean save = !"".equals(fName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
            Resources res = null;
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, current.id);
            } else if ((res = getResources()) != null) {
                playlistExpander =
                        new Playlist.PlaylistBuilder(current.id,
                                current.title);
                String[] tracks = res.getStringArray(tracksResId),
                        titles = res.getStringArray(titlesResId),
                        descriptions = res.getStringArray(descriptionsResId),
                        types = res.getStringArray(typesResId);
                // Playback settings are copied across so the expanded playlist keeps the current
                // track, position, shuffle and repeat mode.
                playlistExpander.repeatMode = current.repeatMode;
                playlistExpander.currentTrack = current.currentTrack;
                playlistExpander.shuffle = current.shuffle;
                playlistExpander.trackPosition = current.trackPosition;
                expanded = playlistExpander.addTracks(tracks, titles, descriptions, types).build();
            }

            // Cancellation is checked after the build because a cancel can arrive while tracks are
            // being added.
            if (playlistExpander != null
                    && playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, pId);
            } else if (expanded != null) {
                setStatus(EXPANDED);
                // The expanded broadcast goes out before any save, so listeners see EXPANDED even
                // if the save later fails.
                AudioService.onPlaylistExpanded(expanded);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                if (save) {
                    savePlaylist(expanded, fName);
                }
            } else {
                // This runs when getResources returned null or the build produced no playlist.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, pId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current at this moment, which may be one produced by an
            // earlier load or expand.
            setStatus(SAVING);
            Playlist p = currentPlaylist;
            String fName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, fName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy with an earlier intent.
        if (intent != null) {
            String action  = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to the superclass and queued, but
                // onHandleIntent does nothing with it.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistManagerStatus st) {
        status = st;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor =
                    prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(KEY_STATUS, st.name());
                prefEditor.commit();
            }
        }
    }

    private void broadcastError(String fName,
                                String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must set it first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
