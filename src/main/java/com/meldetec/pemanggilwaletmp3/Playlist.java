/*
 * Holds a playlist's details and tracks, plus two helpers that produce one off the main thread.
 * PlaylistStore reads and writes a versioned binary form in a private file and hands its fields to
 * the Playlist(PlaylistStore, Context) constructor. PlaylistExpander builds a new playlist from
 * parallel arrays and returns it from build. Both keep a volatile state that the worker sets as it
 * goes and the main thread may set to CANCELLED, and both check it between tracks, so a cancel
 * takes effect at the next one.
 */
package com.meldetec.pemanggilwaletmp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist's details and its tracks. Audio142866_PlaylistManager makes one from a PlaylistStore
 * when it loads, and from a PlaylistExpander when it expands.
 */
public class Playlist
{
    public String id = "";
    public String name = "";
    public String description = "";
    public String category = "";
    public String language = "";
    public String artwork = "";
    /**
     * A final reference, filled by addAll in the constructors and in build. Track objects are
     * immutable and shared between copies.
     */
    public final ArrayList<Track> tracks = new ArrayList<Track>();

    /**
     * One entry of each of ACTION_EXPAND's four arrays.
     */
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Used only by PlaylistExpander.build, which sets every field itself.
     */
    private Playlist()
    {
    }

    /**
     * Makes the playlist that the store read. The context is what loadPlaylist hands in; the
     * stored form needs nothing from it.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        id = store.id;
        name = store.name;
        description = store.description;
        category = store.category;
        language = store.language;
        artwork = store.artwork;
        // Copies the list, not the Tracks, so later changes to the store's list do not reach this
        // playlist.
        tracks.addAll(store.tracks);
    }

    /**
     * A playlist's stored form in one of the app's private files. Reads run on the manager's
     * worker thread while its main thread may set state to CANCELLED, hence volatile.
     */
    public static class PlaylistStore
    {
        public enum StoreState
        {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Opens every file this class writes; a file without it is not a playlist store.
         */
        private static final int FORMAT_MARKER = 0x504c5354;
        /**
         * read rejects any other version as FAILED, so a change to the layout in write needs a new
         * number.
         */
        private static final int FORMAT_VERSION = 1;

        public volatile StoreState state = StoreState.IDLE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        String id = "";
        String name = "";
        String description = "";
        String category = "";
        String language = "";
        String artwork = "";
        final ArrayList<Track> tracks = new ArrayList<Track>();

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            category = playlist.category;
            language = playlist.language;
            artwork = playlist.artwork;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and other I/O failures throw too. A file
         * of another format ends FAILED, and a cancel seen between tracks ends the read there.
         */
        public void read(Context context, String filename) throws IOException
        {
            state = StoreState.READING;
            // openFileInput runs before the try, so a missing file throws with state left at
            // READING, not FAILED.
            DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

            try
            {
                // Both ints must match, and on a mismatch the other fields stay untouched. A file
                // shorter than eight bytes throws EOFException instead.
                if (dis.readInt() != FORMAT_MARKER || dis.readInt() != FORMAT_VERSION)
                {
                    state = StoreState.FAILED;
                    return;
                }
                timestamp = dis.readLong();
                id = dis.readUTF();
                name = dis.readUTF();
                description = dis.readUTF();
                category = dis.readUTF();
                language = dis.readUTF();
                artwork = dis.readUTF();
                // A count of 0 yields an empty track list and DONE. Tracks are appended, and read
                // never clears the list.
                int count = dis.readInt();
                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                    {
                        // Returns with the tracks read so far and the state left CANCELLED; the
                        // header fields are already set.
                        return;
                    }
                    tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                if (!isCancelled())
                {
                    state = StoreState.DONE;
                }
            }
            finally
            {
                dis.close();
            }
        }

        /**
         * Writes what read reads, stamped with the time of writing.
         */
        public void write(DataOutputStream dos) throws IOException
        {
            // The new timestamp is kept in this store as well as written to the stream.
            timestamp = System.currentTimeMillis();
            dos.writeInt(FORMAT_MARKER);
            dos.writeInt(FORMAT_VERSION);
            dos.writeLong(timestamp);
            // writeUTF throws NullPointerException on null and UTFDataFormatException past 65535
            // encoded bytes, so every field and track string must be non-null and within that
            // limit.
            dos.writeUTF(id);
            dos.writeUTF(name);
            dos.writeUTF(description);
            dos.writeUTF(category);
            dos.writeUTF(language);
            dos.writeUTF(artwork);
            // dos is neither flushed nor closed here; the caller owns it.
            dos.writeInt(tracks.size());
            for (Track track : tracks)
            {
                dos.writeUTF(track.file);
                dos.writeUTF(track.title);
                dos.writeUTF(track.description);
                dos.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Builds a new playlist with the given details and one track per entry of the four arrays.
     * The manager's main thread may cancel it while expand runs on the worker thread.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Only cancel moves it to CANCELLED, and expand never leaves that state once it is set.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String name;
        public String description = "";
        public String category = "";
        public String language = "";
        public String artwork = "";
        private final ArrayList<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The arrays are read by index together, so they must be the same length.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A cancel that comes before expand starts keeps the state CANCELLED, and the loop
            // then adds nothing.
            if (!isCancelled())
            {
                state = ExpanderState.RUNNING;
            }
            // The loop is bounded by files alone: with 3 files and 2 titles, i=2 throws
            // ArrayIndexOutOfBoundsException, and the other arrays are ignored past files.length.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled())
            {
                state = ExpanderState.DONE;
            }
            // Returns this so build can be chained after expand.
            return this;
        }

        public Playlist build()
        {
            // Works in any state, so a cancelled expander builds a playlist with the tracks added
            // so far. The list is copied, so later expand calls do not change the built playlist.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
