/*
 * Runs on the IntentService worker thread, one request at a time: it opens the named app-private
 * file, reads a record count, then reads that many records into a new AudioCacheMap, and
 * broadcasts an action ending in the result with the file name echoed back. The record layout is
 * the one AudioCacheSaver writes, so the two must change together.
 */
package com.evlazo.yosi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Reads an AudioCacheMap written by AudioCacheSaver from an app file and replies with a LOADED
 * broadcast carrying the map, or CANCELLED or ERROR (a missing file is an ERROR).
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while the worker loop reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String fileName = intent.getStringExtra("com.evlazo.yosi.extra.FILENAME");
        // Stays ERROR unless the whole read finishes; an empty or missing file name skips reading
        // and still replies ERROR.
        String result = "ERROR";
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0))
        {
            try
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try
                {
                    map = new AudioCacheMap();
                    int count = in.readInt();
                    for (int i = 0; (i < count) && !cancelled; ++i)
                    {
                        String uri = in.readUTF();
                        CacheItem item = new CacheItem();
                        item.downloaded = in.readBoolean();
                        // valueOf throws on an unknown name, which the catch below turns into
                        // ERROR.
                        item.status = CacheItem.CacheState.valueOf(in.readUTF());
                        item.progress = in.readInt();
                        // The saver writes an empty string for a null path, so a loaded item holds
                        // "" where the saved one held null.
                        item.filePath = in.readUTF();
                        item.playbackPosition = in.readInt();
                        map.items.put(uri, item);
                    }
                }
                finally
                {
                    in.close();
                }
                result = cancelled ? "CANCELLED" : "LOADED";
            }
            catch (Exception e)
            {
                // A missing file, a truncated one (EOFException) or a bad record all end here with
                // the result left at ERROR.
                e.printStackTrace();
            }
        }

        Intent reply = new Intent();
        reply.setAction("com.evlazo.yosi.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evlazo.yosi.extra.FILENAME", fileName);
        // Only a full load carries the map; CANCELLED and ERROR replies never hold a partial one.
        if ("LOADED".equals(result))
        {
            reply.putExtra("com.evlazo.yosi.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // A load still running when the service is destroyed stops and replies CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
