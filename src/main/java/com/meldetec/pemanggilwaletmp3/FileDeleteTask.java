/*
 * An AsyncTask whose single String argument is a file path. The result is posted to
 * FileDeleteCallback, which may be null.
 */
package com.meldetec.pemanggilwaletmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread and tells the callback, on the main
 * thread, whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onTaskCompleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used. Success means the file is absent afterwards, so a path that never
        // existed also reports true.
        File file = new File(paths[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(callback != null)
        {
            callback.onTaskCompleted(success);
        }
    }
}
