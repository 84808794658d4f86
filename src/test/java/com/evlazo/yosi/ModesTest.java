/*
 * Checks the shuffle and repeat modes of Audio222597 against the AudioService it plays through,
 * then sharing a track from a row's context menu and a screen rotation with the track info dialog
 * open. Each test builds the screen with start(), which also delivers the service starts that
 * setup queued, and reads the player from the phone field. A mode is checked in two places: the
 * indicator's color filter, compared with the play button's filter used as the active tint, and
 * the service's mode getter. The first activity is then destroyed and a second one started, to
 * check that the mode is remembered. row() and choose() reach the ListView inside R.id.recycler
 * and the AlertDialog that a long press opens.
 */
package com.evlazo.yosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Shuffle and repeat (button, menu, remembered across starts), sharing a track, and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * JUnit creates a new ModesTest for each test, so each test installs its own Phone: one bound
     * AudioService, and every MediaPlayer source lasts TRACK_MILLIS.
     */
    private final Phone phone = Phone.install();

    @Test
    public void shuffleByButtonAndMenuShufflesTheOrderOfPlayAndIsRemembered() {
        ActivityController<Audio222597> first = start();
        Audio222597 a = first.get();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The play button's filter is the active tint. The shuffle indicator starts inactive, and
        // the next assert proves the two differ, so the later equality checks tell on from off.
        Object active = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        Object inactive = shuffle.getColorFilter();
        assertNotEquals(active, inactive);

        shuffle.performClick();
        assertEquals(active, shuffle.getColorFilter());
        Playlist list = phone.service(AudioService.class).getPlaylist();
        // containsAll only proves that every track is present in the shuffled list, not what order
        // it is in.
        assertTrue(list.shuffledItems.containsAll(list.items));
        // Reshuffled (menu on again) until Tone C does not follow Tone A in the order of play.
        for (int i = 0; i < 50 && list.shuffledItems.get((list.shuffledItems.indexOf(list.items.get(0)) + 1) % 3) == list.items.get(1); i++) {
            // Each click reshuffles. With three tracks, the % 3 wraps the slot after Tone A, so
            // Tone A at position 2 is followed by position 0. The 50-try cap ends the loop even if
            // the shuffles keep coming out unlucky.
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        }
        // Tapping row 0 plays Tone A, and next follows the shuffled order. Tone C was moved out of
        // the slot after Tone A, so the only track that can follow is Tone E.
        row(a, 0).performClick();
        phone.run();
        a.findViewById(R.id.next).performClick();
        phone.run();
        AudioService player = phone.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone E", player.getCurrentItem().title);

        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // The first screen is fully torn down, so the indicator tint and the checked menu item of
        // the new screen must come from the remembered mode.
        first.pause().stop().destroy();
        Audio222597 again = start().get();
        assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // preparedMenu calls onPrepareOptionsMenu first, because that is where the checked state
        // of the menu items is expected to be set.
        assertTrue(preparedMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesOffOneAllWithItsIconsAndMenuChoiceIsRemembered() {
        ActivityController<Audio222597> first = start();
        Audio222597 a = first.get();
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        Object active = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        Object inactive = repeat.getColorFilter();
        AudioService player = phone.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Only ONE_TRACK shows the
        // repeat-one icon; OFF keeps the plain repeat icon and shows it in the inactive tint.
        repeat.performClick();
        assertIcon(repeat, R.drawable.ic_repeat_one_black_24dp, active);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        repeat.performClick();
        assertIcon(repeat, R.drawable.ic_repeat_black_24dp, active);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        repeat.performClick();
        assertIcon(repeat, R.drawable.ic_repeat_black_24dp, inactive);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // The menu sets ONE_TRACK directly instead of stepping through the cycle.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertIcon(repeat, R.drawable.ic_repeat_one_black_24dp, active);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        first.pause().stop().destroy();
        Audio222597 again = start().get();
        assertIcon(again.findViewById(R.id.indicator_repeat), R.drawable.ic_repeat_one_black_24dp, active);
        assertTrue(preparedMenu(again).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromATracksContextMenuSendsTextNamingIt() {
        Audio222597 a = start().get();
        // Row 1 is Tone C; choose() long-presses the row and picks Share, and the chooser's
        // started activity is read back as the ACTION_SEND intent.
        choose(a, 1, "Share");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Tone C"));
    }

    @Test
    public void rotationBringsBackTheTrackInfoDialogAndTheScreen() {
        ActivityController<Audio222597> controller = start();
        Audio222597 a = controller.get();
        // Playing Tone C gives the screen a track title that must survive both rotations.
        row(a, 1).performClick();
        phone.run();
        assertEquals("Tone C", text(a, R.id.track_title));
        List<Runnable> fetches = new ArrayList<>();
        // The AsyncTask executor only collects tasks, so the info fetch waits until the test runs
        // it, which lets the rotation land while the fetch is still pending.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Info is asked for row 0 (Tone A), so the dialog title can be told apart from the playing
        // track (Tone C).
        choose(a, 0, "Track info");
        // Turned while the info is fetched: the progress dialog comes back and fetches it again.
        a = Phone.rotate(controller);
        phone.run();
        // The loop runs over a copy, so a fetch that adds more runnables to fetches while it runs
        // does not disturb the iteration.
        new ArrayList<>(fetches).forEach(Runnable::run);
        // The fetch result reaches the dialog through the main looper, so settle idles it and
        // polls until the info view with its title exists.
        Phone.settle(() -> infoTitle() != null);
        assertEquals("Tone A", infoTitle());
        Dialog before = ShadowDialog.getLatestDialog();

        a = Phone.rotate(controller);
        phone.run();
        // A second rotation must build a new dialog instance that is showing again with the same
        // info, while the title, the rows and the activated row 1 are restored as well.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", infoTitle());
        assertEquals("Tone C", text(a, R.id.track_title));
        String[] titles = {"Tone A", "Tone C", "Tone E"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(a, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(row(a, 1).isActivated());
    }

    private ActivityController<Audio222597> start() {
        // setup() takes the activity through create, start, resume and visible; run() then
        // delivers every service start that this queued.
        ActivityController<Audio222597> controller = Robolectric.buildActivity(Audio222597.class).setup();
        phone.run();
        return controller;
    }

    private static View row(Audio222597 a, int index) {
        Phone.idle();
        // The ListView is the first child of R.id.recycler. getChildAt counts only laid-out
        // children, so the index must be on screen, as each of the three rows is here.
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        return list.getChildAt(index);
    }

    /** Long-presses a row and chooses the context menu's item with that title. */
    private static void choose(Audio222597 a, int index, String title) {
        assertTrue(row(a, index).performLongClick());
        Phone.idle();
        // The context menu appears as an AlertDialog whose adapter items are MenuItems; the first
        // one with a matching title is clicked, and the test fails if none matches.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                Phone.idle();
                return;
            }
        }
        fail("no " + title + " in the context menu");
    }

    private static Menu preparedMenu(Audio222597 a) {
        // The assert makes sure the options menu was created before it is prepared.
        Menu menu = shadowOf(a).getOptionsMenu();
        assertNotNull(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertIcon(ImageView icon, int drawable, Object tint) {
        // getCreatedFromResId shows which drawable resource the icon was loaded from; the tint is
        // compared separately.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(tint, icon.getColorFilter());
    }

    private static String infoTitle() {
        // Returns null while the latest dialog has no R.id.title_text, as before the info arrives,
        // which is what settle() in the rotation test polls on.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        return title != null ? title.getText().toString() : null;
    }

    private static String text(Audio222597 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
