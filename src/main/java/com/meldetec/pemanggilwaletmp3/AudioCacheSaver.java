/*
 * Runs on the IntentService worker. It takes the map and the filename from the intent, marshals
 * the map through a Parcel and writes the bytes to the private file, replacing any earlier
 * contents. It then broadcasts SAVED, ERROR or CANCELLED, each with FILENAME only, and
 * AudioCacheLoader reads the same file back.
 */
package com.meldetec.pemanggilwaletmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as a marshalled Parcel, to the app's private file FILENAME, and
 * reports under the AudioCacheSaver.broadcast actions that AudioCacheService listens for.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.meldetec.pemanggilwaletmp3.extra.AUDIO_CACHE");

        if(cancelled)
        {
            broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        // A missing map or an empty name is refused before any Parcel is obtained, so this path
        // has nothing to recycle.
        if((cache == null) || (filename == null) || (filename.length() == 0))
        {
            broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        Parcel parcel = Parcel.obtain();

        try
        {
            // The flags are 0, and the map's writeToParcel ignores them.
            cache.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();

            // MODE_PRIVATE truncates an existing file, so a shorter map leaves no tail of the old
            // one.
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);

            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        finally
        {
            // Runs on every exit after obtain, including the ERROR return.
            parcel.recycle();
        }

        broadcast("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.SAVED", filename);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(final String action, final String filename)
    {
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
