/*
 * Tests the playlist manager service, the player's requests for a playlist it does not yet hold,
 * and the play-order rules of Playlist. Each service call is an intent built from PREFIX and EXTRA
 * and started through AppHost, and the result is read from the broadcasts captured in setUp. run
 * clears that shared list before each request, so its last entry belongs to that request. Most
 * tests work on the one playlist file, FILE, in the app's files directory.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Playlists, their files and the playlist manager, and the play-order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions and broadcasts; action strips it together with "broadcast.".
     */
    private static final String PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.";
    private static final String EXTRA = "com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.";
    private static final String FILE = "Audio502790_playlist.json";
    /**
     * One day in milliseconds, used both as the maximum age and to shift playlist time stamps.
     */
    private static final long DAY = 86_400_000L;
    private AppHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AppHost();
        broadcasts = host.captureBroadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Every title is "t", and the same array also serves as the descriptions.
     */
    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        Arrays.fill(titles, "t");
        Arrays.fill(types, "AUDIO_FILE");
        return new Playlist.PlaylistExpander("Folder/list", "List").addTracks(files, titles, titles, types).toPlaylist();
    }

    /**
     * Replaces FILE with the playlist written in the PlaylistFile format.
     */
    private void writeFile(Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath(FILE)))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    private Intent manager(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio502790_PlaylistManager.class);
    }

    /**
     * maxAge is in milliseconds; the tests use DAY and 0.
     */
    private Intent load(long maxAge) {
        return manager("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Expands the list from the app's four resource arrays and asks the manager to save it to FILE
     * afterwards.
     */
    private Intent expand() {
        return manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502790_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502790_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502790_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502790_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent run(Intent intent) {
        broadcasts.clear();
        host.app.startService(intent);
        host.idle();
        // Throws if the request sent no captured broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // For example, PREFIX + "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
        return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    @Test
    public void loadRules() throws Exception {
        Intent missing = run(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Playlist saved = playlist("a.wav", "b.wav");
        // Two days old against a one-day limit reports STALE, while a maximum age of 0 loads the
        // same file.
        saved.timestamp = System.currentTimeMillis() - 2 * DAY;
        writeFile(saved);
        assertEquals("STALE", run(load(DAY)).getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_LOADED", action(run(load(0))));

        // A time stamp a day in the future also counts as STALE.
        saved.timestamp = System.currentTimeMillis() + DAY;
        writeFile(saved);
        assertEquals("STALE", run(load(DAY)).getStringExtra(EXTRA + "STATUS"));

        // Bytes that are not a playlist give ERROR_LOADING, and the manager's stored status says
        // the same.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
            out.write("not a playlist".getBytes());
        }
        Intent unreadable = run(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED", action(unreadable));
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio502790_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandSavesAndTheFileLoadsAsTheSameList() {
        Playlist.PlaylistExpander settings = new Playlist.PlaylistExpander("Audio502790/list", "List");
        Audio502790_PlaylistManager.setCurrentPlaylist(settings.build());
        run(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Arrays.asList(action(broadcasts.get(0)), action(broadcasts.get(1))));
        Playlist expanded = Audio502790_PlaylistManager.getCurrentPlaylist();
        // Repeat mode, shuffle mode, shuffle order and current index are all changed after
        // expanding, so the reload must restore each of them from the saved file.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expanded.shuffle();
        expanded.setCurrentIndex(2);
        assertEquals("PLAYLIST_SAVED", action(run(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE))));

        assertEquals("PLAYLIST_LOADED", action(run(load(DAY))));
        Playlist loaded = Audio502790_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        // The folder is taken from the id "Audio502790/list" as the part before the slash.
        assertEquals("Audio502790", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio502790_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Audio502790_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio502790/list", "List").build());
        Audio502790_PlaylistManager manager = host.service(Audio502790_PlaylistManager.class);
        // Reaches the IntentService worker looper by reflection and parks a blocking task on it,
        // so the EXPAND and CANCEL commands are both queued before any work begins.
        java.lang.reflect.Field looperField = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        new Handler((Looper) looperField.get(manager)).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        broadcasts.clear();
        // onStartCommand is called directly so both requests go to this one service instance.
        manager.onStartCommand(expand(), 0, 1);
        manager.onStartCommand(manager("CANCEL"), 0, 2);
        hold.countDown();
        host.idleUntil(() -> !broadcasts.isEmpty());
        assertEquals("ERROR", action(broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion ends in an error broadcast and saves no file.
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio502790/list", "List");
        // An expander cancelled before tracks are added yields a null playlist.
        expander.cancel();
        assertNull(expander.addTracks(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"AUDIO_FILE"}).toPlaylist());
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoads() {
        // With no file yet, the first launch fails to load, then expands and saves the list.
        ActivityController<Audio502790> controller = host.launch(null);
        File file = host.app.getFileStreamPath(FILE);
        assertTrue(file.exists());
        List<String> seen = Arrays.asList(action(broadcasts.get(0)), action(broadcasts.get(1)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), seen);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.idle();
        controller.pause().stop().destroy();
        host.idle();
        assertEquals(2, controller.get().getPreferences(0).getInt("currentTrack", -1));
        assertEquals("Playing", controller.get().getPreferences(0).getString("playerState", null));

        broadcasts.clear();
        // The second launch loads the saved file, and the third row is shown as current again.
        controller = host.launch(null);
        assertEquals("PLAYLIST_LOADED", action(broadcasts.get(0)));
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue("the current track comes back", list.getChildAt(2).isActivated());
    }

    @Test
    public void refreshSpinsWhileTheListExpandsAndARestartReloads() {
        ActivityController<Audio502790> controller = host.launch(null);
        Audio502790 screen = controller.get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull("expandable lists offer Refresh", refresh);
        broadcasts.clear();
        // The refresh item shows an action view while the list expands and drops it once
        // PLAYLIST_EXPANDED arrives.
        screen.onOptionsItemSelected(refresh);
        assertNotNull("the spinner shows", refresh.getActionView());
        host.idle();
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertNull("the spinner is gone", refresh.getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Stopping the screen saves the list, so the restart loads it instead of expanding again.
        controller.pause().stop();
        host.idle();
        assertEquals(PlaylistStatus.SAVED, Audio502790_PlaylistManager.readStatus(host.app));
        broadcasts.clear();
        controller.restart().start().resume();
        host.idle();
        assertEquals("a saved list loads again", "PLAYLIST_LOADED", action(broadcasts.get(0)));
    }

    /** A play request for the app's playlist, which the player does not hold yet. */
    private void requestPlay(int index) {
        String extra = "com.lannotra.murottal.mohamed.refaat.mp3.extra.";
        // Carries the playlist id, the manager's action prefix and a pending intent that loads
        // FILE, which the player uses when it does not hold the list yet.
        Intent play = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", index)
                .putExtra(extra + "PLAYLIST_ID", "Audio502790/playlist_941629_622955_502790")
                .putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio502790_PlaylistManager.getActionPrefix())
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1,
                        Audio502790_PlaylistManager.createLoadIntent(host.app, FILE), 0));
        host.app.startService(play);
        host.idle();
    }

    @Test
    public void playRequestForAnotherPlaylistPlaysOnceTheManagerLoadsIt() throws Exception {
        // The file is written before the request, so the player can load it through the pending
        // intent and play index 1, An-Nas.
        host.writePlaylist(new String[]{"al_fatihah.wav", "an_nas.wav"}, new String[]{"Al-Fatihah", "An-Nas"},
                new String[]{"", ""}, new String[]{"AUDIO_FILE", "AUDIO_FILE"});
        requestPlay(1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("An-Nas", player.getNowPlayingText());

        android.app.Notification notification = shadowOf(player).getLastForegroundNotification();
        // The notification's content intent reopens the screen and marks that it came from the
        // notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio502790.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playRequestWithoutAPlaylistFilePlaysOnceTheScreenExpandsIt() {
        // With no file the load fails and nothing plays; launching the screen expands the list,
        // and the pending request for index 2 then plays.
        requestPlay(2);
        assertFalse(host.service(AudioService.class).isPlaying());
        host.launch(null);
        host.idle();
        assertEquals("An-Nas", host.service(AudioService.class).getNowPlayingText());
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void playOrderRules() {
        // Traces a three-track list: from the last index, an automatic next with repeat off stops,
        // while a manual next wraps to 0. ONE_TRACK repeats 0 automatically, but a manual next
        // still moves to 1. ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps to 2.
        Playlist list = playlist("a", "b", "c");
        list.setCurrentIndex(2);
        assertFalse("repeat off: the list ends", list.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue("a manual next starts again", list.moveNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("one track: the same again", 0, list.getCurrentIndex());
        list.moveNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("all tracks: back to the first", 0, list.getCurrentIndex());
        list.movePrevious();
        assertEquals(2, list.getCurrentIndex());

        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The shuffle order 2, 0, 1 is followed from index 2 to 0 and then 1, and previous steps
        // back along it to 0.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        list.setCurrentIndex(2);
        list.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("shuffle follows its order", 0, list.getCurrentIndex());
        list.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, list.getCurrentIndex());
        list.movePrevious();
        assertEquals(0, list.getCurrentIndex());
    }
}
