package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for managing playlists in Audio502790.<br>
 * It allows activities such as Audio502790 to
 * start long-running tasks like loading, saving or expanding playlists in the background.<br>
 * <code>PlaylistManager</code> uses broadcasts to inform the client when the current task finished<br>
 * or could not be completed.<br>
 * It extends <code>IntentService</code>, so the task queue and thread handling is done out of the box.<br>
 */
public class Audio502790_PlaylistManager extends IntentService {
    /**
     * Tag name to use when initializing <code>SharedPreferences</code> object.
     */
    private static final String PREFS_NAME = "com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager";

    /**
     * Key name for retrieving the current status.
     */
    private static final String PREF_STATUS = "STATUS";


    /**
     * Action name extras.
     */
    private static final String ACTION_PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.";

    /**
     * Clients must send exactly these strings. CANCEL is acted on in onStartCommand, not in the
     * queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  // Action name for loading a playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";  // Action name for saving a playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  // Action name for expanding a playlist
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";  // Action name for cancelling any pending tasks

    /**
     * Broadcast name extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";  // Action name for broadcasting a successfully loaded playlist
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  // Action name for broadcasting an unsuccessfully loaded playlist
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";  // Action name for broadcasting a successfully saved playlist
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";  // Action name for broadcasting a successfully expanded playlist
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";  // Action name for broadcasting general error

    /**
     * Prefix of the intent extra names.
     */
    private static final String EXTRA_PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.";

    /**
     * Extras names for intent extras.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Holds the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status of playlist manager.
     * Used for queries and broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds a reference to either a loading or a saving task depending on the task currently running.
     */
    private volatile Playlist.PlaylistFile loadTask;

    /**
     * Holds a reference to a currently running expand task.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set when a cancel action arrives; checked by the queued tasks.
     */
    private volatile boolean cancelled;

    /**
     * Used for sending message back to the UI thread.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Sets the current playlist.
     *
     * @param newPlaylist the current playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Static so the playlist outlives this service instance, which IntentService stops once
        // its queue is empty.
        currentPlaylist = newPlaylist;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio502790_PlaylistManager() {
        // Names the single worker thread, so load, save and expand requests run one at a time in
        // arrival order.
        super("Audio502790_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first start request reaches
        // the queue.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * May run while a task is still working on the worker thread.
     */
    @Override
    public void onDestroy() {
        // Mark an unfinished load or save task as cancelled, unless we are saving.
        if (status != PlaylistStatus.SAVING && loadTask != null &&
                (loadTask.state == Playlist.PlaylistFile.FileState.LOADING || loadTask.state == Playlist.PlaylistFile.FileState.SAVING)) {
            loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expand task has started but has not yet completed and
        // onDestroy was called externally.
        if (expandTask != null && (expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING || expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes incoming intent by hooking it before passing it to <code>onHandleIntent</code>.<br>
     * A cancel action is handled here right away, so it does not wait in the queue.
     *
     * @param intent  An Intent describing the service to start.
     * @param flags   Information about this specific start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The result of the <code>IntentService</code> implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect at once instead of waiting behind queued work. The cancel intent is still
        // queued afterwards and hits the empty branch there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only set here and never reset in this class. The flag lasts for this service
                // instance, and stopSelf() below stops it even with requests still queued.
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86400000 ms) when the extra is absent. createLoadIntent
                // always passes 0, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns. By then loadPlaylist may
                    // already have set FRESH and notified AudioService; the status is overwritten
                    // here.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // Null covers stale, missing, failed and unreadable files. The broadcast
                        // carries whatever status loadPlaylist last set.
                        broadcastNotLoaded(filename);
                    } else {
                        broadcastLoaded(loadedPlaylist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the playlist once, so a later setCurrentPlaylist cannot change what is
                // being expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Remember the id of the playlist being expanded for broadcasting later.
                final String oldPlaylistId = oldPlaylist.id;

                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfter = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            expandTask.artist = oldPlaylist.artist;
                            expandTask.year = oldPlaylist.year;
                            expandTask.album = oldPlaylist.album;
                            expandTask.genre = oldPlaylist.genre;

                            expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).toPlaylist();

                        }
                    }
                }

