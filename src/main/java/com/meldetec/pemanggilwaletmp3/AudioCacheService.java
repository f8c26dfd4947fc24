/*
 * Keeps the audio download cache inside an Android service that is both started and bound, and
 * forwards each CacheStore call to the held cache object, falling back to a neutral value once
 * that object is gone. Start commands save or load the cache, download a file or delete one. The
 * work itself runs in the FileDownloader, AudioCacheSaver and AudioCacheLoader services and in a
 * FileDeleteTask, and their result broadcasts come back through three receivers registered in
 * onCreate, which update the cache and re-announce results as AudioCache broadcasts. The saving
 * and loading flags, with their filenames, match replies to requests and hold back a load until a
 * running save answers. onDestroy unregisters the receivers, saves the cache under the last loaded
 * name and drops it.
 */
package com.meldetec.pemanggilwaletmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    private final Handler handler = new Handler();
    /**
     * Name of the last file the loader answered LOADED for. It stays empty until a load completes,
     * and saveCache returns at once on an empty name, so onDestroy saves nothing unless some load
     * has succeeded.
     */
    String loadedFilename = "";
    /**
     * Load requested while a save was running. Only the latest request is kept, and it is started
     * once the saver sends a reply that matches savingFilename.
     */
    String pendingLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the moment saveCache starts the saver until a matching saver reply arrives;
     * LOAD_CACHE checks it to decide whether to defer the load.
     */
    private boolean saving;
    /**
     * Filename of the save in flight. Replies naming any other file are ignored, and a second
     * saveCache with the same name is dropped. If a save of "a" is followed by a save of "b"
     * before any reply, this becomes "b", and the SAVED reply for "a" is then ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Matches loader replies and drops duplicate loads in the same way savingFilename does for the
     * saver.
     */
    private String loadingFilename;
    /**
     * External listener. The cache's own listener broadcasts each status change and then forwards
     * it here.
     */
    private CacheListener cacheListener;
    /**
     * Replaced by the object in a loader LOADED reply and set to null in onDestroy, which is why
     * every delegate checks it for null first.
     */
    CacheStore cache = new AudioCacheMap();

    public AudioCacheService()
    {
    }

    /**
     * Mirrors FileDownloader results into the cache. Each branch ignores a broadcast that has no
     * source URI, or whose URI the cache has no item for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");

                if((sourceUri == null) || (sourceUri.length() == 0))
                {
                    return;
                }

                if(!cache.hasItem(sourceUri))
                {
                    return;
                }

                // TO_PATH is passed on exactly as received, including null when the extra is
                // absent.
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH");
                cache.setItemStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADING);
                broadcastDownloading(sourceUri, filename);
            }

            if("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");

                if((sourceUri == null) || (sourceUri.length() == 0))
                {
                    return;
                }

                if(!cache.hasItem(sourceUri))
                {
                    return;
                }

                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH");
                // The downloaded flag is set before the status. The reply's AUTOPLAY value, false
                // when absent, is carried into the DOWNLOADED broadcast.
                cache.setItemDownloaded(sourceUri, true);
                cache.setItemStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADED);

                boolean playAfterDownload = intent.getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", false);
                broadcastDoneDownloading(sourceUri, filename, playAfterDownload);
            }
            else if("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");

                if((sourceUri == null) || (sourceUri.length() == 0))
                {
                    return;
                }

                if(!cache.hasItem(sourceUri))
                {
                    return;
                }

                // Cancellation only changes the item status; no AudioCache broadcast is sent for
                // it.
                cache.setItemStatus(sourceUri, CacheItem.CacheStatus.CANCELLED);
            }
            else if("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");

                if((sourceUri == null) || (sourceUri.length() == 0))
                {
                    return;
                }

                if(!cache.hasItem(sourceUri))
                {
                    return;
                }

                cache.setItemStatus(sourceUri, CacheItem.CacheStatus.ERROR);
                // A missing or empty message falls back to the no-argument error broadcast, which
                // sends an empty FILE extra.
                String errorMessage = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.ERROR_MESSAGE");

                if((errorMessage != null) && (errorMessage.length() > 0))
                {
                    broadcastError(errorMessage);
                }
                else
                {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Every matching outcome clears the saving state and then
     * starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(savingFilename)))
                {
                    return;
                }

                broadcastSaved(filename);

                saving = false;
                savingFilename = "";

                // A load requested while saving runs once the save has finished
                if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    loadCache(pendingLoadFilename);
                    // loadCache already clears pendingLoadFilename when it starts that file. This
                    // line also clears it when loadCache returned early, for instance because the
                    // same file was already loading.
                    pendingLoadFilename = "";
                }
            }
            else if ("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(savingFilename)))
                {
                    return;
                }

                broadcastCancelled(filename);
                saving = false;
                savingFilename = "";

                if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(savingFilename)))
                {
                    return;
                }

                // A saver error is re-announced without the filename.
                broadcastError();
                saving = false;
                savingFilename = "";

                if((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Only LOADED changes the cache; CANCELLED and ERROR just
     * clear the loading state and re-announce the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(loadingFilename)))
                {
                    return;
                }

                loadedFilename = filename;
                // The loaded object replaces the current cache outright, so the items and statuses
                // held by the old object are dropped.
                cache = intent.getParcelableExtra("com.meldetec.pemanggilwaletmp3.extra.AUDIO_CACHE");

                // Clears a deferred load of the same file so it is not started again after a save
                // finishes.
                if(filename.equals(pendingLoadFilename))
                {
                    pendingLoadFilename = "";
                }

                // The listener set in onCreate belongs to the replaced object, so the same
                // forwarding is set on the new one to keep STATUS_CHANGE broadcasts and
                // cacheListener calls working.
                cache.setCacheListener(new CacheListener()
                {
                    @Override
                    public void onItemStatusChanged(String sourceUri, CacheItem.CacheStatus status)
                    {
                        broadcastStatusChange(sourceUri, status);

                        if(cacheListener != null)
                        {
                            cacheListener.onItemStatusChanged(sourceUri, status);
                        }
                    }
                });

                broadcastLoaded(filename);

                loading = false;
                loadingFilename = "";
            }
            else if ("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(loadingFilename)))
                {
                    return;
                }

                broadcastCancelled(filename);
                loading = false;
                loadingFilename = "";
            }
            else if ("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

                if((filename == null) || (!filename.equals(loadingFilename)))
                {
                    return;
                }

                broadcastError();
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Dispatches start commands by action, and unknown actions do nothing. START_NOT_STICKY tells
     * the system not to recreate the service after it is killed unless there are start requests
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.meldetec.pemanggilwaletmp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

            // A missing or empty FILENAME falls back to a fixed default. Saving and loading use
            // the same default, so a save and a load without names work on one file.
            if((filename == null) || (filename.length() == 0))
            {
                filename = "com.meldetec.pemanggilwaletmp3_cache.dat";
            }

            saveCache(filename);
        }
        else if (action.equals("com.meldetec.pemanggilwaletmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

            if((filename == null) || (filename.length() == 0))
            {
                filename = "com.meldetec.pemanggilwaletmp3_cache.dat";
            }

            // A load requested while saving waits for the saver's reply, see
            // AudioCacheSaverReceiver.
            if(saving)
            {
                // Only the last deferred name is kept; another LOAD_CACHE while the save is still
                // running overwrites it.
                pendingLoadFilename = filename;
            }
            else
            {
                loadCache(filename);
            }
        }
        else if (action.equals("com.meldetec.pemanggilwaletmp3.AudioCache.action.DOWNLOAD"))
        {
            String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.OVERWRITE", false);
            boolean playAudio = intent.getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", false);

            // OVERWRITE and AUTOPLAY default to false when absent, and the boolean result is
            // discarded.
            downloadAudio(sourceUri, overwrite, playAudio);
        }
        else if (action.equals("com.meldetec.pemanggilwaletmp3.AudioCache.action.DELETE"))
        {
            String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");
            deleteAudio(sourceUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every delegate below does nothing, or answers with a neutral value (an empty item, an empty
     * string, false or NONE), when cache is null, as it is after onDestroy.
     */
    @Override
    public final CacheItem getItem(String sourceUri)
    {
        if(cache != null)
        {
            return cache.getItem(sourceUri);
        }

        return CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        if(cache != null)
        {
            return cache.getCachePath();
        }

        return "";
    }

    /**
     * Stored here rather than passed to cache, because the cache keeps the service's own listener,
     * which broadcasts first and then forwards to this one.
     */
    @Override
    public final void setCacheListener(CacheListener cacheListener)
    {
        this.cacheListener = cacheListener;
    }

    @Override
    public final void setProgress(String sourceUri, int progress)
    {
        if(cache != null)
        {
            cache.setProgress(sourceUri, progress);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String sourceUri, int progress, CacheItem.CacheStatus status)
    {
        if(cache != null)
        {
            cache.setItemStatusAndProgress(sourceUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String sourceUri, CacheItem.CacheStatus status)
    {
        if(cache != null)
        {
            cache.setItemStatus(sourceUri, status);
        }
    }

    @Override
    public final void setItemPath(String sourceUri, String destPath)
    {
        if(cache != null)
        {
            cache.setItemPath(sourceUri, destPath);
        }
    }

    @Override
    public final void setItemDownloaded(String sourceUri, boolean downloaded)
    {
        if(cache != null)
        {
            cache.setItemDownloaded(sourceUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader.
     * Returns false when there is no cache, no URI or no network. True does not mean the download
     * has finished; its outcome arrives later through FileDownloaderReceiver.
     */
    public final boolean downloadAudio(String sourceUri, boolean overwrite, boolean playAudio)
    {
        String destPath = null;

        if (cache == null)
        {
            return false;
        }

        if (sourceUri == null || sourceUri.length() == 0)
        {
            return false;
        }

        // Reuse an existing file unless overwriting was requested
        if(!overwrite && cache.isCached(sourceUri))
        {
            destPath = cache.getItemPath(sourceUri);

            File destFile = new File(destPath);

            // An item marked cached whose file is missing falls through and is downloaded again to
            // a newly generated path.
            if(destFile.exists())
            {
                cache.setItemStatus(sourceUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyExists(sourceUri, destPath, playAudio);
                return true;
            }
        }

        // The network check comes after the reuse check, so a file already on disk is still
        // reported while offline.
        if(!NetworkUtils.isAvailable())
        {
            return false;
        }

        // Status becomes QUEUED before the downloader starts, and the downloader's DOWNLOADING
        // reply moves it on.
        cache.setItemStatus(sourceUri, CacheItem.CacheStatus.QUEUED);

        File cacheDir = new File(cache.getCachePath());
        // Creates the cache directory and any missing parents. The result is ignored, and an
        // existing directory is left as is.
        cacheDir.mkdirs();

        // A fresh path is generated and stored on the item even when overwriting. The downloader
        // is then given the stored path, read back from the cache.
        destPath = cache.generateItemPath(sourceUri);
        cache.setItemPath(sourceUri, destPath);

        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        downloader.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", cache.getItemPath(sourceUri));
        downloader.putExtra("com.meldetec.pemanggilwaletmp3.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", playAudio);
        // The downloader is always told not to overwrite. The caller's overwrite flag only decides
        // whether an existing file is reused above.
        downloader.putExtra("com.meldetec.pemanggilwaletmp3.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloader.putStringArrayListExtra("com.meldetec.pemanggilwaletmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloader);

        return true;
    }

    @Override
    public final boolean isCached(String sourceUri)
    {
        if(cache != null)
        {
            return cache.isCached(sourceUri);
        }

        return false;
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String sourceUri)
    {
        if(cache != null)
        {
            return cache.getItemStatus(sourceUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getItemPath(String sourceUri)
    {
        if(cache != null)
        {
            return cache.getItemPath(sourceUri);
        }

        return "";
    }

    @Override
    public final String getItemFileName(String sourceUri)
    {
        if(cache != null)
        {
            return cache.getItemFileName(sourceUri);
        }

        return "";
    }

    @Override
    public final boolean hasItem(String sourceUri)
    {
        if(cache != null)
        {
            return cache.hasItem(sourceUri);
        }

        return false;
    }

    @Override
    public final String generateItemPath(String sourceUri)
    {
        if(cache != null)
        {
            return cache.generateItemPath(sourceUri);
        }

        return "";
    }

    /**
     * The three error broadcasts share one action but carry different extras. This form sends an
     * empty FILE; the one-argument form puts the message under FILE; the two-argument form puts
     * the message under ERROR_MESSAGE and the source URI under FILE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastError(String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILE", errorMessage);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastError(final String sourceUri, final String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILE", sourceUri);
        AudioCacheService.this.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string, which CacheStatus.valueOf can turn
     * back into the constant.
     */
    final void broadcastStatusChange(final String sourceUri, final CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILE", sourceUri);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastAlreadyExists(final String sourceUri, final String destPath, final boolean playAudio)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", destPath);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", playAudio);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastDownloading(final String sourceUri, final String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", filename);
        AudioCacheService.this.sendBroadcast(intent);
    }

    void broadcastDoneDownloading(final String sourceUri, final String filename, final boolean playAudio)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", filename);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", playAudio);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheSaver with the whole cache as an extra. It is skipped for an empty name, a
     * missing cache, or a name that is already being saved.
     */
    final void saveCache(String filename)
    {
        if((filename == null) || (filename.length() == 0))
        {
            return;
        }

        if(cache == null)
        {
            return;
        }

        if(filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The extra needs the concrete AudioCacheMap type, so cache must hold one when this runs.
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        // saving stays true until the saver's reply for this name arrives. Saving a different name
        // in the meantime just takes over savingFilename.
        saving = true;
        savingFilename = filename;
        startService(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file without sending the current cache, which is
     * replaced only when the matching LOADED reply arrives. A non-null cache is still required, so
     * nothing is loaded after onDestroy.
     */
    final void loadCache(String filename)
    {
        if((filename == null) || (filename.length() == 0))
        {
            return;
        }

        if(cache == null)
        {
            return;
        }

        // If the same name is already loading, the request is dropped and the earlier reply will
        // serve it.
        if(filename.equals(loadingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);

        // Clears a deferred request for this file now that it has actually been started.
        if(filename.equals(pendingLoadFilename))
        {
            pendingLoadFilename = "";
        }
    }

    /**
     * Returns false when there is no cache, no URI, no network or no cached item for the URI.
     * Otherwise it returns true, even when the file is then deleted asynchronously and that
     * deletion fails. An item with an empty path returns true and is left unchanged.
     */
    public final boolean deleteAudio(final String sourceUri)
    {
        if (cache == null)
        {
            return false;
        }

        if (sourceUri == null || sourceUri.length() == 0)
        {
            return false;
        }

        if(!NetworkUtils.isAvailable() || !cache.isCached(sourceUri))
        {
            return false;
        }

        final String path = cache.getItemPath(sourceUri);

        if((path == null) || (path.length() == 0))
        {
            return true;
        }

        File file = new File(path);

        // An existing file is deleted on a FileDeleteTask, and the item is only updated in the
        // callback after the task reports success.
        if(file.exists())
        {
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onTaskCompleted(boolean success)
                        {
                            if(success)
                            {
                                // The service may have been destroyed while the file was deleted.
                                if(cache != null)
                                {
                                    cache.setItemDownloaded(sourceUri, false);
                                    cache.setItemStatus(sourceUri, CacheItem.CacheStatus.READY);
                                }
                                broadcastDeleted(sourceUri, path);
                            }
                            else
                            {
                                // On failure the item is left unchanged, and the error message
                                // names the path through the unable_to_delete_file string.
                                String error = getString(R.string.unable_to_delete_file, path);
                                broadcastError(sourceUri, error);
                            }
                        }
                    });

            task.execute(path);
        }
        else
        {
            // A file that is already gone is simply marked not downloaded and READY, with no
            // DELETED broadcast.
            cache.setItemDownloaded(sourceUri, false);
            cache.setItemStatus(sourceUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    void broadcastDeleted(final String sourceUri, final String destPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", destPath);
        AudioCacheService.this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a LocalBinder that wraps this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Sets up the cache listener and the three receivers. Each receiver is guarded by a null check
     * so that one already present is not registered twice.
     */
    @Override
    public void onCreate()
    {
        // The field initializer has already created a cache, so this replaces only a null cache or
        // the shared AudioCacheMap.EMPTY instance.
        if((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap();
        }

        cache.setCacheListener(new CacheListener()
        {
            @Override
            public void onItemStatusChanged(String sourceUri, CacheItem.CacheStatus status)
            {
                broadcastStatusChange(sourceUri, status);

                if(cacheListener != null)
                {
                    cacheListener.onItemStatusChanged(sourceUri, status);
                }
            }
        });

        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null)
            {
                registerPrivateReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null)
            {
                registerPrivateReceiver(saverReceiver, saverFilter);
                // A freshly registered saver receiver starts with no save in progress; the loader
                // block below does the same for loading.
                saving = false;
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null)
            {
                registerPrivateReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * On API 33 and up the receiver is registered as not exported, so it gets only broadcasts sent
     * from inside the app. Older versions use the plain two-argument form.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered before the final save, so the saver's reply to that save is
     * not handled by this instance.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here keeps the final saveCache from being skipped as a
            // duplicate when a save under the same name was still running.
            saving = false;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Persist the cache under the name it was last loaded from
        saveCache(loadedFilename);

        // The listener is detached before the reference is dropped, so later status changes on
        // that object no longer call into this service.
        if(cache != null)
        {
            cache.setCacheListener(null);
        }

        // From here on every delegate returns its neutral value, and downloadAudio, deleteAudio,
        // saveCache and loadCache return at once.
        cache = null;
    }
}
