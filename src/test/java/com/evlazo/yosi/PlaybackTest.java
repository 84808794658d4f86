/*
 * Covers playing tracks through the screen and its AudioService together: the initial screen, tap
 * to play, pause and resume, next and previous, seeking, the end of a track under each repeat
 * mode, stop, share, and a track that cannot be played. @Before gives each test a new phone,
 * activity and player. tap() and click() follow each action with phone.run(), so the service
 * starts the screen asks for are delivered before anything is asserted. advance() moves the main
 * looper's clock, which fires the timed updates: elapsed time, the pause blink and the end of a
 * track. Every source lasts Phone.TRACK_MILLIS (2000 ms), so advancing by that much reaches the
 * end of a track.
 */
package com.evlazo.yosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Start, playback, its controls, stop, share and the failed-track path: the screen and its player service together. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Phone phone;
    private Audio222597 activity;
    private AudioService player;

    @Before
    public void start() {
        phone = Phone.install();
        activity = Robolectric.buildActivity(Audio222597.class).setup().get();
        phone.run();
        // The player is read after run(), so it is the same AudioService instance that the screen
        // started and bound.
        player = phone.service(AudioService.class);
    }

    @Test
    public void startShowsTitleTracksAndControls() {
        assertEquals(activity.getString(R.string.Audio222597_activity_title), activity.getActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio222597_track_titles);
        // There are three rows, and their titles come in the order of the string-array resource.
        assertEquals(3, list().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tapPlaysTrack() {
        // Row 1 is Tone C. Elapsed time starts at 0:00 and the total is TRACK_MILLIS formatted, so
        // advancing 1000 ms shows 0:01.
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Tone C", player.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(TimeFormatter.format(Phone.TRACK_MILLIS), text(R.id.time_total));
        assertTrue(seekBar().isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(0);
        // Playing 700 ms before the pause makes the paused position non-zero, so a reset would be
        // noticed.
        advance(700);
        click(R.id.pause);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        View elapsed = activity.findViewById(R.id.time_current);
        // While paused, the elapsed-time view flips its visibility after 500 ms and flips back
        // after another 500 ms, and the position stays where it was.
        int before = elapsed.getVisibility();
        advance(500);
        int after = elapsed.getVisibility();
        assertTrue(before != after);
        advance(500);
        assertEquals(before, elapsed.getVisibility());
        assertEquals(position, player.getPosition());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", player.getCurrentItem().title);
        // A drawn frame moves the clock a little, but the track goes on from where it paused.
        assertTrue(player.getPosition() >= position && player.getPosition() < position + 100);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        // Nothing plays: only the selection moves.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isStopped());
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());

        // Playing row 1 and pressing next gives Tone E. Two presses of previous walk back through
        // Tone C to Tone A, and playback goes on throughout.
        tap(1);
        click(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals("Tone E", player.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", player.getCurrentItem().title);
    }

    @Test
    public void dragSeekBarMovesPlayback() {
        tap(0);
        SeekBar bar = seekBar();
        // The bar's range is the track length in milliseconds. The listener is called with
        // fromUser true, as a drag would, and 1500 ms shows as 0:01 because the display keeps only
        // whole seconds.
        assertEquals(Phone.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Phone.idle();
        assertEquals(1500, player.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void endedTrackFollowsRepeatMode() {
        // With repeat off, the end of Tone A moves on to Tone C and keeps playing.
        tap(0);
        advance(Phone.TRACK_MILLIS);
        assertTrue(player.isPlaying());
        assertEquals("Tone C", player.getCurrentItem().title);

        // When the last track, Tone E, ends with repeat off, playback stops and the play button
        // comes back.
        tap(2);
        advance(Phone.TRACK_MILLIS);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(1);
        // With repeat-one, 300 ms past the end Tone C is playing again at a position under half a
        // track, which shows it restarted rather than going on.
        advance(Phone.TRACK_MILLIS + 300);
        assertTrue(player.isPlaying());
        assertEquals("Tone C", player.getCurrentItem().title);
        assertTrue(player.getPosition() < Phone.TRACK_MILLIS / 2);
    }

    @Test
    public void stopFromMenu() {
        tap(0);
        advance(1000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // run() delivers whatever service start the stop asked for; afterwards the elapsed time
        // and the seek bar are back at zero.
        phone.run();
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void shareWhatPlays() {
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text must begin with the listening_to string filled in with the playing
        // title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "Tone E")));
    }

    @Test
    public void unplayableTrackShowsErrorInTitle() {
        // From here on the provider gives no media info for any source, so Tone A cannot be
        // played; the player stays stopped and the title shows unable_to_play with the track's
        // name.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        assertTrue(player.isStopped());
        assertEquals(activity.getString(R.string.unable_to_play, "Tone A"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    private void tap(int index) {
        row(index).performClick();
        phone.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        phone.run();
    }

    private static void advance(long millis) {
        // idleFor moves the main looper clock forward by the given time and runs every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ListView list() {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int index) {
        Phone.idle();
        // getChildAt counts only the visible children, so the first visible position is subtracted
        // to turn a list index into a child index.
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
