/*
 * Tests downloading and caching against a local HttpServer that serves fixed byte arrays at five
 * paths. Most tests launch the screen through AppHost with a playlist of three remote tracks, pick
 * entries from a row's context menu, and then check the cache service's status map, the files on
 * disk, the player and the captured broadcasts. The slow path sends half its body and then waits
 * on releaseSlow, which gives a test a window where a download stays DOWNLOADING. Every handler
 * shares that one latch and the acceptHeaders list, and stop releases the latch before shutting
 * the server down.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads and the audio cache: the track menu's download entries, the cache service and the downloader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the intent extra keys shared by the cache service and the downloader, for example
     * EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.lannotra.murottal.mohamed.refaat.mp3.extra.";
    /**
     * Prefix of the downloader's actions and broadcasts, such as DOWNLOADER + "action.CANCEL" and
     * DOWNLOADER + "broadcast.CANCELLED".
     */
    private static final String DOWNLOADER = "com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.";
    /**
     * The two tracks differ in size and seed, so a file holding the wrong track's bytes fails
     * assertArrayEquals.
     */
    private static final byte[] ONE = track(3000, 1);
    private static final byte[] TWO = track(5000, 2);
    private AppHost host;
    private HttpServer server;
    private String base;
    /**
     * Counted down at most once per test; until then any request for slow.mp3 holds its handler
     * thread after the first half of the body.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Accept header of each request in arrival order; a request without one adds null.
     */
    private final List<String> acceptHeaders = new ArrayList<>();

    /**
     * Byte i is the low eight bits of i * seed. With seed 2, i = 200 gives 400, which stores as
     * 144 unsigned; with seed 1 the pattern repeats every 256 bytes.
     */
    private static byte[] track(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * seed);
        }
        return bytes;
    }

    /**
     * The length is declared up front as body.length, and the body is written in two halves with a
     * flush between them, so a client sees the first half arrive before the rest. For TWO's 5000
     * bytes that is 2500 and 2500; for the 13-byte HTML page it is 6 and then 7.
     */
    private void serve(String path, String type, int status, byte[] body, boolean slow) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (slow) {
                    // Blocks until the test or stop counts the latch down; if the thread is
                    // interrupted instead, the flag is restored and the second half is never
                    // written.
                    releaseSlow.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a slow handler parked on the latch
        // does not hold up requests for the other paths.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        serve("/one.mp3", "audio/mpeg", 200, ONE, false);
        serve("/two.mp3", "audio/mpeg", 200, TWO, false);
        serve("/slow.mp3", "audio/mpeg", 200, TWO, true);
        serve("/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes(), false);
        serve("/missing.mp3", "text/plain", 404, "no".getBytes(), false);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Releases any handler still waiting on the latch so that server.stop does not leave a
        // thread blocked.
        releaseSlow.countDown();
        server.stop(0);
    }

    /**
     * Rows 0, 1 and 2 of the launched screen map to one.mp3, two.mp3 and slow.mp3 on the local
     * server.
     */
    private ActivityController<Audio502790> launchWithRemoteTracks() throws Exception {
        host.writePlaylist(new String[]{base + "one.mp3", base + "two.mp3", base + "slow.mp3"},
                new String[]{"One", "Two", "Slow"}, new String[]{"", "", ""},
                new String[]{"AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE"});
        return host.launch(null);
    }

    private Menu menu(Audio502790 screen, int index) {
        // getChildAt counts only the rows that are laid out, so the index works as long as all
        // three rows fit on screen.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
        return AppHost.contextMenu(screen, row);
    }

    private void choose(Audio502790 screen, int index, int label) {
        // Idles after choosing, so a download started from the menu runs to its end before the
        // caller continues.
        AppHost.choose(screen, menu(screen, index), screen.getString(label));
        host.idle();
    }

    /**
     * Matches by title text rather than item id, and returns false for an empty menu.
     */
    private static boolean offers(Audio502790 screen, Menu menu, int label) {
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(label).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadPlayQueueCancelDeleteAndTheMapFile() throws Exception {
        Audio502790 screen = launchWithRemoteTracks().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service's map file name; it is read back from the app's files directory further
        // down.
        assertEquals("audio_cache.dat", cache.currentName);

        choose(screen, 0, R.string.audio_context_menu_cache_play);
        String one = base + "one.mp3";
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.currentCache.getStatus(one));
        File oneFile = new File(cache.getCachePath(one));
        assertTrue(oneFile.getPath().startsWith(cache.currentCache.getDirectory()));
        assertArrayEquals(ONE, Files.readAllBytes(oneFile.toPath()));
        // The first request the server saw is the download of one.mp3, and it carried the audio
        // Accept header.
        assertEquals("audio/*", acceptHeaders.get(0));
        AudioService player = host.service(AudioService.class);
        assertTrue("plays once downloaded", player.isPlaying());
        assertEquals(one, player.getCurrentItem().uri);
        assertFalse("from the downloaded copy", player.isStreaming());

        choose(screen, 1, R.string.audio_context_menu_cache_queue);
        assertArrayEquals(TWO, Files.readAllBytes(new File(cache.getCachePath(base + "two.mp3")).toPath()));

        // Chosen without idling, so the slow download is left running and waits on the latch.
        AppHost.choose(screen, menu(screen, 2), screen.getString(R.string.audio_context_menu_cache_queue));
        String slow = base + "slow.mp3";
        host.idleUntil(() -> cache.currentCache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        // A cancel stamped with time 1, which is older than the download, so the test expects the
        // download to keep going.
        host.app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", 1L));
        host.pump();
        assertEquals("an older cancel is ignored", CacheItem.CacheStatus.DOWNLOADING, cache.currentCache.getStatus(slow));
        assertTrue(offers(screen, menu(screen, 2), R.string.audio_context_menu_cache_cancel));
        AppHost.choose(screen, menu(screen, 2), screen.getString(R.string.audio_context_menu_cache_cancel));
        host.pump();
        // The latch is released only after the real cancel, so the downloader sees the cancel
        // before its body can complete.
        releaseSlow.countDown();
        host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.currentCache.getStatus(slow));
        // A cancelled download leaves no partial file at the path the map would have used.
        assertFalse(new File(cache.currentCache.createPath(slow)).exists());

        assertTrue(offers(screen, menu(screen, 0), R.string.audio_context_menu_cache_delete));
        choose(screen, 0, R.string.audio_context_menu_cache_delete);
        assertFalse(oneFile.exists());
        assertFalse(cache.isInCache(one));

        // Forces the map to be written to audio_cache.dat, so the statuses can be checked as a
        // fresh reader would see them.
        host.app.startService(new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.idle();
        AudioCacheMap saved;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(host.app.getFileStreamPath("audio_cache.dat"))))) {
            saved = AudioCacheMap.read(in);
        }
        // A deleted download goes back to READY rather than leaving the map.
        assertEquals(CacheItem.CacheStatus.READY, saved.getStatus(one));
        assertFalse(saved.isDownloaded(one));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(base + "two.mp3"));
        assertEquals(cache.getCachePath(base + "two.mp3"), saved.getPath(base + "two.mp3"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, saved.getStatus(slow));
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueuedOneRun() throws Exception {
        Audio502790 screen = launchWithRemoteTracks().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String slow = base + "slow.mp3";
        String two = base + "two.mp3";
        // Collects each cancel broadcast, so the test can check that exactly one is sent.
        List<Intent> cancels = host.captureBroadcasts(DOWNLOADER + "broadcast.CANCELLED");
        AppHost.choose(screen, menu(screen, 2), screen.getString(R.string.audio_context_menu_cache_queue));
        host.idleUntil(() -> cache.currentCache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        // Queued while slow.mp3 holds the downloader, so two.mp3 waits as QUEUED.
        AppHost.choose(screen, menu(screen, 1), screen.getString(R.string.audio_context_menu_cache_queue));
        host.pump();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.currentCache.getStatus(two));
        AppHost.choose(screen, menu(screen, 2), screen.getString(R.string.audio_context_menu_cache_cancel));
        host.pump();
        releaseSlow.countDown();
        host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.currentCache.getStatus(slow));
        // Exactly one cancel is reported, and the queued two.mp3 then downloads in full.
        assertEquals("reported once", 1, cancels.size());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.currentCache.getStatus(two));
        assertArrayEquals(TWO, Files.readAllBytes(new File(cache.getCachePath(two)).toPath()));
        assertTrue(offers(screen, menu(screen, 1), R.string.audio_context_menu_cache_delete));
        assertNull("the download notification is gone", shadowOf((NotificationManager) host.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aFreshStartForgetsADownloadWhoseFileIsGone() throws Exception {
        Audio502790 screen = launchWithRemoteTracks().get();
        String one = base + "one.mp3";
        choose(screen, 0, R.string.audio_context_menu_cache_queue);
        File file = new File(host.service(AudioCacheService.class).getCachePath(one));
        assertTrue(file.exists());
        // Once a track is cached, its menu no longer offers to download and play it.
        assertFalse("no second download", offers(screen, menu(screen, 0), R.string.audio_context_menu_cache_play));
        // A direct DOWNLOAD request for a track already in the cache must not post a download
        // notification.
        host.app.startService(new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", one));
        host.idle();
        assertNull("already in the cache: no download notification", shadowOf((NotificationManager) host.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));

        // A new AppHost stands for a fresh start of the app, and the cached file is deleted before
        // it launches.
        host = new AppHost();
        assertTrue(file.delete());
        screen = host.<Audio502790>launch(null).get();
        assertFalse(host.service(AudioCacheService.class).isInCache(one));
        assertFalse(offers(screen, menu(screen, 0), R.string.audio_context_menu_cache_delete));
    }

    @Test
    public void aDownloadOutlivesTheScreenAndPlays() throws Exception {
        ActivityController<Audio502790> controller = launchWithRemoteTracks();
        Audio502790 screen = controller.get();
        String slow = base + "slow.mp3";
        AppHost.choose(screen, menu(screen, 2), screen.getString(R.string.audio_context_menu_cache_play));
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.idleUntil(() -> cache.currentCache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        // Pauses and stops the screen while the download is mid-way; the download still ends and
        // the player starts the track.
        controller.pause().stop();
        releaseSlow.countDown();
        host.idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.currentCache.getStatus(slow));
        assertEquals(slow, host.service(AudioService.class).getCurrentItem().uri);
        assertTrue("plays the downloaded copy", host.service(AudioService.class).isPlaying());
    }

    @Test
    public void downloaderRefusesWhatItShouldNotSave() throws Exception {
        List<Intent> results = host.captureBroadcasts(DOWNLOADER + "broadcast.DOWNLOADED", DOWNLOADER + "broadcast.ERROR",
                DOWNLOADER + "broadcast.DOWNLOADING");
        File folder = host.app.getDir("downloads", 0);
        // Three requests in turn: an HTML page whose type is listed as unacceptable, a 404, and a
        // valid track. Results are cleared before each request, so only the last one's broadcasts
        // remain afterwards.
        for (String path : Arrays.asList("page.mp3", "missing.mp3", "two.mp3")) {
            results.clear();
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + path)
                    .putExtra(EXTRA + "TO_PATH", folder.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                    .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
            host.idle();
        }
        // Only two.mp3 succeeds, and its DOWNLOADED broadcast reports the file name joined onto
        // the folder.
        assertEquals(DOWNLOADER + "broadcast.DOWNLOADED", results.get(results.size() - 1).getAction());
        assertEquals(new File(folder, "two.mp3").getPath(), results.get(results.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(folder, "page.mp3").exists());
        assertFalse(new File(folder, "missing.mp3").exists());

        results.clear();
        // A request carrying only the source URI is expected to end in the invalid-parameters
        // error message.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "page.mp3"));
        host.idle();
        assertEquals(host.app.getString(R.string.error_invalid_parameters), results.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void failedDownloadSaveOnlyIfChangedAndTheScreensOwnCacheMerged() throws Exception {
        // Writes a map in the screen's own cache file with two.mp3 queued; on launch the service
        // is expected to merge it, resume the download and delete the file.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(base + "two.mp3", CacheItem.CacheStatus.QUEUED);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Audio502790_cache.dat")))) {
            own.write(out);
        }
        launchWithRemoteTracks().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("merged in, its queued download resumed", CacheItem.CacheStatus.DOWNLOADED, cache.currentCache.getStatus(base + "two.mp3"));
        assertFalse("and deleted", host.app.getFileStreamPath("Audio502790_cache.dat").exists());

        // A download that gets a 404 ends as ERROR, and the map is saved once no download remains
        // running.
        cache.queueDownload(base + "missing.mp3");
        host.idle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.currentCache.getStatus(base + "missing.mp3"));
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue("saved when the last download ended", saved.exists());

        long stamp = saved.lastModified();
        // Backdates the file by a minute, so any rewrite shows as a newer modification time even
        // on file systems with coarse time stamps.
        assertTrue(saved.setLastModified(stamp - 60_000));
        Intent onlyIfChanged = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.app.startService(onlyIfChanged);
        host.idle();
        // With nothing changed since the last save, an ONLY_IF_CHANGED save leaves the file
        // untouched.
        assertEquals("nothing changed, nothing saved", stamp - 60_000, saved.lastModified());
        // Changing a status marks the map as changed, so the same save request now rewrites the
        // file.
        cache.setStatus(base + "one.mp3", CacheItem.CacheStatus.QUEUED);
        host.app.startService(onlyIfChanged);
        host.idle();
        assertTrue(saved.lastModified() > stamp - 60_000);
    }
}
