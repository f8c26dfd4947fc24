/*
 * Handles one download per intent on the IntentService worker. It checks for a cancel, skips the
 * fetch when the target exists and overwrite is off, opens an HTTP connection with the optional
 * Accept header, rejects non-2xx codes and listed MIME types, and then streams the body to
 * TO_PATH. DOWNLOADING is broadcast only once the body is about to be read, and DOWNLOADED carries
 * AUTOPLAY back to the listener. Every failure ends with ERROR and an ERROR_MESSAGE, and a cancel
 * during the copy deletes the partial file.
 */
package com.meldetec.pemanggilwaletmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports under the FileDownloader.broadcast actions that
 * AudioCacheService.FileDownloaderReceiver listens for.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set on the main thread in onDestroy while onHandleIntent may still be copying.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String sourceUri = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI");
        String destPath = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.meldetec.pemanggilwaletmp3.extra.ACCEPT_HEADER");
        boolean playAudio = intent.getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.OVERWRITE", false);
        // May be absent, and then no content type is refused.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.meldetec.pemanggilwaletmp3.extra.UNACCEPTABLE_MIME_TYPES");

        if(cancelled)
        {
            broadcastCancelled(sourceUri);
            return;
        }

        // destPath must be non-null here, because File throws NullPointerException for a null
        // path.
        File destFile = new File(destPath);

        // A file already there is kept, and reported as if it had just been fetched.
        if(!overwrite && destFile.exists())
        {
            // AUTOPLAY is passed on here just as it is after a real fetch.
            broadcastDownloaded(sourceUri, destPath, playAudio);
            return;
        }

        HttpURLConnection connection = null;
        boolean writing = false;

        try
        {
            // getResponseCode below is what sends the request, so the Accept header must be set
            // before it.
            connection = (HttpURLConnection)new URL(sourceUri).openConnection();

            if((acceptHeader != null) && (acceptHeader.length() > 0))
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();

            if((responseCode < 200) || (responseCode > 299))
            {
                // For example, a 404 is reported as "HTTP 404 Not Found", with the message as the
                // server sent it.
                broadcastError(sourceUri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // The parameters of the type, such as charset, do not matter for the check.
            String contentType = connection.getContentType();

            if((contentType != null) && (unacceptableMimeTypes != null))
            {
                // For example, "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg", so the listed
                // types must be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();

                if(unacceptableMimeTypes.contains(mimeType))
                {
                    broadcastError(sourceUri, "Unacceptable content type " + contentType);
                    return;
                }
            }

            // Sent only after every check has passed, so listeners see DOWNLOADING only for a body
            // that is being stored.
            broadcastDownloading(sourceUri, destPath);

            // Set before the streams open, so any IOException from here on deletes whatever lies
            // at destPath.
            writing = true;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                // cancelled is checked before each 8 KiB read, so a cancel stops the copy within
                // one buffer rather than at the end.
                while(!cancelled && ((count = in.read(buffer)) != -1))
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // Any cancel seen after the copy, even one that came after the last read, discards the
            // file and reports CANCELLED instead of DOWNLOADED.
            if(cancelled)
            {
                destFile.delete();
                broadcastCancelled(sourceUri);
                return;
            }

            broadcastDownloaded(sourceUri, destPath, playAudio);
        }
        catch(IOException e)
        {
            // No partial file stays under an audio path.
            if(writing)
            {
                destFile.delete();
            }

            // e.toString() gives the class name and message, e.g. java.net.UnknownHostException:
            // host.
            broadcastError(sourceUri, e.toString());
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every return above as well, including the early HTTP and content-type
                // errors.
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    void broadcastDownloading(final String sourceUri, final String destPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", destPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String sourceUri, final String destPath, final boolean playAudio)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.TO_PATH", destPath);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", playAudio);
        sendBroadcast(intent);
    }

    void broadcastCancelled(final String sourceUri)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        sendBroadcast(intent);
    }

    /**
     * Carries FROM_URI and ERROR_MESSAGE only, with no TO_PATH, so a listener matches the failure
     * by URI.
     */
    void broadcastError(final String sourceUri, final String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.meldetec.pemanggilwaletmp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.FROM_URI", sourceUri);
        intent.putExtra("com.meldetec.pemanggilwaletmp3.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
