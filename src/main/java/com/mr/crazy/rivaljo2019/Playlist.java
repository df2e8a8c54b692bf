/*
 * Holds a playlist in memory and converts it to and from a binary app file. PlaylistFile writes
 * and reads the format, and PlaylistBuilder assembles a playlist from parallel arrays. Both expose
 * a volatile state that another thread may set to CANCELLED. The worker checks that state between
 * tracks, so a long job stops early. copyPlayback is the one place where all four playback fields
 * are set together.
 */
package com.mr.crazy.rivaljo2019;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, its tracks and its playback state.
 */
public class Playlist {
    public static class Track {
        /**
         * Tracks are immutable, so playlists can share them safely.
         */
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id, title;
    int repeatMode, currentTrack;
    boolean shuffle;
    long trackPosition;
    /**
     * The list object itself is final, and the code here only appends to it.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist of a file that was read.
     */
    Playlist(PlaylistFile file, Context context) {
        // file.playlist is set only when read runs to its end, so this must follow a read that
        // reached FINISHED; a cancelled read on a fresh PlaylistFile leaves it null.
        this(file.playlist.id, file.playlist.title);
        copyPlayback(file.playlist.repeatMode, file.playlist.currentTrack, file.playlist.shuffle,
                file.playlist.trackPosition);
        // The Track objects are shared with the file's playlist, not copied.
        tracks.addAll(file.playlist.tracks);
    }

    private void copyPlayback(int repeatMode, int currentTrack, boolean shuffle, long trackPosition) {
        this.repeatMode = repeatMode;
        this.currentTrack = currentTrack;
        this.shuffle = shuffle;
        this.trackPosition = trackPosition;
    }

    /**
     * A playlist in a file: the time it was written, then the playlist. A read stops when its
     * state is set to CANCELLED.
     */
    public static class PlaylistFile {
        public enum State {
            STARTED, WRITING, FINISHED, BROKEN, CANCELLED
        }

        /**
         * volatile, so a cancel set on another thread is seen by the reading thread at its next
         * check.
         */
        volatile State state = State.STARTED;
        /**
         * write sets it to the time of writing, and read sets it to the stored value.
         */
        long timestamp;
        private Playlist playlist;

        /**
         * To read.
         */
        PlaylistFile() {
        }

        /**
         * To write.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Layout: time, id, title, repeatMode, currentTrack, shuffle, trackPosition, track count,
         * then file, title, description and type for each track. read must take the values in this
         * order.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeInt(playlist.repeatMode);
            out.writeInt(playlist.currentTrack);
            out.writeBoolean(playlist.shuffle);
            out.writeLong(playlist.trackPosition);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }

        /**
         * A missing file throws FileNotFoundException, a broken one another IOException.
         */
        void read(Context ctx, String fName) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(fName)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so this reads id before title, as write
                // stored them; the same holds for the playback values and for each track's four
                // strings.
                Playlist p = new Playlist(in.readUTF(), in.readUTF());
                p.copyPlayback(in.readInt(), in.readInt(), in.readBoolean(), in.readLong());
                for (int i = in.readInt(); i > 0; i--) {
                    // A cancel is checked before each track; returning here leaves playlist
                    // unchanged and state CANCELLED, and try-with-resources still closes the
                    // stream.
                    if (isCancelled()) {
                        return;
                    }
                    p.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The playlist is published only after every track is in, and FINISHED is set only
                // if no cancel came in between.
                playlist = p;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            }
        }
    }

    /**
     * Builds a playlist from track arrays, with the playback state set on its fields.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState {
            STARTED, EXPANDING, FINISHED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.STARTED;
        /**
         * The caller sets playback values on these fields, and they reach the playlist only in
         * build.
         */
        int repeatMode, currentTrack;
        boolean shuffle;
        long trackPosition;
        private final Playlist playlist;

        PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * files sets the count, so the other arrays must be at least as long. A cancel stops
         * adding at the next track and keeps those already added: with three files and a cancel
         * after the first, one track stays.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // Every call copies the playback fields and returns the same playlist object, which is
            // complete, or partial after a cancel.
            playlist.copyPlayback(repeatMode, currentTrack, shuffle, trackPosition);
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
