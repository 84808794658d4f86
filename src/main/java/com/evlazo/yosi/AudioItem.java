/*
 * A plain value object passed between components as a Parcelable. Equality compares every field,
 * while hashCode uses only name, title and type, which stays consistent because equal items share
 * those fields. The builder fills the fields under different names, and the type decides how
 * AudioService opens the track.
 */
package com.evlazo.yosi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The name is the track's file (an asset under the playlist's folder) or
 * its URL; the title is what the list shows.
 */
public class AudioItem implements Parcelable {

    /**
     * LOCAL_FILE is opened from the app's assets and the other types by URL; only REMOTE_FILE is
     * cacheable.
     */
    public enum AudioItemType {
        LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.name = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String typeName = in.readString();
            // A null type is written as a null string and read back as null, because valueOf(null)
            // would throw.
            item.type = typeName != null ? AudioItemType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String name;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public AudioItemType type;

    /**
     * Package-private, so code in other packages gets items from createEmpty or the builder.
     */
    AudioItem() {
    }

    /**
     * Only name and title are set; the other fields stay null.
     */
    public static AudioItem createEmpty() {
        AudioItem item = new AudioItem();
        item.name = "";
        item.title = "";
        return item;
    }

    public boolean hasName() {
        return name != null && name.length() > 0;
    }

    public boolean isLocal() {
        return type == AudioItemType.LOCAL_FILE;
    }

    public boolean isCacheable() {
        return type == AudioItemType.REMOTE_FILE;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null do not.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * A key for comparing names and URIs: trimmed, lower-cased, without a trailing slash.
     */
    public static String toKey(String name) {
        if (name == null) {
            return "";
        }
        String key = name.trim().toLowerCase(Locale.US);
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // type is an enum, so == is enough to compare it.
        return Objects.equals(name, other.name) && Objects.equals(title, other.title)
                && type == other.type && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel field for field.
        out.writeString(name);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
    }

    /**
     * In build, uri becomes the item's name and name becomes its title; artist, album and year
     * stay null.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String name;
        public String description;
        public AudioItemType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.name = uri;
            item.title = name;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
