/*
 * Tests the saved playlist in two halves. The first three tests drive Audio222597_PlaylistManager,
 * an IntentService whose worker Phone can pause. They drive it either through the activity's life
 * cycle or with intents delivered by hand, and check the JSON file, the recorded status and the
 * broadcasts it sends. The last two test Playlist on its own: how advance() and previous() move
 * under each repeat and shuffle mode, and how PlaylistStorage writes and reads every field.
 * build() makes the three-track playlist A, B, C that these use.
 */
package com.evlazo.yosi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlazo.yosi.Playlist.AdvanceReason;
import com.evlazo.yosi.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved playlist, Audio222597_PlaylistManager as the activity drives it; then Playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions and broadcasts. The extras' keys use another prefix without
     * Audio222597 and are written out in full where they are used.
     */
    private static final String M = "com.evlazo.yosi.Audio222597.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the manager saves to and loads from, in the app's files directory.
     */
    private final File file = new File(app.getFilesDir(), "Audio222597_playlist.json");

    @Test
    public void savedOnStopLoadedOnStart_missingStaleAndRefreshRebuilt() throws Exception {
        Phone phone = Phone.install();
        write("{}"); // missing: saved at start, gone before the manager loads it
        ActivityController<Audio222597> first = Robolectric.buildActivity(Audio222597.class).setup();
        // The delete must succeed, which proves the file was there; the load that run() then
        // delivers finds nothing and builds the list from the bundled tones.
        assertTrue(file.delete());
        phone.run();
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rows(first.get()));

        Playlist shown = Audio222597_PlaylistManager.getCurrentPlaylist();
        // The shown playlist is changed in place, title and current index, so stopping the screen
        // must save exactly these changes.
        shown.items.get(0).title = "Renamed";
        shown.setCurrentIndex(1);
        first.pause().stop().destroy();
        phone.run();
        assertEquals("Renamed", title(json()));
        ActivityController<Audio222597> second = Robolectric.buildActivity(Audio222597.class).setup();
        phone.run();
        assertEquals("Renamed", rows(second.get()).get(0));
        assertEquals(1, Audio222597_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

        MenuItem refresh = shadowOf(second.get()).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands its action view while it works and collapses it once run() has delivered
        // the work; afterwards the first title is back to Tone A.
        second.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        phone.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone A", rows(second.get()).get(0));
        second.pause().stop().destroy();
        phone.run();

        JSONObject stale = json();
        // Dating the file 90,000,000 ms (25 hours) back makes it stale. The Old title must not
        // appear, and the rebuilt list is saved again with a timestamp less than a minute old.
        stale.put("savedTimestamp", System.currentTimeMillis() - 90000000L);
        stale.getJSONArray("items").getJSONObject(0).put("title", "Old");
        write(stale.toString());
        ActivityController<Audio222597> third = Robolectric.buildActivity(Audio222597.class).setup();
        phone.run();
        assertEquals("Tone A", rows(third.get()).get(0));
        assertEquals("Tone A", title(json()));
        assertTrue(System.currentTimeMillis() - json().getLong("savedTimestamp") < 60000);
    }

    @Test
    public void cancelWhileLoadingStopsTheLoad() throws Exception {
        Phone phone = Phone.install();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(file.getName(), 0))) {
            // A valid file is written through PlaylistStorage, so the manager has a real load to
            // cancel.
            new Playlist.PlaylistStorage(build(Playlist.ShuffleMode.SEQUENTIAL)).write(out);
        }
        Audio222597 activity = Robolectric.buildActivity(Audio222597.class).setup().get();
        Intent load;
        // Service starts are skipped until the LOAD intent that the activity asked for.
        do {
            load = shadowOf(app).getNextStartedService();
        } while (!(M + "action.LOAD").equals(load.getAction()));
        // the worker holds the LOAD until the CANCEL has reached the service
        shadowOf(Phone.workerLooper(phone.service(Audio222597_PlaylistManager.class))).pause();
        // Without wait, LOAD only reaches onStartCommand and sits on the paused worker. The CANCEL
        // is delivered with wait, which idles the worker so both intents run, with the CANCEL
        // already recorded.
        phone.deliver(load, false);
        phone.deliver(new Intent(M + "action.CANCEL", null, activity, Audio222597_PlaylistManager.class), true);
        Phone.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio222597_PlaylistManager.readStatus(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be ERROR carrying the status name CANCELLED_LOADING.
        Intent error = sent.get(sent.size() - 1);
        assertEquals(M + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void badFileEndsTheLoadInError_cancelBeforeAnExpandReportsOnlyTheCancel() throws Exception {
        Phone phone = Phone.install();
        // A truncated JSON array cannot be parsed, so the load ends with loading off and a
        // PLAYLIST_NOT_LOADED broadcast carrying ERROR_LOADING.
        write("{\"items\": [");
        phone.deliver(new Intent(M + "action.LOAD", null, app, Audio222597_PlaylistManager.class)
                .putExtra("com.evlazo.yosi.PlaylistManager.extra.FILENAME", file.getName()), true);
        assertFalse(Audio222597_PlaylistManager.isLoading(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent notLoaded = sent.get(sent.size() - 1);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra("com.evlazo.yosi.PlaylistManager.extra.STATUS"));

        // A current playlist gives EXPAND something to work on, and the paused worker holds the
        // EXPAND until the CANCEL has arrived.
        Audio222597_PlaylistManager.setCurrentPlaylist(build(Playlist.ShuffleMode.SEQUENTIAL));
        shadowOf(Phone.workerLooper(phone.service(Audio222597_PlaylistManager.class))).pause();
        phone.deliver(new Intent(M + "action.EXPAND", null, app, Audio222597_PlaylistManager.class), false);
        int before = sent.size();
        phone.deliver(new Intent(M + "action.CANCEL", null, app, Audio222597_PlaylistManager.class), true);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio222597_PlaylistManager.readStatus(app));
        sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is added, the ERROR for the cancel; the cancelled expand reports
        // nothing of its own.
        assertEquals(before + 1, sent.size());
        assertEquals(M + "broadcast.ERROR", sent.get(before).getAction());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build(Playlist.ShuffleMode.SEQUENTIAL);
        // Three tracks with the current index on the last one. With repeat off, a track ending
        // returns false and stays at 2, next wraps to 0, and previous from 0 wraps back to 2.
        p.setCurrentIndex(2);
        step(p, AdvanceReason.TRACK_ENDED, false, 2); // repeat off: stops at the end
        step(p, AdvanceReason.MANUAL, true, 0);       // the next button wraps
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track when it ends (true, stays at 2), but the next button still
        // moves on and wraps to 0.
        step(p, AdvanceReason.TRACK_ENDED, true, 2);
        step(p, AdvanceReason.MANUAL, true, 0);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // With ALL_TRACKS, the end of the last track wraps to 0.
        step(p, AdvanceReason.TRACK_ENDED, true, 0);

        Playlist s = build(Playlist.ShuffleMode.SHUFFLE); // played in the shuffled order C, A, B
        s.shuffledItems = new ArrayList<>(Arrays.asList(s.items.get(2), s.items.get(0), s.items.get(1)));
        // The index counts in items while moves follow the shuffled order. Index 2 is C, first in
        // the shuffle, so it moves to A (0) and then B (1). B is last, so with repeat off as built
        // the end stays at 1, and previous goes back to A.
        s.setCurrentIndex(2);
        step(s, AdvanceReason.TRACK_ENDED, true, 0);
        step(s, AdvanceReason.MANUAL, true, 1);
        step(s, AdvanceReason.TRACK_ENDED, false, 1);
        assertTrue(s.previous());
        assertEquals(0, s.getCurrentIndex());
    }

    @Test
    public void storageRoundTripKeepsEveryField_badFileFails_noFileThrows() throws Exception {
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE);
        // Every field is given a value other than its default, and the artist has a non-ASCII
        // letter and quotes, so a field dropped or badly escaped by the round trip shows up in the
        // comparison.
        p.className = "Screen";
        p.folder = "f";
        p.dataStorage = "d";
        p.rootFolder = "r";
        p.mediaServerPath = "m";
        p.mediaStreamSuffix = "s";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.timestamp = 1234L;
        p.setCurrentIndex(2);
        p.playbackState = AudioService.PlaybackState.Paused;
        p.items.get(1).artist = "Ärtist \"q\"";
        p.items.get(1).album = "Album";
        p.items.get(1).year = "1999";
        Playlist.PlaylistStorage out = new Playlist.PlaylistStorage(p);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("round.json", 0))) {
            out.write(stream);
        }
        Playlist.PlaylistStorage in = new Playlist.PlaylistStorage();
        in.load(app, "round.json");
        assertEquals(Playlist.PlaylistStorage.StorageState.COMPLETED, in.state);
        assertEquals(out.savedTimestamp, in.savedTimestamp);
        // The playlist rebuilt from the read storage must match the original field by field,
        // including both item lists and the playback state.
        assertEquals(fields(p), fields(new Playlist(in, app)));

        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        bad.load(app, "bad.json");
        // A file that cannot be parsed leaves the storage in FAILED without throwing, while a
        // missing file throws FileNotFoundException.
        assertEquals(Playlist.PlaylistStorage.StorageState.FAILED, bad.state);
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistStorage().load(app, "none.json"));
    }

    private static void step(Playlist p, AdvanceReason reason, boolean moved, int index) {
        // Checks both what advance() returns and where the index ends up.
        assertEquals(moved, p.advance(reason));
        assertEquals(index, p.getCurrentIndex());
    }

    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.playlistId, p.className, p.folder, p.name, p.dataStorage, p.rootFolder,
                p.mediaServerPath, p.mediaStreamSuffix, p.source, p.shuffleMode, p.repeatMode, p.timestamp,
                p.currentIndex, p.items, p.shuffledItems, p.playbackState);
    }

    private static Playlist build(Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "List");
        builder.shuffleMode = shuffleMode;
        // Three tracks: local, remote and a live stream, titled A, B and C.
        return builder.addTracks(new String[] {"a.wav", "b.mp3", "http://c"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"LOCAL_FILE", "REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String title(JSONObject saved) throws Exception {
        return saved.getJSONArray("items").getJSONObject(0).getString("title");
    }

    private static List<String> rows(Audio222597 activity) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Views come from the adapter for every position, so rows that are not laid out are
            // counted too, unlike with getChildAt.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
