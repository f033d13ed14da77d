package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's host part, what Android does around the app: it starts the launcher activity from
 * the manifest, keeps one instance of each service (created on its first start or bind, each
 * started intent delivered to it, binds answered with its binder, destroyed once it stopped itself
 * and nothing binds it), gives ShadowMediaPlayer media info for any source, and runs the loopers
 * and background work until they are quiet.
 */
final class AppHost {
    static final int TRACK_MILLIS = 90_000;
    static AppHost current;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Map<ServiceConnection, Class<?>> bindings = new HashMap<>();
    private final java.util.Set<Class<?>> started = new java.util.HashSet<>();
    private final java.util.List<Intent.FilterComparison> bindIntents = new java.util.ArrayList<>();
    private int startId;

    AppHost() {
        current = this;
        // A new process: Robolectric keeps static fields from test to test, Android would not.
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioService.class, "instance");
        clearStatic(Audio502790_PlaylistManager.class, "currentPlaylist");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Starts the launcher activity as the launcher would, with extras of its own, and runs until quiet. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls);
            controller.create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    boolean isRunning(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    void answerBind(Intent intent, ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        Class<? extends Service> cls = serviceClass(component);
        Service service = service(cls);
        bindings.put(connection, cls);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
    }

    void unbound(ServiceConnection connection) {
        bindings.remove(connection);
    }

    /** Delivers started intents and runs the main looper, background loopers and tasks until all are quiet. */
    void idle() {
        int quietRounds = 0;
        long deadline = System.currentTimeMillis() + 20_000;
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = deliverStartedServices();
            ShadowLooper.idleMainLooper();
            busy |= !backgroundQuiet();
            busy |= stopFinishedServices();
            quietRounds = busy ? 0 : quietRounds + 1;
            sleep(busy ? 5 : 15);
        }
        // One frame, so that views laid out anew show their new state.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Delivers started intents and runs the main looper, without waiting for background work. */
    void pump() {
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until the condition holds, advancing no clock; fails after ten seconds. */
    void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not reached");
            }
            pump();
            sleep(10);
        }
    }

    /** Lets time pass on the main looper (the player's clock), second by second. */
    void advance(Duration duration) {
        for (long s = 0; s < duration.getSeconds(); s++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            idle();
        }
    }

    /** Saves a fresh playlist of the given tracks as the app's playlist file, for the next start to load. */
    void writePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws java.io.IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio502790/playlist_941629_622955_502790", "Murottal");
        expander.addTracks(files, titles, descriptions, types);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.FileOutputStream(app.getFileStreamPath("Audio502790_playlist.json")))) {
            new Playlist.PlaylistFile(expander.toPlaylist()).write(out);
        }
    }

    /** Answers the activity's pending permission request as the system does, granted or denied. */
    static void answerPermissions(Activity activity, int requestCode, boolean granted) {
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, requestCode, new Intent()
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the local broadcasts of the given actions from now on. */
    java.util.List<Intent> captureBroadcasts(String... actions) {
        final java.util.List<Intent> received = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The context menu a long press on the view opens, as the window builds it. */
    static android.view.Menu contextMenu(android.content.Context context, android.view.View view) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(context);
        view.createContextMenu(menu);
        return menu;
    }

    /** Picks the menu entry with the given title, as the window hands it to the activity. */
    static boolean choose(Activity activity, android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("No menu entry " + title);
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.remove(new Intent.FilterComparison(intent))) {
                continue; // Robolectric also lists bind intents as started
            }
            Class<? extends Service> cls = serviceClass(intent.getComponent());
            Service service = service(cls);
            started.add(cls);
            lastStartIds.put(cls, ++startId);
            service.onStartCommand(intent, 0, startId);
            delivered = true;
        }
        return delivered;
    }

    private boolean stopFinishedServices() {
        boolean stopped = false;
        for (Class<?> cls : new java.util.ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(cls);
            ShadowService shadow = shadowOf(controller.get());
            Integer last = lastStartIds.get(cls);
            boolean stopRequested = shadow.isStoppedBySelf()
                    && ((shadow.getStopSelfId() == 0) || (last == null) || (shadow.getStopSelfId() == last));
            if ((stopRequested || !started.contains(cls)) && !bindings.containsValue(cls)) {
                services.remove(cls);
                lastStartIds.remove(cls);
                started.remove(cls);
                controller.destroy();
                stopped = true;
            }
        }
        return stopped;
    }

    private static boolean backgroundQuiet() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ((looper != Looper.getMainLooper()) && !shadowOf(looper).isIdle()) {
                return false;
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return (pool.getActiveCount() == 0) && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
