/*
 * Launches Audio502790 through AppHost and uses it the way a user would: tapping rows, pressing
 * the control buttons, and choosing from the options and context menus. Each test checks the views
 * and the state of the AudioService that the host keeps running. Every helper idles after its
 * action, so posted work and service callbacks finish before the assertions run. host.advance
 * moves time forward so the tests can check elapsed time and track ends. The tests rely on the
 * default three-track playlist (Al-Fatihah, Al-Ikhlas, An-Nas), in which Al-Ikhlas lasts 1:30.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen from the app's start: the list, playback, the modes, share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;
    /**
     * Kept so tests can drive the lifecycle (pause, stop, destroy, restart, relaunch) and swap in
     * a new screen.
     */
    private ActivityController<Audio502790> controller;
    private Audio502790 screen;

    @Before
    public void start() {
        host = new AppHost();
        controller = host.launch(null);
        screen = controller.get();
    }

    /**
     * Reads a TextView's text as a String; a null text becomes "null" through String.valueOf.
     */
    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts the attached child views, so index equals the adapter position only while
     * the list shows from its first row, as it does here.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Calls the handler directly with a RoboMenuItem that carries only the id, without inflating a
     * menu.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
    }

    /**
     * Looks up the running AudioService on each call, so the result follows the service as it is
     * now.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void listShowsEveryTrackAndTheBarHasNoTrack() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio502790_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio502790_track_descriptions);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.track_row_description)).getText().toString());
        }
        assertEquals("Murottal", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void tapPlaysTheTrackAndTheBarFollows() {
        tapRow(1);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // Advancing 3 s moves the elapsed time to 0:03; the playing row is activated and shows its
        // indicator, while the other rows do not.
        host.advance(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_playing).getVisibility());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void autoPlayTrackPlaysOnceWhenBound() {
        // The first screen is destroyed so that the relaunch with the extra is the only screen
        // bound.
        controller.pause().stop().destroy();
        host.idle();
        // AutoPlayTrack 2 is a list index, which selects An-Nas.
        controller = host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        screen = controller.get();
        assertTrue(player().isPlaying());
        assertEquals("An-Nas", player().getCurrentItem().title);
        click(R.id.pause);
        controller.pause().stop();
        host.idle();
        controller.restart().start().resume();
        host.idle();
        // Pausing, then stopping and restarting the screen binds again; the player stays paused,
        // so the extra acts only on the first bind.
        assertTrue("a second bind does not play again", player().isPaused());
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        tapRow(0);
        host.advance(Duration.ofSeconds(5));
        click(R.id.pause);
        assertTrue(shows(R.id.play));
        assertTrue(player().isPaused());
        // Samples four 500 ms steps; blinking means the elapsed time is visible in some samples
        // and hidden in others, never all or none.
        int visible = 0;
        for (int i = 0; i < 4; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            visible += shows(R.id.time_current) ? 1 : 0;
        }
        assertTrue("the elapsed time blinks", visible > 0 && visible < 4);
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Within 500 ms of 5000, because the pause kept the 5 s already played.
        assertEquals(5000, player().getCurrentPosition(), 500);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void nextPreviousAndSeekGoThroughThePlayer() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Al-Fatihah", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 60000 ms shows as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        host.idle();
        assertEquals(60_000, player().getCurrentPosition(), 500);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void nextWithoutPlaybackMovesOnlyTheSelection() {
        // With nothing playing, the first next selects row 0 and the second selects row 1, and the
        // player stays stopped.
        click(R.id.next);
        assertTrue(row(0).isActivated());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertTrue(player().isStopped());
    }

    @Test
    public void trackEndPlaysTheNextThenTheListEnds() {
        tapRow(1);
        // 91 s is longer than the 1:30 track, so the service moves on to An-Nas; another 91 s runs
        // past the last track, and with repeat off the list ends.
        host.advance(Duration.ofSeconds(91));
        assertEquals("An-Nas", player().getCurrentItem().title);
        host.advance(Duration.ofSeconds(91));
        assertTrue("repeat off: the list ends", player().isStopped());
    }

    @Test
    public void playerErrorShowsAsTheTitle() {
        tapRow(0);
        // Calls the service's error callback directly with no player, what=1 and extra=0.
        player().onError(null, 1, 0);
        host.idle();
        assertEquals(screen.getString(R.string.error_unable_to_play, "Al-Fatihah"), text(R.id.track_title));
    }

    @Test
    public void errorAfterTheListEndedShowsAndStops() {
        tapRow(2);
        // Playing the last track to its end ends the list; prev and then play restart Al-Ikhlas,
        // and an error at that point stops playback instead of skipping.
        host.advance(Duration.ofSeconds(91));
        click(R.id.prev);
        click(R.id.play);
        player().onError(null, 1, 0);
        host.idle();
        assertEquals(screen.getString(R.string.error_unable_to_play, "Al-Ikhlas"), text(R.id.track_title));
        assertTrue("no skipping on", player().isStopped());
    }

    @Test
    public void trackMenuPlaysPausesResetsAndStops() {
        // AudioCacheService keys stored positions by the item's uri, which here is row 1's file
        // name.
        String uri = "al_ikhlas.wav";
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_play));
        host.idle();
        host.advance(Duration.ofSeconds(4));
        assertTrue(player().isPlaying());
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_pause));
        host.idle();
        assertTrue(player().isPaused());
        // Pausing from the menu stores the position reached, about 4000 ms.
        assertEquals(4000, AudioCacheService.getPlaybackPosition(screen, uri), 500);
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_reset_position));
        host.idle();
        assertEquals(0, AudioCacheService.getPlaybackPosition(screen, uri));
        assertEquals(0, player().getCurrentPosition());
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_play_again));
        host.idle();
        assertTrue(player().isPlaying());
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_stop));
        host.idle();
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleStoreAndReachThePlayer() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
        // The shuffle order holds one entry for each of the three tracks.
        assertEquals(3, player().getPlaylist().shuffleOrder.size());
        // Each press of the repeat button moves to the next mode in turn: current song, all songs,
        // off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // After the button cycle the options menu chooses single repeat; once the screen is
        // relaunched both that choice and shuffle still show as checked, so both are stored beyond
        // the activity.
        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        host.idle();
        controller = host.launch(null);
        screen = controller.get();
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlays() {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing, the share text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(2);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "An-Nas"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context menu shares its row's track, not the one that is playing.
        AppHost.choose(screen, AppHost.contextMenu(screen, row(1)), screen.getString(R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, "Al-Ikhlas"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenGoes() {
        // Destroying the screen clears the list's adapter.
        RecyclerView list = screen.findViewById(R.id.recycler);
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