                // A null task means no expansion was attempted, so expandedPlaylist is also null
                // and this is reported as ERROR_EXPANDING.
                if (expandTask == null || !expandTask.isCancelled()) {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. broadcastExpanded then replaces
                        // currentPlaylist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // Saving comes after the expanded broadcast, so clients see EXPANDED
                        // before SAVED or a save error.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist is when this request runs, not when it was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist from the given private file.
     *
     * @param filename Name of the file to load the playlist from.
     * @param maxAge   Maximum age of the saved playlist in milliseconds; 0 or less disables the check.
     * @return Playlist instance holding the loaded playlist tracks, or <code>null</code> if it could not be used.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The same field holds load and save tasks, so onStartCommand and onDestroy can reach
        // whichever one is running.
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // The time is taken before reading, so the file's read time does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long difference = now - loadTask.timestamp;
                    // A timestamp in the future also counts as stale. Example: maxAge 86400000
                    // with a file saved 25 hours ago gives difference 90000000, which is STALE.
                    if (maxAge > 0L && (difference < 0 || difference > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist newPlaylist = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the client broadcast and before
                        // onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(newPlaylist);
                        return newPlaylist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the given playlist to a private file.
     *
     * @param playlist The playlist to save.
     * @param filename Name of the file to save the current playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name is reported as an error without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask != null) {
                try {
                    loadTask.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        loadTask.write(dos);
                        // The state becomes SAVED before flush and close. If closing fails, the
                        // state stays SAVED while the outer catch reports ERROR_SAVING.
                        loadTask.state = Playlist.PlaylistFile.FileState.SAVED;
                    } catch (IOException e) {
                        loadTask.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error.
                        throw e;
                    } finally {
                        if (dos != null) {
                            try {
                                dos.flush();
                                dos.close();
                            } catch (IOException e) {
                                throw e;
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status and stores it in shared preferences,
     * so clients may check what happened during the last load/save/expand task.
     *
     * @param status The status value indicating how the earlier operation worked out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored as well as kept in the field, so readStatus can answer callers in other
        // components from the preferences file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously on the worker thread, so the new status is on disk
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Helper function for retrieving the current status from preferences file.
     *
     * @param parentWrapper Reference to the context of the caller.
     * @return The status of the last operation.
     */
    static PlaylistStatus readStatus(ContextWrapper parentWrapper) {
        final PlaylistStatus fallbackValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parentWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws on a name that is not a PlaylistStatus constant, so renaming a
            // constant breaks reading a stored status.
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, fallbackValue.name()));
        } else {
            return fallbackValue;
        }
    }

    static boolean isExpanding(ContextWrapper parentWrapper) {
        return (readStatus(parentWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoading(ContextWrapper parentWrapper) {
        PlaylistStatus status = readStatus(parentWrapper);
        // EXPANDING counts as busy for both loading and saving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper parentWrapper) {
        PlaylistStatus status = readStatus(parentWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio502790_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
        return i;
    }


    /**
     * Broadcasts an error message.
     *
     * @param filename      The filename of the playlist concerned, or <code>null</code>.
     * @param oldPlaylistId The id of the playlist concerned, or <code>null</code>.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set by the step that failed, so receivers can tell missing, stale,
        // cancelled and error cases apart.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);  // Report the current file name
        }
        if (oldPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);  // Report old id
        }
        broadcaster.sendBroadcast(i);
    }


    /**
     * Broadcasts playlist not loaded message.
     *
     * @param filename The filename of the playlist we could not load.
     */
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);

    }

    /**
     * Broadcasts playlist loaded message.
     *
     * @param loadedPlaylist The loaded <code>Playlist</code> instance.
     * @param filename       Name of the file the playlist was loaded from.
     */
    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = loadedPlaylist;

            i.putExtra(EXTRA_FILENAME, filename);  // Report the loaded file name
            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);  // Report new id
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts playlist saved message.
     *
     * @param filename Name of the saved playlist file.
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);  // Report what has actually been saved
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts playlist expanded message.
     *
     * @param expandedPlaylist The expanded <code>Playlist</code> instance.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;

            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);  // Report new id
            broadcaster.sendBroadcast(i);
        }
    }


    /**
     * Returns the common prefix of the playlist file actions.
     *
     * @return The action prefix as string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
