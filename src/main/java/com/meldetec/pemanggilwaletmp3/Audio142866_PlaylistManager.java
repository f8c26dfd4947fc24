/*
 * Runs playlist load, expand, save and cancel requests on the service's worker thread and reports
 * each outcome to the rest of the app by broadcast intents. onHandleIntent picks the work by
 * action. Load reads a stored file and checks its age. Expand builds a new playlist from four
 * resource string arrays, copying the current playlist's metadata. Save writes the current
 * playlist to a private file. The loaded or expanded playlist sits in a static field that other
 * package code reads, and each status change is also committed to shared preferences so the static
 * is* helpers can report progress from any component. Cancel requests are caught in
 * onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.meldetec.pemanggilwaletmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio142866_PlaylistManager extends IntentService
{
    /**
     * Request actions accepted by onHandleIntent; the PLAYLIST_* and ERROR strings below are the
     * broadcast actions sent back, each with CATEGORY_DEFAULT added.
     */
    public static final String ACTION_LOAD = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both in incoming requests and in outgoing broadcasts.
     */
    public static final String EXTRA_STATUS = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.pemanggilwaletmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store and expander for the operation in progress are kept in fields so onStartCommand
     * and onDestroy, running on another thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance; load and expand replace it only on
     * success, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio142866_PlaylistManager()
    {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio142866_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A read in progress is marked cancelled, but while status is SAVING the store is left
        // alone so a running write is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && store != null)
        {
            if (store.state == Playlist.PlaylistStore.StoreState.READING || store.state == Playlist.PlaylistStore.StoreState.WRITING)
            {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the preference has never been written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, since an expand request also produces a new in-memory playlist.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus s = readStoredStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving because an expand request with EXTRA_SAVE_AFTER_EXPANDING
     * set goes on to call savePlaylist.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus s = readStoredStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller sends any
     * broadcast and a receiver querying isLoading or isSaving sees it.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences settings = getSharedPreferences("com.meldetec.pemanggilwaletmp3.Audio142866.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh, leaving status FRESH; otherwise
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged at LOADING when the
     * read was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxage)
    {
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from when the request
                // started, not from when reading ended.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                // A cancelled or failed read returns null. The caller checks for cancellation
                // next. A failed read ends as ERROR_LOADING.
                if (store.isCancelled() || store.state == Playlist.PlaylistStore.StoreState.FAILED)
                {
                    result = null;
                    if (store.state == Playlist.PlaylistStore.StoreState.FAILED)
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // maxage of zero or less turns the age check off. With the default of 86400000
                    // ms and a file stamped 90000000 ms ago, age exceeds maxage and the result is
                    // STALE; a timestamp in the future gives a negative age and is also STALE.
                    long age = now - store.timestamp;
                    if (maxage <= 0 || (age >= 0 && age <= maxage))
                    {
                        result = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (java.io.FileNotFoundException ioex)
            {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sends ACTION_ERROR carrying the current status name plus whichever of filename and playlist
     * id are non-null.
     */
    private void broadcastError(final String filename, final String playlistid)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        sendBroadcast(localIntent);
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and ends as ERROR_SAVING with an
     * error broadcast, as does any IOException while writing.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            try
            {
                if (store != null)
                {
                    store.state = Playlist.PlaylistStore.StoreState.WRITING;

                    DataOutputStream dos = null;
                    try
                    {
                        // MODE_PRIVATE opens the file in the app's private files directory and
                        // replaces any existing contents.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        store.write(dos);
                        store.state = Playlist.PlaylistStore.StoreState.DONE;
                    }
                    catch (IOException e)
                    {
                        store.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown after marking the store failed, so the outer catch logs it and
                        // control falls through to the ERROR_SAVING tail.
                        throw e;
                    }
                    finally
                    {
                        if (dos != null)
                        {
                            try
                            {
                                // Flushing pushes out the BufferedOutputStream's remaining bytes.
                                // An IOException here also reaches the outer catch, after state
                                // was already set to DONE.
                                dos.flush();
                                dos.close();
                            }
                            catch (IOException e)
                            {
                                throw e;
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    // Notify UI that the new playlist has been saved to local storage
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);
                }
                // Reached only when no exception escaped, so a successful save skips the error
                // tail below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers requests here one at a time, in arrival order, on its worker
        // thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 24 × 60 × 60 × 1000 ms, one day.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Cancellation is checked before the result because a cancelled read also
                    // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Notify UI that the new playlist has been loaded into memory
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // can fetch it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // Notify UI that the requested playlist is not currently available in memory
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Status becomes EXPANDING before anything is checked, so an expand with no
                // current playlist still leaves isLoading and isSaving true until ERROR_EXPANDING
                // is set below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                    final String playlist_id = playlist.id;
                    // A resource ID missing from the intent defaults to 0, which is never a valid
                    // resource, so getStringArray would throw Resources.NotFoundException for it.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test, so with the
                    // flag set savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled)
                    {
                        // Nothing is expanded; the cancel is reported once, below.
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is stored in the field before expansion starts so a
                            // concurrent cancel can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(trackTypes_res_id);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expander.artwork = playlist.artwork;
                                // expand consumes the four parallel arrays and build produces the
                                // new playlist, whose id becomes the PLAYLIST_EXPANDED extra.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel received before or while expand was running is checked before the
                    // result, so a partly built playlist is not published.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null)
                        {
                            // Notify UI that the new playlist has been loaded into memory
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the new playlist is published before the broadcast
                            // so receivers find it in memory.
                            setCurrentPlaylist(newPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(localIntent);
                        }
                        if (save)
                        {
                            // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED does not stay stored after a save.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; a null current playlist goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (store != null)
            {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf ends the service; onDestroy then repeats the cancellation for a store or
            // expander still running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
