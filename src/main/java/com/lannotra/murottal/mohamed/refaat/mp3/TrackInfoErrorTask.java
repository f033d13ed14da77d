package com.lannotra.murottal.mohamed.refaat.mp3;

import android.widget.Toast;

/**
 * Handle error when trying to load track info.<br>
 * This should run on UI thread.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio502790 audio;

    /**
     * Creates <code>TrackInfoErrorTask</code> instance.<br>
     *
     * @param audio The outer class instance.
     */
    TrackInfoErrorTask(Audio502790 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Unlike the success and fallback paths, this leaves the retrieval timeout and the info
        // dialog untouched and shows only a toast.
        audio.removeDialog(Audio502790.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
