/*
 * Holds an ordered list of audio items with playlist settings and a current position, and steps
 * through it under shuffle and repeat rules. advance and previous work on a play order, which is
 * items itself or a shuffled copy rebuilt whenever its size no longer matches items, and map the
 * chosen entry back to its index in items. PlaylistBuilder makes a new playlist from parallel
 * track arrays. PlaylistStorage turns one into a single JSON document and back, storing the
 * shuffled order as indices into items. A loaded playlist is taken into use through the
 * constructor that receives the storage, which also validates the saved current index.
 */
package com.evlazo.yosi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen with their play modes and current track. currentIndex always indexes
 * items; in SHUFFLE mode the order of play is shuffledItems.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * These strings are only copied by the builder, the storage and the loading constructor;
     * nothing in this class interprets them.
     */
    public String playlistId;
    public String className;
    public String folder;
    public String name;
    public String dataStorage;
    public String rootFolder;
    public String mediaServerPath;
    public String mediaStreamSuffix;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set by the builder to the time the tracks were added; the time of saving is kept separately
     * as PlaylistStorage.savedTimestamp.
     */
    public long timestamp;
    /**
     * -1 means no current track; setCurrentIndex and the loading constructor turn any out-of-range
     * value into -1.
     */
    public int currentIndex = -1;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds the same item objects as items in another order; null until shuffle runs or a saved
     * order is loaded.
     */
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Used only by the builder and by PlaylistStorage.load, which fill the fields themselves.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that storage.load() read.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // Null when load never reached the end of parsing, leaving every field at its default
        // except the name.
        Playlist p = storage.playlist;
        if (p != null) {
            playlistId = p.playlistId;
            className = p.className;
            folder = p.folder;
            name = p.name;
            dataStorage = p.dataStorage;
            rootFolder = p.rootFolder;
            mediaServerPath = p.mediaServerPath;
            mediaStreamSuffix = p.mediaStreamSuffix;
            source = p.source;
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            timestamp = p.timestamp;
            // Both lists are shared with the loaded playlist, not copied.
            items = p.items;
            shuffledItems = p.shuffledItems;
            // Must come after items is assigned, since isValidIndex checks against this.items; a
            // saved index 5 with three items becomes -1.
            currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : -1;
            playbackState = p.playbackState;
        }
        if (name == null) {
            // Reached when nothing was loaded or the saved name was null.
            name = labelOf(context);
        }
    }

    public static boolean hasSavedPlaylist(Context context) {
        // The name comes from the context's own runtime class, so each activity class has its own
        // "<SimpleName>_playlist.json" in the private files directory.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public static boolean isDebugEnabled() {
        // Uses the tag "Playlist", the same tag load() logs its read warnings under.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        // A null items list counts as empty, so every index check fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // The item's name field serves as its URI; null for an index out of range.
        return item != null ? item.name : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Two distinct playlists match only by equal non-null ids, so two with null ids are the
        // same only when they are one object.
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    public boolean isPlayingIndex(int index) {
        // False whenever there is no current track, since -1 fails isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    public void shuffle() {
        // Copies items before shuffling, so items itself keeps its order; a null items list gives
        // an empty order.
        shuffledItems = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the next track in the order of play. Returns false, leaving the current track,
     * when a track ended at the end of the list with repeat off.
     */
    public boolean advance(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // When a track ends with ONE_TRACK set, it is replayed by returning true without moving; a
        // MANUAL skip ignores ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<AudioItem> order = playOrder();
        // With no current track the position is -1, so play starts at the first entry of the
        // order.
        int next = positionInOrder(order) + 1;
        if (next >= count) {
            // With three items and the last one current, next is 3: a TRACK_ENDED with repeat OFF
            // or ONE_TRACK returns false, while ALL_TRACKS or a MANUAL skip wraps to 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // The chosen entry is mapped back to its index in items, which in SEQUENTIAL mode equals
        // next.
        currentIndex = indexOf(order.get(next));
        return true;
    }

    /**
     * Moves to the previous track in the order of play, from the first to the last; with no
     * current track, to the first.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        ArrayList<AudioItem> order = playOrder();
        int position = positionInOrder(order);
        // With three items, position 0 gives (0 + 3 - 1) % 3 = 2, the last entry; adding count
        // keeps the value from going negative.
        int previous = position == -1 ? 0 : (position + count - 1) % count;
        currentIndex = indexOf(order.get(previous));
        return true;
    }

    private ArrayList<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // The sequential order is items itself, so a position in it equals an index.
            return items;
        }
        // A size mismatch, for example after items grew or a load skipped saved indices, replaces
        // the old order with a fresh shuffle.
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return shuffledItems;
    }

    private int positionInOrder(ArrayList<AudioItem> order) {
        AudioItem current = getCurrentItem();
        if (current == null) {
            return -1;
        }
        // A reference check: in sequential play the position is just currentIndex, which also
        // keeps equal duplicates apart.
        if (order == items) {
            return currentIndex;
        }
        return find(order, current);
    }

    private int indexOf(AudioItem item) {
        int index = find(items, item);
        // An item not found in items falls back to index 0, the first track.
        return index != -1 ? index : 0;
    }

    // The same object first, so that equal duplicates keep their places; then an equal one.
    private static int find(ArrayList<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return list.indexOf(item);
    }

    private static String labelOf(Context context) {
        // Uses the activity's title when it has one, otherwise the application's label.
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static class PlaylistBuilder {

        public enum BuilderState { INITIAL, PENDING, RUNNING, CANCELLED, FINISHED }

        public String playlistId;
        public String name;
        public String className;
        public PlaylistSource source;
        public String folder;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public long timestamp;
        public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel may run on another thread than addTracks.
         */
        public volatile BuilderState state = BuilderState.INITIAL;
        public String dataStorage;
        public String rootFolder;
        public String mediaServerPath;
        public String mediaStreamSuffix;

        /**
         * Kept apart from state because addTracks writes RUNNING after its first check; if a
         * cancel lands in between, the flag still reports it.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // playlistId stays null here, so a playlist built this way matches isSameAs only for
            // the same object.
            name = labelOf(context);
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Builds the items from the track-list arrays: each file is an item's name, each title its
         * title. The arrays must have the same length. A cancel stops it, with no timestamp.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                // An already cancelled builder keeps its items untouched.
                return this;
            }
            state = BuilderState.RUNNING;
            // Replaces any earlier items, so a second call rebuilds the list instead of adding to
            // it.
            items = new ArrayList<AudioItem>();
            // A null array or any length mismatch, such as three files with two titles, leaves
            // items empty yet still stamps the time and finishes.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; ++i) {
                    if (isCancelled()) {
                        // A cancel mid-loop leaves the items added so far and the state CANCELLED.
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    // Each file string goes to the item builder's uri and each title to its name.
                    itemBuilder.uri = files[i];
                    itemBuilder.name = titles[i];
                    itemBuilder.description = descriptions[i];
                    // The type string must exactly match a constant name of AudioItemType;
                    // otherwise Enum.valueOf throws.
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                // A cancel that arrives after the loop keeps the state CANCELLED, though the
                // timestamp is already set.
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            // Sets both the flag and the state, so isCancelled is true through either.
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled || state == BuilderState.CANCELLED;
        }

        /**
         * The playlist, with no current track; null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                // build checks isCancelled, so a cancelled builder yields null even when addTracks
                // had already finished.
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.className = className;
            playlist.source = source;
            playlist.folder = folder;
            // Unset modes fall back to SEQUENTIAL and OFF, the same defaults a fresh Playlist has.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.timestamp = timestamp;
            // A new list, so later changes to the builder's list do not reach the playlist; the
            // AudioItem objects themselves are shared.
            playlist.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
            playlist.dataStorage = dataStorage;
            playlist.rootFolder = rootFolder;
            playlist.mediaServerPath = mediaServerPath;
            playlist.mediaStreamSuffix = mediaStreamSuffix;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // A SHUFFLE playlist gets its order at build time, before any advance asks for it.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as UTF-8 JSON.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * The public field is the only cancel control: setting it to CANCELLED from another thread
         * makes load stop at its next check.
         */
        public volatile StorageState state = StorageState.PENDING;
        public long savedTimestamp;

        // the playlist to write, or the one load() read
        private Playlist playlist;

        public PlaylistStorage() {
        }

        /**
         * Supplies the playlist that write() serializes.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the file that write() produced. A cancel stops it with state CANCELLED, a file
         * that does not parse with state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            // Cancelling during the read also works, since isCancelled is checked between buffers.
            state = StorageState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // Returns with state CANCELLED and playlist unchanged; the finally block
                        // still closes the stream.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // FAILED is set before rethrowing, so the caller sees both the state and the
                // exception.
                state = StorageState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            try {
                // The whole file must be one JSON object in UTF-8, which is what write() produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                p.playlistId = getString(json, "playlistId");
                p.className = getString(json, "className");
                p.folder = getString(json, "folder");
                p.name = getString(json, "name");
                p.dataStorage = getString(json, "dataStorage");
                p.rootFolder = getString(json, "rootFolder");
                p.mediaServerPath = getString(json, "mediaServerPath");
                p.mediaStreamSuffix = getString(json, "mediaStreamSuffix");
                // Absent or null enum fields keep the defaults of new Playlist(): source null,
                // SEQUENTIAL, OFF and Stopped.
                if (!json.isNull("source")) {
                    p.source = PlaylistSource.valueOf(json.getString("source"));
                }
                if (!json.isNull("shuffleMode")) {
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                }
                if (!json.isNull("repeatMode")) {
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
                if (!json.isNull("playbackState")) {
                    p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                }
                // timestamp, currentIndex, items and savedTimestamp are required: when one is
                // absent, getLong, getInt or getJSONArray throws a JSONException and the state
                // becomes FAILED.
                p.timestamp = json.getLong("timestamp");
                // The index is not range-checked here; the Playlist constructor that takes this
                // storage does that.
                p.currentIndex = json.getInt("currentIndex");

                JSONArray itemArray = json.getJSONArray("items");
                for (int i = 0; i < itemArray.length(); i++) {
                    if (isCancelled()) {
                        // A cancel inside the item loop returns before playlist is assigned, so
                        // the earlier playlist, if any, stays.
                        return;
                    }
                    JSONObject o = itemArray.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.name = getString(o, "name");
                    item.title = getString(o, "title");
                    item.artist = getString(o, "artist");
                    item.album = getString(o, "album");
                    item.year = getString(o, "year");
                    item.description = getString(o, "description");
                    if (!o.isNull("type")) {
                        item.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                    }
                    p.items.add(item);
                }
                // the shuffled order is kept as indices into items
                JSONArray shuffled = json.optJSONArray("shuffled");
                if (shuffled != null) {
                    p.shuffledItems = new ArrayList<AudioItem>();
                    for (int i = 0; i < shuffled.length(); i++) {
                        // Must run after items is filled, since getItem checks against it; indices
                        // [2, 0, 1] over three items give the third, first and second item, and an
                        // out-of-range index is skipped.
                        AudioItem item = p.getItem(shuffled.getInt(i));
                        if (item != null) {
                            p.shuffledItems.add(item);
                        }
                    }
                }
                savedTimestamp = json.getLong("savedTimestamp");
                // Assigned even if a cancel arrives just now; the state then stays CANCELLED
                // instead of COMPLETED.
                playlist = p;
                if (!isCancelled()) {
                    state = StorageState.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("Playlist", "cannot read " + filename, e);
                state = StorageState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void write(DataOutputStream out) throws IOException {
            // Updated before serializing, so it changes even when the write then fails.
            savedTimestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("savedTimestamp", savedTimestamp);
                json.put("playlistId", p.playlistId);
                json.put("className", p.className);
                json.put("folder", p.folder);
                json.put("name", p.name);
                json.put("dataStorage", p.dataStorage);
                json.put("rootFolder", p.rootFolder);
                json.put("mediaServerPath", p.mediaServerPath);
                json.put("mediaStreamSuffix", p.mediaStreamSuffix);
                // Enums are stored by name() so that load can rebuild them with valueOf; a null
                // value leaves the key out and reads back as the default.
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
                json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                json.put("playbackState", p.playbackState != null ? p.playbackState.name() : null);
                json.put("timestamp", p.timestamp);
                // Saved as is, including -1 for no current track.
                json.put("currentIndex", p.currentIndex);

                JSONArray itemArray = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("name", item.name);
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("type", item.type != null ? item.type.name() : null);
                    itemArray.put(o);
                }
                json.put("items", itemArray);

                if (p.shuffledItems != null && p.items != null) {
                    JSONArray shuffled = new JSONArray();
                    for (AudioItem item : p.shuffledItems) {
                        // find matches the same object first, so equal duplicates keep their own
                        // indices: shuffled [c, a, b] over items [a, b, c] is stored as [2, 0, 1];
                        // an item not in items is left out.
                        int index = find(p.items, item);
                        if (index != -1) {
                            shuffled.put(index);
                        }
                    }
                    json.put("shuffled", shuffled);
                }
                // The document is written as raw bytes with no length prefix; load reads the file
                // to its end and parses everything as one object.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Serialization failures reach the caller as an IOException, the only checked
                // exception write declares.
                throw new IOException(e);
            }
        }

        // JSONObject.put drops a null value, so a missing key reads back as null.
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, so either gives null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
