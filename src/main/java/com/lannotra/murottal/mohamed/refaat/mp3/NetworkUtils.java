package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Connectivity check for the download code; the cache service hands it the app's context. */
final class NetworkUtils {
    static volatile Context context;

    private NetworkUtils() {
    }

    /** True when a network is connected (or connecting). Without a context nothing is known. */
    static boolean isAvailable() {
        Context c = context;
        if (c == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnectedOrConnecting();
    }
}
