/*
 * Opens the track-info dialog from a row's context menu for two live streams and two WAV assets.
 * Each stream points at a local HTTP server that stands in for its status page, and one asset is
 * given tags through the shadow MediaMetadataRetriever. The good server returns six numbers and a
 * title; the bad server returns a page without numbers and counts its hits, so a test can show
 * that a failed result is remembered. Setting holdGoodPage makes the good handler wait on the
 * release latch, so a fetch can be cancelled part-way; stop opens the latch before shutting the
 * servers. statusPageRules calls MetadataFetchTask.parse and statusPageUrl directly.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info: a live stream's status page, a failed page, a file's tags, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private HttpServer goodServer;
    private HttpServer badServer;
    /**
     * Hits on the bad server, counted on its handler thread and read after idling.
     */
    private final AtomicInteger badRequests = new AtomicInteger();
    /**
     * A one-shot latch: once counted down it stays open, so later requests pass through at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile boolean holdGoodPage;
    private ActivityController<Audio502790> controller;
    private Audio502790 screen;

    /**
     * Port 0 lets the system pick a free port, which is read back through getAddress; each request
     * to /7.html runs onRequest and then answers 200 with the body.
     */
    private static HttpServer serve(String body, Runnable onRequest) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            onRequest.run();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // As the live-stream test reads it: 12 current listeners, 1 online, 40 peak, 100 maximum,
        // 9 unique, 128 kbps, then a title that itself contains a comma.
        goodServer = serve("<html><body>12,1,40,100,9,128,Morning, Recitation</body></html>", () -> {
            if (holdGoodPage) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        badServer = serve("<html><body>Server busy</body></html>", badRequests::incrementAndGet);
        // Stream URLs end in /;stream, and statusPageUrl turns them into /7.html on the same host
        // and port, which is the path both servers serve.
        host.writePlaylist(
                new String[]{"http://127.0.0.1:" + goodServer.getAddress().getPort() + "/;stream",
                        "http://127.0.0.1:" + badServer.getAddress().getPort() + "/;stream", "al_fatihah.wav", "al_ikhlas.wav"},
                new String[]{"Stream One", "Stream Two", "Al-Fatihah", "Al-Ikhlas"},
                new String[]{"Live", "Live too", "Surah 1", "Surah 112"},
                new String[]{"LIVE_STREAM", "LIVE_STREAM", "AUDIO_FILE", "AUDIO_FILE"});
        // The assets lie in the resources APK; the retriever tells them apart by their offset there.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "asset@" + offset);
        // Only al_fatihah gets metadata, so al_ikhlas has no tags for the dialog to show.
        DataSource tagged = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("Audio502790/al_fatihah.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mohamed Refaat");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Murottal");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1950");
        controller = host.launch(null);
        screen = controller.get();
    }

    @After
    public void stop() {
        release.countDown();
        goodServer.stop(0);
        badServer.stop(0);
    }

    /**
     * Scrolls first so the row's view holder exists; findViewHolderForAdapterPosition then finds
     * it by adapter position, which still works when the list is scrolled.
     */
    private void askTrackInfo(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        host.idle();
        View row = list.findViewHolderForAdapterPosition(index).itemView;
        AppHost.choose(screen, AppHost.contextMenu(screen, row), screen.getString(R.string.audio_context_menu_track_info));
    }

    /**
     * Returns the text of a view in the latest dialog, or null when that view is hidden, so
     * assertNull means the section is hidden.
     */
    private String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void liveStreamShowsItsStatusAndSurvivesRotation() {
        askTrackInfo(0);
        // A ProgressDialog stands in while the fetch runs; idling lets the fetch finish and the
        // info dialog appear.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.idle();
        assertEquals("Stream One\n\nMorning, Recitation", shown(R.id.title_text));
        // The listener line pairs the current count (12) with the unique count (9); the remaining
        // lines come from the peak, maximum and bit-rate fields.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBit rate: 128 kbps",
                shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Live", shown(R.id.description_text));

        Dialog shownBefore = ShadowDialog.getLatestDialog();
        // After recreate, the new activity has to show its own dialog with the same content; the
        // loop unwraps ContextWrappers to reach the Activity that owns the dialog.
        controller.recreate();
        screen = controller.get();
        host.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame("the recreated screen shows its own dialog", shownBefore, restored);
        Context owner = restored.getContext();
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(screen, owner);
        assertTrue(restored.isShowing());
        assertEquals("Stream One\n\nMorning, Recitation", shown(R.id.title_text));
    }

    @Test
    public void failedStatusPageIsRememberedAndNotFetchedAgain() {
        askTrackInfo(1);
        host.idle();
        // The first request reaches the bad server once and leaves no status section; asking again
        // reuses the stored failure without another request.
        assertEquals(1, badRequests.get());
        assertEquals("Stream Two", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        askTrackInfo(1);
        host.idle();
        assertEquals("asking again does not fetch", 1, badRequests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live too", shown(R.id.description_text));
    }

    @Test
    public void fileShowsTheTagsItHasAndHidesTheOthers() {
        askTrackInfo(2);
        host.idle();
        assertEquals("Al-Fatihah", shown(R.id.title_text));
        assertEquals("Mohamed Refaat", shown(R.id.artist_text));
        assertEquals("Murottal", shown(R.id.album_text));
        assertEquals("1950", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));

        // The same dialog shows again for a file without tags, with those sections hidden.
        askTrackInfo(3);
        host.idle();
        assertEquals("Al-Ikhlas", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertEquals("Surah 112", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        // The good handler blocks, so the cancel comes before the page; releasing it and then
        // idling for 20 s must neither reshow the progress dialog nor open an info dialog.
        holdGoodPage = true;
        askTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        release.countDown();
        host.idle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(progress.isShowing());
        assertTrue("no info dialog opens", ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void statusPageRules() {
        // Fields are read in order as current, status, peak, maximum, unique and bit rate; here
        // the status is 0, and with no title text getTitle returns "".
        LoadResult result = MetadataFetchTask.parse("<html><body>3,0,5,50,2,64</body></html>");
        assertEquals(0, result.status);
        assertEquals(3, result.currentListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("", result.getTitle());
        // Five fields, or fields that are not numbers, make parse return null.
        assertNull("too few fields", MetadataFetchTask.parse("<body>1,1,1,1,1</body>"));
        assertNull("not numbers", MetadataFetchTask.parse("a,b,c,d,e,f,g"));
        // statusPageUrl keeps the scheme, host and port and replaces the path with /7.html.
        assertEquals("http://radio.invalid:8000/7.html", MetadataFetchTask.statusPageUrl("http://radio.invalid:8000/;stream.mp3"));
    }
}
