/*
 * Starts the app under Robolectric and reports what the screen shows. main runs the single test
 * through JUnitCore. The test launches the screen through AppHost and prints the toolbar title,
 * each laid-out row's title and description, the player's title, times and play or pause state,
 * and the saved shuffle and repeat modes. It then draws the window into a bitmap and writes it as
 * a PNG.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric through AppHost, prints what the screen shows and writes a PNG
 * of its window to target/screen.png. Run: mvn -q test-compile exec:exec -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Exits with 0 when the test passes and 1 otherwise, printing each failure's stack trace to
     * standard error.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio502790 screen = host.<Audio502790>launch(null).get();
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
        }
        // The play button is visible only while playback is stopped, so a visible button is
        // printed as "play" and a hidden one as "pause".
        System.out.println("Player: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
                + "  showing " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
        // Reads the mode preferences file under the AudioActivity name, printing SEQUENTIAL and
        // OFF when nothing has been saved yet.
        android.content.SharedPreferences modes = screen.getSharedPreferences(
                "com.lannotra.murottal.mohamed.refaat.mp3.AudioActivity", 0);
        System.out.println("Shuffle: " + modes.getString("PLAYLIST_MODE", "SEQUENTIAL")
                + "  Repeat: " + modes.getString("REPEAT_MODE", "OFF"));

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; real pixels come from the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        // A missing id makes the cast's result null and throws; null text prints as "null".
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
