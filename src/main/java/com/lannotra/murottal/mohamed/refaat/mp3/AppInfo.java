package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;

final class AppInfo {
    private AppInfo() {
    }

    /** Index of the app's accent colour, from the app's resources. */
    static int getAccentColorIndex(Context context) {
        return context.getResources().getInteger(R.integer.accent_color_index);
    }

    /** The app's label. All accent colours share one name, so the index does not change it. */
    static String getAppName(Context context, int accentColorIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
