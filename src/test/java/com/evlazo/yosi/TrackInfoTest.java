/*
 * Opens Audio222597 on a playlist written by the test, picks "Track info" from a row's long-press
 * menu and reads the dialog that opens. A local HttpServer answers only /7.html with a given
 * status page, from which the stream's info is built. A remote file's tags come from metadata
 * registered on ShadowMediaMetadataRetriever for its URL. Each info dialog is closed and removed
 * before the next one, so a fresh dialog is built per track, and the server is stopped after each
 * test.
 */
package com.evlazo.yosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Track info from a row's context menu, for a bundled track, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected texts separate the dialog's parts with this separator but the tag lines with a
     * bare \n, as the asserts below require.
     */
    private static final String NL = System.lineSeparator();
    private HttpServer server;
    private Audio222597 activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void showsInfoOfBundledTrackRemoteFileAndStream() throws Exception {
        // Fields in SHOUTcast's 7.html order: 12 current listeners, status 1, peak 40, maximum
        // 100, 33 unique listeners, bitrate 128, then the song title, which keeps its own comma.
        // The stream's dialog shows the fifth value, 33, as the total.
        String base = startServer("<html><body>12,1,40,100,33,128,Band - Song, Part 2</body></html>");
        String file = base + "/song.mp3";
        // The metadata is keyed by the URL as a DataSource, so it is found when the app sets that
        // same URL as the retriever's source.
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Parallel arrays per track: row 0 is a bundled asset, row 1 the tagged remote file, and
        // row 2 the stream at /live, whose status page is fetched from the same host.
        open(new String[] {"tone_440.wav", file, base + "/live"},
                new String[] {"Tone A", "Remote", "Radio"},
                new String[] {"A 440 Hz tone", "A file", "A stream"},
                new String[] {"LOCAL_FILE", "REMOTE_FILE", "LIVE_STREAM"});

        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);

        info = trackInfo(1);
        assertEquals("Remote" + NL + NL + "Tagged Song\nTagged Artist\n1999", text(info, R.id.title_text));
        assertEquals("A file", text(info, R.id.description_text));
        close(info);

        info = trackInfo(2);
        // Status 1 shows as online, and the page's song title follows the playlist title after a
        // blank line.
        assertEquals("Radio" + NL + NL + "Band - Song, Part 2", text(info, R.id.title_text));
        assertEquals("Status: online" + NL + "Current listeners: 12, total: 33" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreadableStreamPageAndMissingAsset() throws Exception {
        // A page without the comma-separated fields: the stream's dialog still opens, with the
        // title alone and no status text.
        String base = startServer("<html><body>Server is busy</body></html>");
        open(new String[] {base + "/live", "missing.wav"}, new String[] {"Radio", "Gone"},
                new String[] {"", ""}, new String[] {"LIVE_STREAM", "LOCAL_FILE"});

        Dialog info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);

        // The missing asset gives a toast instead of a dialog, so the test waits for a toast
        // rather than calling trackInfo.
        chooseTrackInfo(1);
        Phone.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get the track info for missing.wav", ShadowToast.getTextOfLatestToast());
    }

    private String startServer(String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress() for the base
        // URL. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so other paths such as /song.mp3 or /live get HttpServer's
        // 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The exact length gives a fixed-length response, so the whole body must be written
            // before the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the test's playlist as the app's own, then starts the screen, which loads it. */
    private void open(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // The same id and file name appear in RingtoneTest's live-stream playlist. The file is
        // written to the app's files directory.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "Audio222597/playlist_701865_633959_222597", "Test");
        builder.className = Audio222597.class.getName();
        Playlist playlist = builder.addTracks(files, titles, descriptions, types).build();
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio222597_playlist.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saved))) {
            new Playlist.PlaylistStorage(playlist).write(out);
        }
        // Phone is installed only after the playlist is saved and just before the activity is
        // built, and run() follows once the activity is up.
        Phone phone = Phone.install();
        activity = Robolectric.buildActivity(Audio222597.class).setup().get();
        phone.run();
    }

    private Dialog trackInfo(int position) {
        chooseTrackInfo(position);
        // Waits until the newest dialog is showing and holds title_text. This tells the info
        // dialog apart from the context menu, which is still the latest dialog right after the
        // click.
        Phone.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks "Track info" from the context menu that opens. */
    private void chooseTrackInfo(int position) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // Waits until the list has laid out at least position + 1 rows, since rows can appear
        // later than setup().
        Phone.settle(() -> list.getChildCount() > position);
        assertTrue(list.getChildAt(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu items here are MenuItem objects, so the label is read through getTitle().
            if ("Track info".equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    private void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Robolectric's showDialog prepares a managed dialog only when it creates it (a phone prepares
        // it on every show), so the next track's info gets a new one.
        activity.removeDialog(shadowOf(activity).getLastShownDialogId());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
