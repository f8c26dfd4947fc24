/*
 * Runs on the IntentService worker: reads the whole private file into memory, unmarshalls the
 * bytes into a Parcel and rebuilds an AudioCacheMap through its CREATOR. It then broadcasts LOADED
 * with the map, ERROR, or CANCELLED, and each one carries FILENAME. One Parcel is obtained per
 * intent and recycled whatever the outcome.
 */
package com.meldetec.pemanggilwaletmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap
 * and sends it with LOADED to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread. Once it is set, the check
     * below answers CANCELLED without opening the file.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");

        if(cancelled)
        {
            broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.CANCELLED", filename, null);
            return;
        }

        AudioCacheMap cache;
        Parcel parcel = Parcel.obtain();

        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileInputStream in = openFileInput(filename);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                while((count = in.read(buffer)) != -1)
                {
                    data.write(buffer, 0, count);
                }
            }
            finally
            {
                in.close();
            }

            parcel.unmarshall(data.toByteArray(), 0, data.size());
            // unmarshall leaves the read position at the end of the data. Rewinding lets the map
            // constructor start at the entry count.
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        catch(IOException | RuntimeException e)
        {
            // A file that is not a saved map fails inside the Parcel reads.
            e.printStackTrace();
            // For example, a stored status name that is not in CacheStatus makes valueOf throw
            // IllegalArgumentException, and that ends here as ERROR.
            broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        finally
        {
            parcel.recycle();
        }

        broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheLoader.broadcast.LOADED", filename, cache);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(final String action, final String filename, final AudioCacheMap cache)
    {
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);

        // Only LOADED has a map to send; ERROR and CANCELLED carry just the filename.
        if(cache != null)
        {
            intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUDIO_CACHE", cache);
        }

        sendBroadcast(intent);
    }
}
