/*
 * Holds one CacheItem per source URI in a HashMap and answers the CacheStore calls from it.
 * Setters create the item on first use, while getters hand back a detached empty item for an
 * unknown URI, so reading never adds entries. Only setItemStatus and setItemStatusAndProgress call
 * the listener, and only after the new values are stored. writeToParcel and the Parcel constructor
 * must keep the same field order for AudioCacheSaver and AudioCacheLoader to round-trip a map.
 */
package com.meldetec.pemanggilwaletmp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio items by source URI. It travels as a Parcel to AudioCacheSaver and back from
 * AudioCacheLoader; the listener stays behind, so a loaded map has none until one is set.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * Shared sentinel for "no map yet". AudioCacheService replaces it before adding items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the source URI exactly as given, so two spellings of one address are two items.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener cacheListener;

    public AudioCacheMap()
    {
    }

    protected AudioCacheMap(Parcel in)
    {
        // Mirrors writeToParcel: the count, then for each entry the URI, path, downloaded as 0 or
        // 1, status name and progress. A repeated URI keeps its last entry.
        int count = in.readInt();

        for(int i = 0; i < count; i++)
        {
            String sourceUri = in.readString();
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.downloaded = (in.readInt() != 0);
            item.status = CacheItem.CacheStatus.valueOf(in.readString());
            item.progress = in.readInt();
            items.put(sourceUri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Entries come out in HashMap order, which the reader does not rely on because it rebuilds
        // the map by key.
        dest.writeInt(items.size());

        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }

    /**
     * Every setter adds an unknown URI, so downloadAudio can queue a new one by its status.
     */
    private CacheItem itemFor(String sourceUri)
    {
        CacheItem item = items.get(sourceUri);

        if(item == null)
        {
            item = new CacheItem();
            items.put(sourceUri, item);
        }

        return item;
    }

    private void notifyStatus(String sourceUri, CacheItem.CacheStatus status)
    {
        if(cacheListener != null)
        {
            cacheListener.onItemStatusChanged(sourceUri, status);
        }
    }

    @Override
    public CacheItem getItem(String sourceUri)
    {
        CacheItem item = items.get(sourceUri);

        // The fallback is never stored, so writing to it changes nothing in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The map has no Context, so the app's audio folder is found from the external storage root.
     */
    @Override
    public String getCachePath()
    {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.meldetec.pemanggilwaletmp3/cache/audio");

        return cacheDir.getAbsolutePath();
    }

    @Override
    public void setCacheListener(CacheListener cacheListener)
    {
        this.cacheListener = cacheListener;
    }

    @Override
    public void setProgress(String sourceUri, int progress)
    {
        // A change of progress alone does not reach the listener.
        itemFor(sourceUri).progress = progress;
    }

    @Override
    public void setItemStatusAndProgress(String sourceUri, int progress, CacheItem.CacheStatus status)
    {
        CacheItem item = itemFor(sourceUri);
        item.progress = progress;
        item.status = status;
        // The listener is notified after both fields are set, so a listener that calls getItem
        // also sees the new progress.
        notifyStatus(sourceUri, status);
    }

    @Override
    public void setItemStatus(String sourceUri, CacheItem.CacheStatus status)
    {
        itemFor(sourceUri).status = status;
        notifyStatus(sourceUri, status);
    }

    @Override
    public void setItemPath(String sourceUri, String destPath)
    {
        itemFor(sourceUri).path = destPath;
    }

    @Override
    public void setItemDownloaded(String sourceUri, boolean downloaded)
    {
        itemFor(sourceUri).downloaded = downloaded;
    }

    @Override
    public boolean isCached(String sourceUri)
    {
        // hasItem comes first because items.get returns null for an unknown URI.
        return hasItem(sourceUri) && items.get(sourceUri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getItemStatus(String sourceUri)
    {
        return getItem(sourceUri).status;
    }

    @Override
    public String getItemPath(String sourceUri)
    {
        return getItem(sourceUri).path;
    }

    @Override
    public String getItemFileName(String sourceUri)
    {
        String path = getItemPath(sourceUri);

        // A null or empty path gives ""; otherwise only the last segment is returned, e.g.
        // /sdcard/audio/abc.mp3 gives abc.mp3.
        if((path == null) || (path.length() == 0))
        {
            return "";
        }

        return new File(path).getName();
    }

    @Override
    public boolean hasItem(String sourceUri)
    {
        return items.containsKey(sourceUri);
    }

    /**
     * A new name on every call, so an overwrite never writes into the file it replaces. The URI's
     * extension is kept for players that go by it.
     */
    @Override
    public String generateItemPath(String sourceUri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri);
        String name = UUID.randomUUID().toString();

        if((extension != null) && (extension.length() > 0))
        {
            name = name + "." + extension;
        }

        return new File(getCachePath(), name).getAbsolutePath();
    }
}
