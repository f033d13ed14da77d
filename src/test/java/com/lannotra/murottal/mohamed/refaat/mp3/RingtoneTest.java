/*
 * Drives the screen's track context menu through the write-settings step and the
 * storage-permission step, then checks what SetRingtoneService reports through its captured
 * broadcasts and what ends up as the default sound. start writes a two-item playlist (a WAV asset
 * and a live stream), marks storage as mounted, launches the screen and then starts capturing the
 * service's two result actions. setSound chains allowWriteSettings, choose and answerDialog into
 * one full request, and each test runs it several times. results is cleared between rounds, so
 * index 0 is always the latest outcome.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix for the service's action and extra names; the trailing dot lets SERVICE + "ERROR"
     * form the full name.
     */
    private static final String SERVICE = "com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.";
    private AppHost host;
    private Audio502790 screen;
    /**
     * Broadcasts received since start for either action; tests clear it or read its first entry.
     */
    private List<Intent> results;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The four arrays run in parallel: item 0 is the local asset and item 1 is a stream URL,
        // which the ringtone flow has to refuse.
        host.writePlaylist(new String[]{"al_fatihah.wav", "http://127.0.0.1:9/;stream"}, new String[]{"Al-Fatihah", "Radio"},
                new String[]{"", ""}, new String[]{"AUDIO_FILE", "LIVE_STREAM"});
        screen = host.<Audio502790>launch(null).get();
        results = host.captureBroadcasts(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    /**
     * Sets the WRITE_SETTINGS app op on the shadow AppOpsManager; false becomes MODE_ERRORED, so
     * the screen sees the setting as not granted.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Opens the context menu on the row at index, picks the entry whose text equals the label
     * string, then idles so posted work and service calls finish.
     */
    private void choose(int index, int label) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppHost.choose(screen, AppHost.contextMenu(screen, list.getChildAt(index)), screen.getString(label));
        host.idle();
    }

    /**
     * Clicks the given button of the AlertDialog shown most recently.
     */
    private void answerDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        host.idle();
    }

    /** The menu entry, the write-settings step and the storage permission, each granted or not. */
    private void setSound(int index, int label, int requestCode, boolean grantSettings, boolean grantStorage) {
        // Turning write-settings off first makes the screen show its explanation dialog; the
        // positive answer then opens the system settings screen for a result.
        allowWriteSettings(false);
        choose(index, label);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is changed before the result is delivered because the screen reads the op only
        // when the result comes back.
        allowWriteSettings(grantSettings);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // If settings are refused the flow stops here, so no storage prompt is expected.
        if (!grantSettings) {
            return;
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // requestCode has to match the one the screen used for this sound kind: 1 ringtone, 2
        // notification, 3 alarm, as listed in kinds.
        AppHost.answerPermissions(screen, requestCode, grantStorage);
        host.idle();
    }

    @Test
    public void eachKindBecomesTheDefaultSound() throws Exception {
        // Each row holds the menu label, the storage request code, and the RingtoneManager type
        // read back afterwards.
        int[][] kinds = {
                {R.string.audio_context_menu_ringtone, 1, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, 2, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, 3, RingtoneManager.TYPE_ALARM}};
        // The asset's bytes, read directly, to compare with the copy in the media store.
        byte[] track;
        try (InputStream in = screen.getAssets().open("Audio502790/al_fatihah.wav")) {
            track = in.readAllBytes();
        }
        for (int[] kind : kinds) {
            // Storage is denied again in every round, so the screen asks each time and the
            // permission assertion in setSound holds for all three kinds.
            shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            results.clear();
            setSound(0, kind[0], kind[1], true, true);
            // The error message extra is used as the assertion message, so a failure shows the
            // service's reason.
            assertEquals(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", results.get(0).getAction());
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, kind[2]);
            assertTrue(String.valueOf(sound), sound != null && sound.toString().startsWith("content://media/"));
            try (InputStream copy = screen.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, copy.readAllBytes());
            }
        }
    }

    @Test
    public void refusalsAndTheServiceErrorLeaveTheDefaultsAlone() {
        // Settings are refused first, then settings are granted but storage is refused; neither
        // path may start the service or set an alarm default.
        setSound(0, R.string.audio_context_menu_alarm_sound, 3, false, false);
        setSound(0, R.string.audio_context_menu_alarm_sound, 3, true, false);
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Item 1 is the live stream, so the screen refuses it with a toast that names the sound
        // kind.
        setSound(1, R.string.audio_context_menu_notification_sound, 2, true, true);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the flow ends in a toast instead of the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(0, R.string.audio_context_menu_alarm_sound, 3, true, true);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With settings already allowed, choosing the entry skips the dialog and goes straight to
        // the storage request.
        allowWriteSettings(true);
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        // The phone type is set to none before the permission is answered, so the ringtone path
        // shows the wifi toast and starts no service.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AppHost.answerPermissions(screen, 1, true);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        host.idle();
        assertTrue("no service was started", results.isEmpty());

        // Starting the service directly with an item whose asset does not exist exercises its
        // failure path.
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "no_such_track.wav";
        screen.startService(new Intent(screen, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", missing.build())
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio502790").putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.idle();
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        ShadowContentResolver store = shadowOf(screen.getContentResolver());
        // Matching counts of inserts and deletes mean that each media-store row the service
        // inserted was removed after the copy failed.
        assertEquals("a failed copy leaves no entry", store.getInsertStatements().size(), store.getDeletedUris().size());
    }
}
