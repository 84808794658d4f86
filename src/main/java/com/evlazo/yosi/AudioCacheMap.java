/*
 * Keeps one CacheItem per URI string in a HashMap. Setters go through obtainItem, which creates
 * and stores an entry on first use, while getters fall back to an empty item that is not stored,
 * so reading never adds keys. Only setStatus calls the listener. The parcel layout follows the
 * same field order as the saver's file, but it stores the boolean as an int and lets the file path
 * be null.
 */
package com.evlazo.yosi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evlazo.yosi.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store: items by URI. Parcelled whole into the saver's intent and the loader's reply;
 * the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    /**
     * A single shared instance that is still mutable, so anything set on it is seen by every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheSaver and AudioCacheLoader can walk the entries directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();

    /**
     * Not parcelled, so a map rebuilt by CREATOR has no listener until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    protected AudioCacheMap(Parcel in)
    {
        // Reads the fields in exactly the order writeToParcel writes them; a change must be made
        // in both.
        int count = in.readInt();
        for (int i = 0; i < count; ++i)
        {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.downloaded = in.readInt() != 0;
            // The writer always writes a name, NONE in place of null, so valueOf never gets null
            // here.
            item.status = CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            item.filePath = in.readString();
            item.playbackPosition = in.readInt();
            items.put(uri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString((item.status != null)? item.status.name() : CacheState.NONE.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.playbackPosition);
        }
    }

    @Override
    public int describeContents()
    {
        // 0 because the parcel holds no file descriptors.
        return 0;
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

    /**
     * The item for the URI, created and stored when missing (used by the setters).
     */
    private CacheItem obtainItem(final String fileName)
    {
        // Keys are used exactly as given, with no trimming or case folding as in AudioItem.toKey.
        CacheItem item = items.get(fileName);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fileName)
    {
        CacheItem item = items.get(fileName);
        // The fallback item is not stored, so hasItem stays false after a get.
        return (item != null)? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        // The public Music directory on external storage, with a subfolder named after the
        // package.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.evlazo.yosi").getPath();
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String fileName, final int progress)
    {
        obtainItem(fileName).progress = progress;
    }

    @Override
    public void setStatus(final String fileName, final int progress, CacheState state)
    {
        // Progress is stored before the status, so a listener notified by setStatus already sees
        // it.
        obtainItem(fileName).progress = progress;
        setStatus(fileName, state);
    }

    @Override
    public void setStatus(final String fileName, CacheState state)
    {
        obtainItem(fileName).status = state;
        if (listener != null)
        {
            listener.onStatusChanged(fileName, state);
        }
    }

    @Override
    public void setFilePath(final String fileName, String filePath)
    {
        obtainItem(fileName).filePath = filePath;
    }

    @Override
    public void setDownloaded(final String fileName, boolean downloaded)
    {
        obtainItem(fileName).downloaded = downloaded;
    }

    @Override
    public void setPlaybackPosition(final String fileName, final int playbackPosition)
    {
        obtainItem(fileName).playbackPosition = playbackPosition;
    }

    @Override
    public boolean hasItem(final String fileName)
    {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(final String fileName)
    {
        return getItem(fileName).downloaded;
    }

    @Override
    public CacheState getStatus(final String fileName)
    {
        return getItem(fileName).status;
    }

    @Override
    public String getFilePath(final String fileName)
    {
        return getItem(fileName).filePath;
    }

    /**
     * The downloader writes here and renames the file to its path when complete.
     */
    @Override
    public String getTempPath(final String fileName)
    {
        String filePath = getFilePath(fileName);
        // For example "/music/abc.mp3" gives "/music/abc.mp3.tmp"; a null or empty path gives ""
        // rather than ".tmp".
        return ((filePath != null) && (filePath.length() > 0))? filePath + ".tmp" : "";
    }

    /**
     * A path in the cache directory not taken by any file, named from the URI's hash and the time,
     * keeping the extension of the URI's file.
     */
    @Override
    public String generateFileName(final String fileName)
    {
        String extension = "";
        String segment = (fileName != null)? Uri.parse(fileName).getLastPathSegment() : null;
        if (segment != null)
        {
            int dot = segment.lastIndexOf('.');
            // The dot must exist and must not be last: "song.mp3" gives ".mp3", while "song." and
            // "song" give no extension.
            if ((dot >= 0) && (dot < segment.length() - 1))
            {
                extension = segment.substring(dot);
            }
        }

        // Integer.toHexString shows negatives in two's complement, so a hash of -1 gives
        // "ffffffff"; a null URI uses 0, which gives "0".
        String base = Integer.toHexString((fileName != null)? fileName.hashCode() : 0)
            + "_" + System.currentTimeMillis();
        File dir = new File(getCacheDirectory());
        File file = new File(dir, base + extension);
        // A name counts as taken if the file or its ".tmp" partner exists, so a download in
        // progress is not reused; retries try base_1, base_2 and so on, each with the extension.
        for (int counter = 1; file.exists() || new File(file.getPath() + ".tmp").exists(); ++counter)
        {
            file = new File(dir, base + "_" + counter + extension);
        }
        // Only a path is returned; no file is created.
        return file.getPath();
    }
}
