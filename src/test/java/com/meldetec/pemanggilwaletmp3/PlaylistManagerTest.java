/*
 * Drives Audio142866_PlaylistManager with command strings run through AmRunner and mostly checks
 * the newest broadcast's action and STATUS extra. A "playlist" command sets the current playlist,
 * held statically by the manager, which EXPAND fills from the resource arrays, SAVE writes to a
 * private file and LOAD replaces from one. The stored status kept in the manager's
 * SharedPreferences drives the isLoading, isExpanding and isSaving helpers. Cancellation is
 * checked both through the service and on a PlaylistExpander alone.
 */
package com.meldetec.pemanggilwaletmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Load, expand, save, cancel and the status helpers through Audio142866_PlaylistManager as the
 * app starts it, with the project's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String MANAGER = "startservice Audio142866_PlaylistManager -a ";
    /**
     * The spaces on both sides of the extra name let it join the action before it and the file
     * name after it.
     */
    private static final String FILENAME = " --es " + Audio142866_PlaylistManager.EXTRA_FILENAME + " ";
    private static final String EXPAND = MANAGER + Audio142866_PlaylistManager.ACTION_EXPAND
            + " --ei " + Audio142866_PlaylistManager.EXTRA_FILES_RES_ID + " @array/playlist_files"
            + " --ei " + Audio142866_PlaylistManager.EXTRA_TITLES_RES_ID + " @array/playlist_titles"
            + " --ei " + Audio142866_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID + " @array/playlist_descriptions"
            + " --ei " + Audio142866_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID + " @array/playlist_track_types";
    private static final String LOAD = MANAGER + Audio142866_PlaylistManager.ACTION_LOAD + FILENAME;

    private final AmRunner host = new AmRunner();

    private Intent last()
    {
        List<Intent> broadcasts = shadowOf(host.application).getBroadcastIntents();

        // Returns the newest broadcast of any action, and throws when nothing has been broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertLast(String action, String status)
    {
        assertEquals(action, last().getAction());
        assertEquals(status, last().getStringExtra(Audio142866_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandWithSaveThenLoadBringsTheTracksBack()
    {
        host.run("playlist p1 Morning list");
        // The description is set straight on the current playlist before expanding, so the later
        // load proves it was saved with the tracks.
        Audio142866_PlaylistManager.getCurrentPlaylist().description = "Early";

        host.run(EXPAND + FILENAME + "p1.dat --ez " + Audio142866_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING + " true");

        List<Intent> broadcasts = shadowOf(host.application).getBroadcastIntents();
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED second.
        assertEquals(Audio142866_PlaylistManager.PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(Audio142866_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio142866_PlaylistManager.PLAYLIST_SAVED, broadcasts.get(1).getAction());

        // p2 replaces the current playlist before the load, so every field checked below must come
        // from p1.dat.
        host.run("playlist p2 Other;" + LOAD + "p1.dat");

        assertEquals(Audio142866_PlaylistManager.PLAYLIST_LOADED, last().getAction());
        Playlist playlist = Audio142866_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1 Morning list Early", playlist.id + " " + playlist.name + " " + playlist.description);
        String[] titles = host.application.getResources().getStringArray(R.array.playlist_titles);
        // One track is built per title, and the third track's file is track03.mp3.
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[2], playlist.tracks.get(2).title);
        assertEquals("track03.mp3", playlist.tracks.get(2).file);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio142866_PlaylistManager.readStoredStatus(host.application));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception
    {
        host.run("playlist p1 Morning;" + MANAGER + Audio142866_PlaylistManager.ACTION_SAVE + FILENAME + "p1.dat");
        // The pause makes the saved file at least 20 ms old, older than the 5 ms limit used next.
        Thread.sleep(20);

        host.run(LOAD + "p1.dat --el " + Audio142866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS + " 5");
        assertLast(Audio142866_PlaylistManager.PLAYLIST_NOT_LOADED, "STALE");

        // No age limit at all loads the same file.
        host.run(LOAD + "p1.dat --el " + Audio142866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS + " 0");
        assertEquals(Audio142866_PlaylistManager.PLAYLIST_LOADED, last().getAction());

        host.run(LOAD + "none.dat");
        assertLast(Audio142866_PlaylistManager.PLAYLIST_NOT_LOADED, "NOT_FOUND");

        // A LOAD with no file name at all is an ACTION_ERROR with ERROR_LOADING, unlike a named
        // file that does not exist, which gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.run(MANAGER + Audio142866_PlaylistManager.ACTION_LOAD);
        assertLast(Audio142866_PlaylistManager.ACTION_ERROR, "ERROR_LOADING");

        // A file of another format fails the read.
        FileOutputStream out = host.application.openFileOutput("foreign.dat", Context.MODE_PRIVATE);
        out.write("not a playlist at all".getBytes());
        out.close();
        host.run(LOAD + "foreign.dat");
        assertLast(Audio142866_PlaylistManager.PLAYLIST_NOT_LOADED, "ERROR_LOADING");
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving()
    {
        host.run("playlist p1 Morning;" + MANAGER + Audio142866_PlaylistManager.ACTION_SAVE + FILENAME + "p1.dat");
        assertEquals(Audio142866_PlaylistManager.PLAYLIST_SAVED, last().getAction());
        assertEquals("p1.dat", last().getStringExtra(Audio142866_PlaylistManager.EXTRA_FILENAME));

        // With no current playlist there is nothing to write, so the save reports ERROR_SAVING.
        Audio142866_PlaylistManager.setCurrentPlaylist(null);
        host.run(MANAGER + Audio142866_PlaylistManager.ACTION_SAVE + FILENAME + "p1.dat");
        assertLast(Audio142866_PlaylistManager.ACTION_ERROR, "ERROR_SAVING");
    }

    @Test
    public void cancelStopsLoadingAndExpanding()
    {
        host.run("playlist p1 Morning;" + MANAGER + Audio142866_PlaylistManager.ACTION_SAVE + FILENAME + "p1.dat");

        // A CANCEL run earlier stays in force for the following LOAD and for the later EXPAND,
        // which reports p1 as the playlist and leaves it without tracks.
        host.run(MANAGER + Audio142866_PlaylistManager.ACTION_CANCEL + ";" + LOAD + "p1.dat");
        assertLast(Audio142866_PlaylistManager.ACTION_ERROR, "CANCELLED_LOADING");

        host.run(EXPAND);
        assertLast(Audio142866_PlaylistManager.ACTION_ERROR, "CANCELLED_EXPANDING");
        assertEquals("p1", last().getStringExtra(Audio142866_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertTrue(Audio142866_PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }

    @Test
    public void expanderStopsWhenCancelled()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Morning");
        // Cancelling before expand makes the builder come back with no tracks while the expander
        // stays cancelled.
        expander.cancel();

        assertTrue(expander.expand(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "" }).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusHelpersFollowTheStoredStatus()
    {
        assertFalse(Audio142866_PlaylistManager.isLoading(host.application));

        // STATUS is written straight into the manager's preferences; all three helpers report true
        // for EXPANDING, so expanding also counts as loading and saving.
        host.application.getSharedPreferences("com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio142866_PlaylistManager.isExpanding(host.application));
        assertTrue(Audio142866_PlaylistManager.isLoading(host.application));
        assertTrue(Audio142866_PlaylistManager.isSaving(host.application));

        host.run("playlist p1 Morning;" + MANAGER + Audio142866_PlaylistManager.ACTION_SAVE + FILENAME + "p1.dat");
        // After a finished save the stored status no longer reads as saving or expanding.
        assertFalse(Audio142866_PlaylistManager.isSaving(host.application));
        assertFalse(Audio142866_PlaylistManager.isExpanding(host.application));
    }
}
