/*
 * On the IntentService worker thread it takes a file name and a parcelled AudioCacheMap from the
 * intent. It writes a record count and one record per item to "<name>.tmp" in app-private storage,
 * then renames that file over the real one. The record layout must stay in step with
 * AudioCacheLoader.
 */
package com.evlazo.yosi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Map;

/**
 * Writes an AudioCacheMap to an app file and replies with a SAVED, CANCELLED or ERROR broadcast.
 * The file is written under a temporary name and renamed when complete, so a cancelled or failed
 * save leaves the previous file in place.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Volatile because onDestroy writes it on the main thread while the worker loop reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.evlazo.yosi.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing or empty name, or no map, touches no file and replies ERROR.
        if ((fileName != null) && (fileName.length() > 0) && (map != null))
        {
            String tempName = fileName + ".tmp";
            try
            {
                DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
                try
                {
                    // The count goes first; if a cancel cuts the loop short, the count exceeds the
                    // records written, but that file is deleted below.
                    out.writeInt(map.items.size());
                    for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
                    {
                        if (cancelled)
                        {
                            break;
                        }
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeBoolean(item.downloaded);
                        // Writes NONE for a null status so the loader's valueOf always gets a
                        // valid name.
                        out.writeUTF((item.status != null)? item.status.name() : CacheItem.CacheState.NONE.name());
                        out.writeInt(item.progress);
                        // writeUTF cannot take null, so a missing path is written as "".
                        out.writeUTF((item.filePath != null)? item.filePath : "");
                        out.writeInt(item.playbackPosition);
                    }
                }
                finally
                {
                    out.close();
                }

                // Checked after the stream is closed, so a cancel during the last records still
                // discards the file.
                if (cancelled)
                {
                    result = "CANCELLED";
                }
                else if (getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName)))
                {
                    result = "SAVED";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Runs on every outcome; after a successful rename the temp file is already gone.
            File temp = getFileStreamPath(tempName);
            if (temp.exists())
            {
                temp.delete();
            }
        }

        Intent reply = new Intent();
        reply.setAction("com.evlazo.yosi.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evlazo.yosi.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // A save still running when the service is destroyed stops and replies CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
