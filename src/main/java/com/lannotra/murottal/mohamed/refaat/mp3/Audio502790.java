/*
 * Shows one audio playlist as a track list with a player bar, and drives playback, downloads and
 * sound settings through background services. The playlist is either built in onCreate from four
 * parallel string arrays, or loaded, expanded and saved by Audio502790_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. AudioService plays the tracks
 * and may share the very Playlist object held in playlist, while AudioCacheService keeps the
 * download map that CacheRefreshTask checks against storage. onStart binds both services and
 * registers four receivers and onStop releases them, so every update path checks for a null
 * service or view.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the button click listener and the adapter's row tap and row menu callbacks itself, so
 * TrackListAdapter is constructed with this activity in all three roles.
 */
public class Audio502790 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Context menu group ids. Each row menu item uses its group id to name the action and its item
     * id to carry the track index, which is how onContextItemSelected gets both from one MenuItem.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AGAIN = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Fifteen seconds, after which TrackInfoFallbackTask shows the info dialog without tags while
     * a file's tags are still being read.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;

    /**
     * Request codes for the storage permission; each also selects the sound type (ringtone,
     * notification or alarm) once the permission is granted, in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult rather than
     * in the permission callback because that screen returns no grant result.
     */
    private static final int PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The four receivers are created and registered in onStart and unregistered and set to null in
     * onStop; the null checks in onStart keep each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheRefreshTask cacheTask;
    /**
     * The list's playlist. Once the player service connects holding an equivalent playlist, this
     * field is replaced by the service's own object, so index and mode changes made here reach the
     * player directly.
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared in onDestroy; every use checks it for null
     * because the binding may not have connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from the cache binding's connection until onStop unbinds it; onStart starts a new
     * binding only while it is false.
     */
    private boolean cacheBound;
    /**
     * The refresh menu item, or null while the options menu has not been built or the refresh item
     * was removed; showRefreshAction puts the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the options menu existed; onCreateOptionsMenu shows
     * it then. Saved with the instance state so the request survives rotation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across rotation and compared with the no-track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Root of the inflated info dialog layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved across rotation and restored after layout in
     * onPrepareDialog; a new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog's sections; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; restored from the saved state so that onCreate loads the
     * stored playlist instead of refreshing it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched. onPrepareDialog reads it when the progress dialog is
     * shown, and it is saved so a fetch in progress survives rotation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata load; cancelled when the progress dialog is cancelled, when
     * retrieveTags takes the outcome, or in onDestroy.
     */
    MetadataLoadTask metadataTask;
    /**
     * Fallback runnable posted by startTagRetrieval, kept so cancelTrackInfoRetrievalTimeout can
     * remove it once the result arrives or the wait is cancelled.
     */
    private Runnable trackInfoTimeout;
    /**
     * Status-page address that failed before; isNewTrackHtml returns false for it so a live
     * stream's page is not fetched again. Volatile, so a write made on another thread is seen
     * here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager service
     * rather than built inline in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When set, the service connection or the adapter update plays the first track; onCreate
     * clears it, and both consumers clear it after use.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls while keeping state
     * across a configuration change, and cleared again in the next onPause.
     */
    private boolean configChanging;

    // Permissions
    private int pendingPermissionRequest = -1;
    /**
     * Track index waiting for a permission result; -1, as for pendingPermissionRequest, means no
     * request is pending.
     */
    private int pendingPermissionTrackIndex = -1;

    /**
     * -1 until onCreate reads the app's accent color index, which is passed when the app name is
     * formatted for share text.
     */
    int accentColorIndex = -1;

    /**
     * Player bar views are looked up on first use and cached; onStop clears seekBar and titleView
     * so the next refresh finds the current ones.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistStateHolder playlistAdapterHolder;

    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Foreground colors of the player bar until applyToolbarColor reads them from the theme;
     * primary marks active controls, secondary the inactive mode indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background color that onToolbarSwatchReady applies to the player bar.
     */
    private int toolbarSwatch;
    /**
     * playerBound is true once the player binding has connected; bindRequested covers the gap
     * between bindService and that connection so onStart does not bind twice.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row menu entries and the options-menu share action; all start enabled and
     * no method in this class assigns them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed-time view; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed, on the main thread, so its posts run there; it
     * carries metadata results and the track info timeout.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation, or -1 when no display was found.
     */
    private int displayRotation = -1;

    // Starting auto-play track, or -1 if none
    private int autoPlayTrack = -1;

    /**
     * Adopts the player service once bound: refreshes the player bar, reconciles the service's
     * playlist with the list's, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the service; the result is checked for null
            // before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            refreshPlayerUi();

            // A paused track of this playlist makes the elapsed time blink, as
            // AudioServiceReceiver does when a Paused state arrives.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                startTimeBlink();
            }

            // When the service already holds a non-empty playlist equivalent to ours, its instance
            // replaces ours so both sides share one current index and state, and the adapter is
            // pointed at it too.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it is given ours. When it
                    // holds a different non-empty playlist, neither branch runs and its playlist
                    // stays until a track is played.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for by the launch intent takes precedence over resumePending; both
                // are cleared so the play happens only once. Both need a playlist, so they wait
                // for updatePlaylistAdapter when it is still missing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // Update state of player UI
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Selects the shared cache file in the service, merges this screen's own cache file into it,
     * then reconciles the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // A map already open under another name is saved before the switch when it has a
                // name; an unnamed one is switched with selectFile's second argument true instead
                // of being saved.
                if (audioCacheService.currentCache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentName)) {
                        if ((audioCacheService.currentName == null) || (audioCacheService.currentName.length() <= 0)) {
                            audioCacheService.selectFile(cacheFilename, true);
                        } else {
                            // The old map stays registered under its name while it saves.
                            audioCacheService.saveFile(audioCacheService.currentName);
                            audioCacheService.selectFile(cacheFilename, false);
                        }
                    }
                } else {
                    // No map is open yet, so the shared file is selected directly.
                    audioCacheService.selectFile(cacheFilename, false);
                }
            }

            // Merge the activity's own cache file into the shared one
            final String mergeFilename = "Audio502790_cache.dat";
            // The merge is started only when that file is neither already loaded nor the current
            // map, so a loaded file is not merged again.
            if ((mergeFilename.length() > 0) && (AudioCacheService.getCache(mergeFilename) == null)
                    && (!mergeFilename.equals(audioCacheService.currentName))) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", mergeFilename);
                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The reconciliation needs the cache map, so it is started here and again whenever the
            // map or the playlist loads.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, the next onStart binds again.
            cacheBound = false;
            playlistAdapterHolder = null;
        }
    };

    /**
     * Toggles the elapsed-time view on each tick. timeBlinkVisible holds the state the next tick
     * applies.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the player position once a second, rescheduling
     * itself only while the service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                final int seekPos = audioService.getCurrentPosition();
                // -1 means the player has no position; the bar is still given -1, which a progress
                // bar clamps to its minimum, and the time reads 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, which is consulted with this
        // activity and the fixed key passed here.
        return parentChecker.isReachable(this, "material");
    }

    // Class names of this activity's parents
    @Override
    public String[] getParentClassNamesArray() {
        // Taken from a string-array resource, so the parent list is configured outside the code.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502790_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player bar, wires its buttons, restores saved dialog and title state, reads any
     * auto-play request, then gets the playlist by one of three paths: a service load, an inline
     * build, or waiting for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio502790_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playerView = stub.inflate();
            if (playerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are kept in fields, because updatePlayButtons toggles their
        // visibility; they may already be cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two mode indicators all report to onClick, which tells them apart
        // by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; -1 means not yet loaded.
        if (accentColorIndex == -1) {
            accentColorIndex = AppInfo.getAccentColorIndex(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the info dialog was open or a metadata fetch was
            // pending. The playlist is then reloaded as stored rather than refreshed, so a
            // rotation does not trigger a refresh.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored into the field as well, so onPrepareDialog fills the info dialog again when
            // it is shown after rotation.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            // A fetch that was in progress before rotation also counts as restoring, even when the
            // info dialog was closed.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no offset was saved, which happens whenever the dialog was
            // closed at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the bar is not blank until the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if activity was called to start playback
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no track. It is consumed by onServiceConnected or
            // updatePlaylistAdapter, whichever first has both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so neither the service connection nor the adapter update plays the first track
        // on its own.
        resumePending = false;

        // If the PlaylistManager service is *not* working on the playlist
        if (!Audio502790_PlaylistManager.isBusyLoading(this)) {
            // With the manager idle, expandability decides between a service load and an inline
            // build from the resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh item in the options menu.
                needRefreshAction = true;
                final long maxAgeMillis;
                if ((!showingTrackInfo) && (!restoringTrackInfo)) {
                    // Refresh the playlist at most once a day
                    maxAgeMillis = 86400000L;
                }
                else {
                    // Just load what we had previously
                    maxAgeMillis = 0;
                }

                // The result arrives later as a PlaylistManagerReceiver broadcast, so playlist is
                // still null when onCreate returns on this path.
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // The "playlist" is actually a static list of audio files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id matches the one expandPlaylist sets, so both paths label the playlist
                // alike.
                expander.id = "Audio502790/playlist_941629_622955_502790";
                expander.status = Playlist.PlaylistExpander.Status.EXPANDING;
                Resources resources = getResources();
                // The four arrays are parallel: entry i of each describes track i.
                String[] files = resources.getStringArray(R.array.Audio502790_track_files);
                String[] titles = resources.getStringArray(R.array.Audio502790_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio502790_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio502790_track_types);
                expander.items = null;
                expander.status = Playlist.PlaylistExpander.Status.EXPANDING;
                expand: {
                    // Items are built only when all four arrays exist and share one length;
                    // otherwise items stays null and an item-less playlist is still marked
                    // EXPANDED. Lengths 3, 3, 3, 3 give three tracks, while 3, 3, 2, 3 give none.
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == types.length)) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (expander.status == Playlist.PlaylistExpander.Status.CANCELLED) {
                                break expand;
                            }
                            // valueOf throws IllegalArgumentException when a type string names no
                            // TrackType constant.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            expander.items.add(itemBuilder.build());
                        }
                    }
                    // Timestamp and EXPANDED status are set even when the arrays did not match.
                    expander.timestamp = System.currentTimeMillis();
                    expander.status = Playlist.PlaylistExpander.Status.EXPANDED;
                }
                expander.orderMode = Playlist.OrderMode.AUTOMATIC;
                // Modes come from the stored preferences, so the user's last choice holds across
                // restarts.
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.parentActivityClassName = getClass().getName();

                playlist = expander.build();
                // The inline playlist is ready at once, so the adapter is attached here rather
                // than from a broadcast.
                updatePlaylistAdapter();
            }
        }
        else {
            // The PlaylistManager service is busy with the playlist
            if (savedInstanceState == null) {
                // While the manager is busy, its result broadcast delivers the playlist. On a
                // fresh start expandability is read here; after rotation it came from the saved
                // state.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way gets the spinner, shown as soon as the options menu
            // exists.
            if (Audio502790_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colors from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Sets the player bar's foreground colors. -1 takes the primary color from the toolbar theme's
     * text color and any other value is used as given; the secondary color is then derived from
     * the theme using the primary. As an ARGB int, -1 is opaque white, so that value always means
     * the theme request.
     */
    private void applyToolbarColor(int color) {
        int styleResId;

        if (color == -1) {
            // Use color from resource values
            styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
            // With no toolbar theme, the primary color keeps its previous value.
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleResId));
            }
        }
        else {
            primaryColor = color;
        }

        // Secondary starts equal to primary and stays so when no toolbar theme is found.
        secondaryColor = primaryColor;
        styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, styleResId), primaryColor);
        }

        // Update the foreground color of other UI elements
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 means none was found, so the bar's background is left alone; the
        // foreground colors are applied either way.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * Connects to both services and registers the receivers each time the screen becomes visible,
     * since onStop releases all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if ((!playerBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 goes with the start action, matching the play requests in onClick and
            // in the download play intent.
            intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's unbind.
            startService(new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.START", null, this,
                    AudioCacheService.class));
            // The binding gives direct access to the cache map and reports to cacheConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player state, position, title, track and error broadcasts; AudioServiceReceiver
            // drops them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService, sent after setAsRingtoneOrSound starts it.
            IntentFilter filter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist manager's results for load, save and expand, plus its errors.
            IntentFilter filter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Sent when the cache map has been loaded.
            IntentFilter filter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The player bar is reset or filled even before the service connects.
        refreshPlayerUi();
    }

    /**
     * Returning from the background, an expandable playlist is refreshed by the status the manager
     * last stored: EXPANDED is expanded again, SAVED is reloaded if older than a day, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio502790_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Update the playlist at most once per day
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are written to preferences whenever the screen loses
     * focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Reset on each pause, then set again only if the platform keeps state for a configuration
        // change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache scan, unbinds
     * both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save already running is not started a second time.
            if (!Audio502790_PlaylistManager.isBusySaving(this)) {
                savePlaylistState();
            }
        }

        // Cancel any pending cache refresh scans
        if (cacheTask != null) {
            // Cancelling stops the item loop between items and keeps onPostExecute from touching
            // the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            // bindRequested is reset with playerBound so the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared because the views may be replaced; the next lookup finds the current ones, and a
        // null titleView makes refreshPlayerUi reread the player's title.
        titleView = null;
        seekBar = null;

        // The spinner is removed; an expansion still running shows it again only after another
        // showRefreshAction.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A metadata load still running is cancelled and the fallback timer removed, so neither
        // reaches the finished activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        cancelTrackInfoRetrievalTimeout();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the platform is keeping state across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key here must match the one onCreate reads.
        if (pendingItem != null) {
            // Written only while a fetch is pending.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only an open dialog's scroll offset is stored; otherwise the key is left out and
        // onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to load the saved playlist file, refreshing it when older than
     * maxAgeMillis; 86400000 is one day, 24 × 60 × 60 × 1000 ms.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Launch a PlaylistManager intent service to load or update the playlist
        Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.action.LOAD",
                null, this, Audio502790_PlaylistManager.class);
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.FILENAME",
                "Audio502790_playlist.json");
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);

        // The PlaylistManagerReceiver does the rest when the playlist has loaded
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static slot, which is filled before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.action.SAVE",
                null, this, Audio502790_PlaylistManager.class);
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.FILENAME",
                "Audio502790_playlist.json");
        Audio502790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with id, modes and parent but no items, puts it in the manager's
     * static slot, and sends the four resource ids so the service fills it and then saves it. The
     * outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Launch a PlaylistManager intent service to expand the playlist from the resource arrays
        Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio502790_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio502790/playlist_941629_622955_502790";
        expander.orderMode = Playlist.OrderMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentActivityClassName = getClass().getName();

        Audio502790_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502790_track_files);
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502790_track_titles);
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502790_track_descriptions);
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502790_track_types);

        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.FILENAME",
                "Audio502790_playlist.json");
        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start playlist expand with spinning wheel
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, restores its scroll position, then consumes any
     * pending auto-play or resume.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // The index savePlaybackState wrote; 0, the top, when none was saved.
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a request to auto-play the selected track is pending, then do so.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped or is paused on a different playlist, so a
                // paused track of this playlist is not restarted. The request is dropped either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so resumePending needs no reset.
                if (!resumePending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrackAt(0);
                }
            }
            resumePending = false;
        }
    }

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;

        // Start playback of the current track
        playTrackAt(index);
    }

    /**
     * Marks the track current in the playlist, then tells the player service to play it. Nothing
     * is sent when the adapter's playlist has no item at that index or the service is not
     * connected, though the index is still set.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the AudioItem corresponding to this track
        AudioItem item = null;
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            // The service gets this playlist, with its error count and auto-play reset, before the
            // play action names the index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi take the new track's title from the
            // service.
            titleView = null;
            // If the player is not bound, the same intent also binds it and the UI refresh waits
            // for onServiceConnected.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        final String PREF_NAME = "com.lannotra.murottal.mohamed.refaat.mp3.AudioActivity";
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the icon and the
     * stored preference. commit writes synchronously, so the next getRepeatMode sees the new
     * value. A null or empty msg skips the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on this playlist, shuffling it when turned on, and gives the service's
     * playlist the same random order where the sizes allow. Turning shuffle off changes only the
     * mode and leaves any earlier order in place.
     */
    private void applyShuffleMode(Playlist.PlaylistMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = shuffleMode;
            // The order is copied when the service's playlist has no items or exactly as many as
            // the order has entries: a 10-entry order is copied to a 10-track playlist, while a
            // 12-track one is shuffled on its own.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // Make sure AudioService playlist has the same randomized order
                if ((playlist != null) && (playlist.shuffleOrder != null) &&
                        ((audioServicePlaylist.items == null) || (audioServicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == audioServicePlaylist.items.size()))) {
                    // Copy over the randomized list from the playlist
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
                else {
                    // Randomize playlist order
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // Icon and preference follow the new mode whether or not a playlist or service exists.
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws if the stored name
     * matches no constant. The playlist, the service and OFF are consulted only when the
     * preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            mode = Playlist.PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, in this activity's own preferences. Nothing is stored before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // Save the list index
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Save the player state and track index of the current playlist
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share becomes an always-shown action or is removed, and the refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Cleared so showRefreshAction remembers a request instead of using a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching each stored mode every time the menu opens, so changes
     * made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.PlaylistMode mode = getShuffleMode();
                final int id;
                // Any mode other than SEQUENTIAL counts as shuffle on.
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                final MenuItem mi = submenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                final int id;
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem mi = submenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions; items not consumed go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist;
                // updatePlaylistAdapter restores it.
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes leave consumed false, so the superclass also receives the item.
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the superclass
                // unapplied.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Share text prefers what the player is playing, adding the address of a remote item;
            // next the last selected track; last the app name.
            case R.id.share: {
                String listeningText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Go with what the user last selected
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop:
                // Stop audio service
                if (audioService != null) {
                    // Only the stop action is sent; the player bar updates when the Stopped
                    // broadcast arrives.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }
        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the player service holds a playlist equivalent to ours; the receivers and player
     * bar act on service state only then.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Builds a row's long-press menu; an invalid index or missing playlist leaves it empty.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on devices with a phone radio.
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
            // The playback and download entries show where their handlers in
            // onContextItemSelected act.
            final boolean currentOfPlayer = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
            // Play again, pause and stop are offered only when this row is the player's current
            // track of this playlist; otherwise a plain play entry appears.
            menu.add(currentOfPlayer ? MENU_GROUP_PLAY_AGAIN : MENU_GROUP_PLAY, index, 0,
                    currentOfPlayer ? R.string.audio_context_menu_play_again : R.string.audio_context_menu_play);
            if (currentOfPlayer) {
                menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            // Reset position needs the player service, and either the row being current or the
            // cache service, which keeps stored positions.
            if ((audioService != null) && (currentOfPlayer || (audioCacheService != null))) {
                menu.add(MENU_GROUP_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
            }
            // A download can start only for a track that is not in the cache, queued or downloading.
            final CacheItem.CacheStatus status = ((item != null) && (audioCacheService != null))
                    ? audioCacheService.currentCache.getStatus(item.uri) : null;
            // Status is null when the item or the cache service is missing, so no download then
            // counts as pending.
            final boolean downloadPending = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
            final boolean inCache = (item != null) && (audioCacheService != null) && audioCacheService.isInCache(item.uri);
            // Live streams and non-cacheable items never get download entries.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream() && !downloadPending && !inCache) {
                menu.add(MENU_GROUP_CACHE_PLAY, index, 0, R.string.audio_context_menu_cache_play);
                menu.add(MENU_GROUP_CACHE_QUEUE, index, 0, R.string.audio_context_menu_cache_queue);
            }
            if (downloadPending) {
                menu.add(MENU_GROUP_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cache_cancel);
            }
            if (inCache) {
                menu.add(MENU_GROUP_CACHE_DELETE, index, 0, R.string.audio_context_menu_cache_delete);
            }
        }
    }

    /**
     * Runs the chosen row action: getItemId holds the track index and getGroupId the action, as
     * set in onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int menuIndex = menuItem.getItemId();
        // -1 marks items that did not come from a track row.
        if (menuIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();

        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(menuIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    // pendingItem is set before showDialog because onPrepareDialog reads it to
                    // start the fetch.
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first, and the storage permission
                    // is requested only after it. The request code later picks the sound type.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menuIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menuIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menuIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuIndex);
                        if (item != null) {
                            // The row's track is shared, with the app name when its text is empty.
                            String listeningText = buildListeningText(item);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuIndex);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code; PendingIntents that differ
                        // only in extras would otherwise be matched to one another, and this
                        // download's track index and title could be lost.
                        final int requestCode = RequestCodeGenerator.next();

                        // PendingIntent which will start the AudioService and play the selected
                        // item index when the download has finished.
                        String title = item.title;
                        Intent playIntent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TRACK_INDEX", menuIndex);
                        playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio502790_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TITLE", title);
                        }

                        // A second PendingIntent, built from the manager's load intent for this
                        // playlist file, travels inside the play intent.
                        Intent loadIntent = Audio502790_PlaylistManager.createLoadIntent(this,
                                "Audio502790_playlist.json");
                        playIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same URI and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_QUEUE:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuIndex);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        // Queued without auto-play; the unbound path says so with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_CANCEL:
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        String uri = item.uri;
                        // The status is checked again because the download may have finished since
                        // the menu was built.
                        if ((audioCacheService.currentCache != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(uri);
                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", uri);
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_AGAIN: {
                // Both entries call playTrackAt; they differ only in their label.
                playTrackAt(menuIndex);
                break;
            }
            case MENU_GROUP_PAUSE:
                // Rechecked because the player may have moved to another track since the menu was
                // shown.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(menuIndex))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(menuIndex))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // The current track is also sought to 0 in the player; any other track only
                    // has its stored position set to 0 through the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePlaybackPosition(playlist.getTrackUri(menuIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.savePlaybackPosition(playlist.getTrackUri(menuIndex), 0);
                        reset = true;
                    }
                    // The list is redrawn to reflect the reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true even when
                // nothing was done.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Ends in setAsRingtoneOrSound once the storage permission is held: at once when already
     * granted, otherwise after the system prompt, which may be preceded by an explanation dialog.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The request code and track index are kept in fields because the dialog and the system
        // permission callback give back only the request code.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field rather than the parameter,
                                // since this runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio502790.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // For result, see onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the sound is set at once and the pending fields cleared.
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; back or
     * outside taps reach cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The track index comes from pendingPermissionTrackIndex because the callback returns only the
     * request code. An empty grantResults, as when the request is interrupted, sets nothing. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Explains, then opens the system screen where the user lets this app change system settings;
     * the answer is checked in onActivityResult with the same pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.lannotra.murottal.mohamed.refaat.mp3"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * From Android 6.0 (M) the write-settings permission must be granted by the user; earlier
     * versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean retval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        else {
            retval = true;
        }
        return retval;
    }

    /**
     * Ends a metadata fetch: clears the running task and pending item at once, then on the main
     * thread closes the progress dialog and opens the info dialog filled from the result and the
     * item.
     */
    void displayMetadata(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null or empty result shows only the item's title and description.
                    if ((result != null) && (result != LoadResult.empty())) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String resultTitle = result.getTitle();
                        if (resultTitle.length() > 0) {
                            // A track titled "A" with a result title "B" shows "A", a blank line,
                            // then "B".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resultTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // No shoutcast information available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The tag fields are reset to empty, so their sections stay hidden unless set
                    // again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * A file's tags are read in the background: TrackInfoReadyCallback shows them, TrackInfoErrorTask
     * reports a failed read, and TrackInfoFallbackTask shows the dialog without tags when the read
     * takes longer than TRACK_INFO_TIMEOUT_MILLIS.
     */
    private void startTagRetrieval(MetadataLoadTask task, AudioItem item) {
        task.trackInfoCallback = new TrackInfoReadyCallback(this, item);
        task.errorTask = new TrackInfoErrorTask(this);
        // Any earlier fallback is removed first so only one is pending.
        cancelTrackInfoRetrievalTimeout();
        trackInfoTimeout = new TrackInfoFallbackTask(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /**
     * Removes the pending fallback, if any; with none pending it does nothing.
     */
    void cancelTrackInfoRetrievalTimeout() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /** Tells the user, by toast, when the dialog is to show no tags: no artist, album or year. */
    void setShowTrackInfoRetrievalError() {
        // Null and empty count alike; any one non-empty field suppresses the toast.
        if (((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) && ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                && ((trackInfoYear == null) || (trackInfoYear.length() == 0))) {
            Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the tag retrieval once its outcome is taken: a task still reading is stopped, so it
     * cannot open a second dialog, and the request is dropped.
     */
    void retrieveTags() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
    }

    /**
     * False for a null address or for the address that last failed; true otherwise.
     */
    private boolean isNewTrackHtml(String htmlUrl) {
        boolean isNew = false;
        if (htmlUrl != null) {
            // Return true only if URL is different from last bad one
            isNew = !htmlUrl.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing by OK or cancel clears showingTrackInfo, so a later rotation no
                        // longer treats the dialog as open.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait removes the fallback timer; a running load is also
                        // cancelled and the dialog discarded, so the next request creates it
                        // afresh.
                        cancelTrackInfoRetrievalTimeout();
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts loading
     * the pending item's details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true; otherwise the view keeps its previous
            // contents.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title is replaced with a placeholder rather than hidden.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below has a heading, a divider line and a text view, all shown when
                // its field is non-empty and all set to GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the text from when the dialog was last dismissed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Make sure scrolling is done after layout is complete
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item is held in a final local for the result handlers.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their status page, asset files are read through a file
                // descriptor, and anything else is read remotely. Each path ends in displayMetadata,
                // which closes the progress dialog.
                if (item.type.isLiveStream()) {
                    // Fetch the stream's status page unless it failed before
                    if (isNewTrackHtml(item.uri)) {
                        // Left set while the fetch runs, so a rotation saves it.
                        pendingItem = item;
                        final LoadResultHandler resultHandler = new LoadResultHandler() {
                            @Override
                            public void onLoadResult(LoadResult result) {
                                displayMetadata(item, result);
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(resultHandler);
                        metadataTask = fetchTask;
                        // The live-stream fetch gets a MetadataListener but no fallback timer,
                        // unlike the file reads below.
                        fetchTask.listener = new MetadataListener(this, item);
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // An address that failed before skips the fetch and shows the dialog
                        // without stream details.
                        displayMetadata(item, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final LoadResultHandler resultHandler = new LoadResultHandler() {
                        @Override
                        public void onLoadResult(LoadResult result) {
                            displayMetadata(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(resultHandler);
                        metadataTask = assetTask;
                        try {
                            // An asset path is the playlist folder plus the name, for example
                            // folder "audio" and "a.mp3" give "audio/a.mp3".
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(item.getAssetPath(playlist.folder))});
                            startTagRetrieval(assetTask, item);
                        } catch (IOException e) {
                            // openFd fails, for example, on an asset stored compressed; the dialog
                            // is then shown from the item alone, posted to the main handler like a
                            // normal result.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayMetadata(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote audio file
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(resultHandler);
                        // Callbacks and timer are attached before execute, so they are in place
                        // when the background read ends.
                        metadataTask = remoteTask;
                        startTagRetrieval(remoteTask, item);
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No item to load, so just close the progress dialog
                if (handler != null) {
                    // Without an item, the progress dialog is removed on a later message, after
                    // the show that triggered this preparation has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is pending,
     * the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only a phone type of NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        boolean retValue = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retValue = false;
            }
        }
        return retValue;
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted, the index valid, the track not a live stream, and for ringtones the
     * device must have telephony; each failure shows a toast instead. The outcome comes back as a
     * broadcast for SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along because an asset item's path is built from it and
                        // the item's name.
                        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text: the title with any location, museum and artifact in parentheses, then the
     * address of a remote item; a track with no title falls back to its address. The result is
     * always passed through the listening_to format string, even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String location = item.location;
                final String museum = item.museum;
                final String artifact = item.artifact;
                final boolean hasLocation = ((location != null) && (location.length() > 0));
                final boolean hasMuseum = ((museum != null) && (museum.length() > 0));
                final boolean hasArtifact = ((artifact != null) && (artifact.length() > 0));

                // Title "T", location "L", no museum and artifact "X" give "T (L, X)"; with only a
                // museum "M" the result is "T (M)".
                if (hasLocation || hasMuseum || hasArtifact) {
                    title += " (";
                    if (hasLocation) {
                        title += location;
                        if (hasMuseum) {
                            title += ", " + museum;
                        }
                        if (hasArtifact) {
                            title += ", " + artifact;
                        }
                    } else if (hasMuseum) {
                        title += museum;
                        if (hasArtifact) {
                            title += ", " + artifact;
                        }
                    } else if (hasArtifact) {
                        title += artifact;
                    }
                    title += ")";
                }
                // A remote item's address follows after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                final String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Handles the player bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // With a connected service, play hands it this playlist and starts the current
                    // track, or track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the list's selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and names the new mode in a
                // toast.
                final Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a spinning progress bar; while the menu does not exist the
     * request is remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Brings the player bar in line with the service: a prepared track of this playlist sets the
     * bar's range, title, times and the once-a-second updater; any other case disables and resets
     * the bar, stops the blink and redraws the list.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when titleView was cleared, as
                    // playTrackAt does, or when no real title is shown yet.
                    if ((titleView == null) ||
                            (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int seekMax = audioService.getDuration();
                    if (seekMax != -1) {
                        setTotalTime(TimeFormatter.format(seekMax));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater is started only while playing; progressUpdater then keeps itself
                    // going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service still plays
                                // this playlist; the time label follows the thumb either way.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn to match the reset bar.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause when playing and this playlist is the service's, play otherwise; exactly one of
     * the two is visible when both exist.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the shuffle indicator: primary when shuffle is on, secondary otherwise. The on case
     * keeps the current drawable and only recolors it.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own drawable; ONE_TRACK and ALL_TRACKS end up in the primary color, OFF
     * and anything else in the secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Caches the view on first use; does nothing when the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed time.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state and the no-track checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The running flag keeps a second call from posting the blink twice; the first toggle comes
     * after one interval.
     */
    private void startTimeBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.intervalMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Leaves the elapsed time visible, whichever phase the blink was in.
     */
    private void stopTimeBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.handler.removeCallbacks(progressBlinker.runnable);
            progressBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the track the service is on selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds no playlist, the comparison and index search are skipped and
            // the new playlist is handed over as is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                // same stays true when the activity's playlist is the service's object or matches
                // it in every listed field; any difference leads to the index search below.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.orderMode, current.orderMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(servicePlaylist.status, current.status)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist not equivalent to the new one is left alone and nothing
                    // is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        // The service's own index is kept when it points at the item the service
                        // is playing. Otherwise the new playlist is searched for an equal item,
                        // then for the same URI ignoring case; a service on "a.mp3" at index 3
                        // finds it at index 5 of the new list. -1 means not found.
                        if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem: {
                                    if ((newPlaylist.items != null) && (currentItem != null)) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if ((newPlaylist.items != null) && (uri != null)) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // Only a valid index is applied to the new playlist.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty, so leaving the screen by Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives ringtone results; both actions are matched and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the list's
     * playlist, a missing saved file starts an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so against the old one: true when the
                // service has no playlist or an equivalent one.
                final boolean alreadyPlayingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // Modes stored by the user override those in the loaded file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Playlist retrieved from the PlaylistManager's static field
                Playlist loadedPlaylist = Audio502790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // The service is given the new playlist first, keeping its current track
                    // selected.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // Saved again through the manager with the applied modes.
                    savePlaylistState();
                    // A service that had no playlist or this one is given the new object with its
                    // error count reset.
                    if (alreadyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();
                    startCacheRefresh();
                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist has been saved, so expand it from the resources
                expandPlaylist();
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean alreadyPlayingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Playlist retrieved from the PlaylistManager's static field
                Playlist loadedPlaylist = Audio502790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // Unlike the load path, nothing is saved here, since expandPlaylist asked the
                    // manager to save after expanding, and the player bar is not refreshed.
                    if (alreadyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    startCacheRefresh();
                }
                // The spinner ends whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do in this case
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.Audio502790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // See if there's a status value in the intent
                final String statusValue = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status string names no PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // Saving and loading errors change nothing on screen; only an expansion
                        // error stops the spinner.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts on the player bar and the list, but only while the service plays
     * this playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore the message
                return;
            }
            if ("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.STATE");
                intent.getIntExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or names no state.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows from the preparing state onward.
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // A real title is blanked on stop; the no-track text is left as is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // A full refresh sets range, title and times for the new track.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Each state change that reaches here redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlaying = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.NOW_PLAYING_TEXT");
                String titleBarText;
                // Empty text shows the no-track placeholder; while stopped, a real title is
                // blanked instead of replaced.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    titleBarText = nowPlaying;
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                titleBarText = "";
                            }
                        }
                    }
                } else {
                    titleBarText = getString(R.string.no_track);
                }
                setTrackTitle(titleBarText);
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do in this case
            } else if ("com.lannotra.murottal.mohamed.refaat.mp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                final String errorMessage = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache map has loaded: reconcile it with the files and the player.
            startCacheRefresh();
        }
    }

    /** Runs CacheRefreshTask, in place of one still running; it needs both the playlist and the cache map. */
    private void startCacheRefresh() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        // activity is set before execute, since both callbacks read it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the cache map with the files on storage and with the player's current track, off
     * the main thread, then redraws the list if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio502790 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changedResult = (Boolean) result;
            // A cancelled scan does not touch the list.
            if (!isCancelled()) {
                if (changedResult.booleanValue() && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Does nothing until both the playlist and the cache map are available.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since only file existence is checked.
                final boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                final boolean isConnected = NetworkUtils.isAvailable();

                AudioItem playingItem;

                if (activity.audioService != null) {
                    // When the service plays another playlist, no row of this list is treated as
                    // playing.
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isServicePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    // Check the cache state of every item in the playlist
                    final int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            // URIs are compared after normalizeUri and ignoring case.
                            boolean audioPlaying = (playingItem != null) && (item.uri != null) &&
                                    (playingItem.uri != null) &&
                                    (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri)));

                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // A cached item whose file is gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = isStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists());
                                    if (!fileExists) {
                                        // File is gone; reset cache flag
                                        activity.audioCacheService.setCacheFlag(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A finished download not yet flagged is flagged when its file
                                    // exists and reset to NONE when not; either way the row
                                    // changes.
                                    boolean fileExists = isStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Queue new downloads
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are handed to the download queue again while the
                                // network is up.
                                if ((isConnected) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING))
                                        && ((!isServicePlaylist) || (!audioPlaying))) {
                                    // A row still marked playing or streaming that is not the
                                    // player's current item is marked STOPPED.
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This step
                            // runs even for items not in the cache map.
                            if (isServicePlaylist && audioPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    // See which type of player the audio service is using
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached file flags are checked
                    final int size = activity.playlist.size();
                    // Same file checks as above, with no queueing and no play statuses.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    boolean fileExists = isStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists());
                                    if (!fileExists) {
                                        // File is gone; reset cache flag
                                        activity.audioCacheService.setCacheFlag(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = isStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            ((cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                    new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
