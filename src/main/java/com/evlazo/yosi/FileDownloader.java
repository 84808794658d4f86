/*
 * Runs each download request on the IntentService worker thread, one at a time, and streams the
 * HTTP response into a temporary file. A cancel intent is noted at once by onStartCommand in a
 * shared synchronized set. The worker checks that set, plus a flag set by onDestroy, before
 * connecting, after every chunk and before the rename. Requests are checked first: source and
 * target must be given, an existing target needs the overwrite extra, the status must be 2xx and
 * the MIME type must not be listed as unacceptable. Each outcome goes out as a broadcast carrying
 * the source URI.
 */
package com.evlazo.yosi;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP to a temporary file beside the target path and renames it when
 * complete; replies with DOWNLOADING, DOWNLOADED, CANCELLED or ERROR broadcasts. A cancelled or
 * failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    /**
     * An intent with this action and a FROM_URI extra marks that URI cancelled; every other action
     * is handled as a download request.
     */
    private static final String ACTION_CANCEL = "com.evlazo.yosi.FileDownloader.action.CANCEL";

    /**
     * URIs whose download is to stop; filled on the main thread by onStartCommand and read by the
     * worker's download loop.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it; once
     * true, isCancelled reports every URI as cancelled, so a running download stops at its next
     * chunk.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is seen here at once rather than queued behind the download it cancels; it is
        // still queued, and when the worker reaches it the mark is cleared again, so a later
        // download of the same URI is not cancelled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
            if (fromUri != null)
            {
                cancelledUris.add(fromUri);
            }
        }
        // The superclass queues the intent for onHandleIntent, so cancel intents also reach the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so that the download still on the worker thread sees it on
        // its next check.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String fromUri = intent.getStringExtra("com.evlazo.yosi.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.evlazo.yosi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evlazo.yosi.extra.ACCEPT_HEADER");
        // autoPlay plays no part in the download; it is only echoed in the DOWNLOADED broadcast.
        boolean autoPlay = intent.getBooleanExtra("com.evlazo.yosi.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.evlazo.yosi.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evlazo.yosi.extra.UNACCEPTABLE_MIME_TYPES");

        // A missing source or target still produces an ERROR broadcast, whose FROM_URI may then be
        // null.
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0))
        {
            sendError(fromUri, "No file to download");
            return;
        }

        File target = new File(toPath);
        // This check runs before any network use, so a refused overwrite costs no connection.
        if (target.exists() && !overwrite)
        {
            sendError(fromUri, "The file " + toPath + " already exists");
            return;
        }

        // For a target "song.mp3" the data goes to "song.mp3.tmp" in the same directory, so the
        // finished file appears only through the rename.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try
        {
            // A cancel that arrived while this request waited in the queue ends it here, with no
            // connection made.
            if (isCancelled(fromUri))
            {
                sendCancelled(fromUri);
                return;
            }

            // A malformed URI throws an IOException, and a scheme whose connection is not HTTP
            // fails the cast with a RuntimeException; the catch below reports both as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Connecting may take up to 15 seconds and each read may wait up to 30; a timeout is
            // an IOException and is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if ((acceptHeader != null) && (acceptHeader.length() > 0))
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            // Only 2xx passes, so a 206 is accepted while a 304, or a redirect the connection did
            // not follow, is an error.
            if ((code < 200) || (code >= 300))
            {
                sendError(fromUri, "Unable to download " + fromUri + ": HTTP " + code);
                return;
            }

            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptable != null))
            {
                // Parameters are dropped before comparing, so "text/html; charset=utf-8" is
                // matched as "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable)
                {
                    if (mimeType.equalsIgnoreCase(type))
                    {
                        sendError(fromUri, "Unable to download " + fromUri + ": unacceptable type " + mimeType);
                        return;
                    }
                }
            }

            File dir = target.getParentFile();
            if (dir != null)
            {
                // The mkdirs result is not checked; if the directory is still missing, opening the
                // temporary file throws and the catch reports ERROR.
                dir.mkdirs();
            }

            // DOWNLOADING is sent only after every check has passed, and it carries the target
            // path.
            Intent downloading = newBroadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.evlazo.yosi.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // FileOutputStream creates or truncates the temporary file, so a leftover file from an
            // earlier attempt is overwritten.
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read and before writing, so a cancel stops the copy
                    // within one 8192-byte chunk, though a blocked read can hold it for up to the
                    // read timeout.
                    if (isCancelled(fromUri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                // Both streams are closed before the rename or delete below, so the temporary file
                // is complete and no longer open.
                out.close();
                in.close();
            }

            // The second check catches a cancel that arrived after the last chunk, so even a fully
            // read download can end as CANCELLED.
            if (cancelled || isCancelled(fromUri))
            {
                temp.delete();
                sendCancelled(fromUri);
                return;
            }

            // Removing the old target first lets the rename put the new file in its place.
            if (overwrite && target.exists())
            {
                target.delete();
            }
            // renameTo reports failure by returning false rather than throwing.
            if (!temp.renameTo(target))
            {
                temp.delete();
                sendError(fromUri, "Unable to save the file " + toPath);
                return;
            }

            // DOWNLOADED carries the target path and the AUTOPLAY flag from the request.
            Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.evlazo.yosi.extra.TO_PATH", toPath);
            downloaded.putExtra("com.evlazo.yosi.extra.AUTOPLAY", autoPlay);
            sendBroadcast(downloaded);
        }
        catch (IOException | RuntimeException e)
        {
            // Deleting a temporary file that was never created simply returns false.
            temp.delete();
            sendError(fromUri, "Unable to download " + fromUri + ": " + e.getMessage());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early returns after the connection was opened.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri)
    {
        return destroyed || cancelledUris.contains(fromUri);
    }

    private Intent newBroadcast(String name, String fromUri)
    {
        Intent intent = new Intent();
        // For the name "ERROR" the action becomes
        // "com.evlazo.yosi.FileDownloader.broadcast.ERROR".
        intent.setAction("com.evlazo.yosi.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlazo.yosi.extra.FROM_URI", fromUri);
        return intent;
    }

    private void sendCancelled(String fromUri)
    {
        sendBroadcast(newBroadcast("CANCELLED", fromUri));
    }

    private void sendError(String fromUri, String message)
    {
        Intent intent = newBroadcast("ERROR", fromUri);
        // The message names the URI or path and the cause, such as the HTTP status or the
        // exception message.
        intent.putExtra("com.evlazo.yosi.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
