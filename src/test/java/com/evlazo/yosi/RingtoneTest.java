/*
 * Drives Audio222597 under Robolectric to set a playlist row as the ringtone, notification or
 * alarm sound from the row's long-press menu. It checks the result in RingtoneManager's default
 * settings and in the media store entry they point to. Each test sets the write-settings app op
 * and the storage grant, then starts the screen. It then plays the permission steps by hand: it
 * clicks the latest dialog's positive button, answers the settings screen through receiveResult
 * and calls onRequestPermissionsResult itself. A phone.run() follows each choice before anything
 * is asserted.
 */
package com.evlazo.yosi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A track as ringtone, notification or alarm sound, through the permission steps. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission as a plain string, so requestedPermissions can be compared against it
     * and the shadow can grant it by this name.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so every test gets its own
     * Phone.install() and its own activity, set by start().
     */
    private final Phone phone = Phone.install();
    private Audio222597 activity;

    @Test
    public void setsEachSoundToTheChosenBundledTrack() throws Exception {
        Phone.mediaStore();
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        start();
        // Parallel arrays: index i pairs row i, its menu item, the setting it should change and
        // the asset it should end up holding. For i = 2, row 2's alarm item must leave TYPE_ALARM
        // on a copy of tone_659.wav.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] files = {"tone_440.wav", "tone_523.wav", "tone_659.wav"};
        for (int i = 0; i < 3; i++) {
            choose(i, items[i]);
            phone.run();
            assertHolds(types[i], files[i]);
        }
    }

    /**
     * Write access is off, so choosing the alarm item first brings up a dialog. Its OK must open
     * the system write-settings screen for this package, and the storage request comes only after
     * that screen's result.
     */
    @Test
    public void writeSettingsStepReplaysTheRequestThroughTheStoragePermission() throws Exception {
        Phone.mediaStore();
        canWrite(false);
        start();
        choose(2, R.string.audio_context_menu_alarm_sound);
        okLatestDialog();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:com.evlazo.yosi"), settings.intent.getData());

        // The op is allowed before the result is delivered, as it would be after the user allowed
        // it on that screen.
        canWrite(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // Granted in the shadow as well, so a later permission check agrees with the GRANTED
        // result handed to the activity.
        shadowOf(app).grantPermissions(STORAGE);
        // The activity's own request code is passed back, so the result matches the request it
        // made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        phone.run();
        assertHolds(RingtoneManager.TYPE_ALARM, "tone_659.wav");
    }

    @Test
    public void declinedStepsSetNothing() {
        Phone.mediaStore();
        canWrite(false);
        start();
        // The write-settings screen returns without the permission: the request is dropped.
        choose(0, R.string.audio_context_menu_notification_sound);
        okLatestDialog();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage asked for after the rationale, and denied.
        canWrite(true);
        // Makes shouldShowRequestPermissionRationale return true for storage, so the request below
        // comes only after okLatestDialog. Storage is never granted in this test.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, R.string.audio_context_menu_ringtone);
        okLatestDialog();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Both sounds stay unset after run(): the first choice ended at the cancelled settings
        // screen, the second at the denied request.
        phone.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAndNoPhoneHidesTheRingtoneItem() throws Exception {
        Phone.mediaStore();
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        // A single live-stream item, written to the app's files as Audio222597_playlist.json
        // before start(), so the screen loads it and row 0 is the stream.
        AudioItem.AudioItemBuilder stream = new AudioItem.AudioItemBuilder();
        stream.uri = "http://127.0.0.1/live";
        stream.name = "Live";
        stream.type = AudioItem.AudioItemType.LIVE_STREAM;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio222597/playlist_701865_633959_222597", "Live");
        builder.className = Audio222597.class.getName();
        builder.items.add(stream.build());
        // Mode 0 is Context.MODE_PRIVATE, so the file lands in getFilesDir(), where
        // TrackInfoTest.open also writes it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio222597_playlist.json", 0))) {
            new Playlist.PlaylistStorage(builder.build()).write(out);
        }
        start();
        choose(0, R.string.audio_context_menu_notification_sound);
        phone.run();
        // The stream is refused with a toast even though write access and storage are both
        // granted.
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Set after start(): the menu built on the next long-press has no ringtone item for a
        // device without telephony, while the alarm item stays.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AlertDialog menu = openMenu(0);
        assertFalse(titles(menu).contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(titles(menu).contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }

    private void start() {
        // setup() takes the activity through create, start and resume to a visible window, so its
        // views and menus can be used right away.
        activity = Robolectric.buildActivity(Audio222597.class).setup().get();
        phone.run();
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED stands for refused write access. The op is set for this process's uid and
        // the app's package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private AlertDialog openMenu(int row) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // performLongClick returns true only when a listener handled it, so a row without the
        // context menu fails here.
        assertTrue(list.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titles(AlertDialog menu) {
        // Joins the menu labels one per line so the caller can test for a title with contains().
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.append(menu.getListView().getAdapter().getItem(i)).append('\n');
        }
        return titles.toString();
    }

    /** Long-presses a row and chooses the item of that title from its context menu. */
    private void choose(int row, int title) {
        // Compares the resolved string with each adapter item's text, and performItemClick passes
        // i as both position and id. If no label matches, the test fails and names the missing
        // title.
        ListView items = openMenu(row).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(title).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    /**
     * Clicks OK on whichever dialog is newest. In these tests that is the write-settings or
     * rationale prompt.
     */
    private static void okLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    /** The setting names a new media entry whose file holds the asset's bytes. */
    private void assertHolds(int type, String asset) throws Exception {
        // The default URI for the type must resolve to a media store row whose DATA column is a
        // file path. That file's bytes must equal the asset's, for example TYPE_ALARM against
        // tone_659.wav.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null);
                InputStream in = app.getAssets().open(asset)) {
            assertTrue(row.moveToFirst());
            String data = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(data)));
        }
    }
}
