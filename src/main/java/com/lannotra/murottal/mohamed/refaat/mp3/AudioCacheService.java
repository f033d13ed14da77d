/*
 * Tracks which audio URIs have been downloaded to local files, using a current AudioCacheMap plus
 * a static registry of maps keyed by cache-file name. The work runs in separate services:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four inner receivers
 * take their results over LocalBroadcastManager and re-broadcast them as AudioCache.broadcast
 * actions for the rest of the app. lastUpdateTime and lastSaveTime decide whether the current map
 * has unsaved changes. pendingSaveName and pendingLoadName block a repeat save or load of a name
 * already in flight. pendingSet and activeDownloads count downloads so that the last one to end
 * saves the map and drops the foreground notification.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by action intents in onStartCommand, and as a bound
 * service reached through ServiceBinder. All receiver callbacks and public methods read and write
 * the same instance fields.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
	/**
	 * Static, so it outlives any one service instance. putCache creates it lazily as a
	 * ConcurrentHashMap. Until then, getCache and findCachedPath treat it as empty.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;
	/**
	 * One SharedPreferences file holds two kinds of key: "notfound_" + cache name and "position_"
	 * + track URI.
	 */
	private static final String PREFS_FILE = "AudioCacheService";
	/**
	 * Stamped whenever a status changes or a load merges state. hasPendingChanges compares it with
	 * lastSaveTime.
	 */
	private long lastUpdateTime;
	/**
	 * Taken from the TIMESTAMP extra of a SAVED result, which is the time the save was started,
	 * not the time it finished.
	 */
	private long lastSaveTime;
	/**
	 * URIs whose download this service started or saw reported as DOWNLOADING. It is created
	 * lazily and set back to null each time it empties, so every reader checks for null first.
	 */
	private Set<String> pendingSet;
	/**
	 * "" means no save is in flight. A result broadcast counts only if its FILENAME equals this
	 * value.
	 */
	private String pendingSaveName;
	/**
	 * "" means no load is in flight. startLoader drops a request for the same name while that load
	 * runs.
	 */
	private String pendingLoadName;
	/**
	 * A name to load once the running save ends. The saver receiver starts it on SAVED, CANCELLED
	 * or ERROR and then clears it.
	 */
	private String queuedName = "";
	/**
	 * Name of the cache file that currentCache belongs to. It is the fallback FILENAME for
	 * SAVE_CACHE and LOAD_CACHE and the tag put on each download this service starts.
	 */
	String currentName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download actually started. Each end handler lowers it and clamps it at 0.
	 * Reaching 0 triggers saveIfDirty and stopForeground.
	 */
	private int activeDownloads;

   /**
    * Given to every map this service creates or adopts. It turns a map-level delete result into a
    * DELETED broadcast or an ERROR broadcast carrying the failing path.
    */
   private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
      public final void onDeleteResult(String uri, String path, boolean deleted)
      {
         if (deleted)
         {
            broadcastDeleted(uri, path);
         } else
         {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
         }
      }

   };

   /**
    * Built in the field initializer, before onCreate runs. onCreate replaces it only if it is null
    * or the shared EMPTY map.
    */
   AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

   /**
    * Every status change counts as an unsaved edit. The callback stamps lastUpdateTime, broadcasts
    * STATUS_CHANGE with the enum name and the key, and then forwards to statusListener if one is
    * set.
    */
   private StatusListener statusCallback = new StatusListener() {
       public final void onStatusChanged(String cacheName, CacheItem.CacheStatus status)
       {
           lastUpdateTime = System.currentTimeMillis();
           Intent broadcast = new Intent();
           broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.STATUS_CHANGE");
           broadcast.addCategory("android.intent.category.DEFAULT");
           broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.STATUS", status.name());
           broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILE", cacheName);
           broadcastManager.sendBroadcast(broadcast);
           if (statusListener != null) statusListener.onStatusChanged(cacheName, status);
       }
   };

	/**
	 * Order matters. broadcastManager must exist before receivers are registered or any status
	 * change broadcasts. NetworkUtils.context must be set before startDownload or deleteCachedFile
	 * call NetworkUtils.isAvailable().
	 */
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.context = getApplicationContext();
		// Runs at creation, before startDownload first asks currentCache for its directory.
		AudioCacheMap.setDirectory(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Android 8.0 and later need a notification channel. Its id "audio_cache" is the one
		// getNotificationBuilder uses for the download notification. Low importance, secret on the
		// lock screen, and no badge, lights or vibration keep it quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// EMPTY is compared by identity. Any other existing map is kept as it is.
		if(currentCache ==null || currentCache == AudioCacheMap.EMPTY)
			{
			currentCache = new AudioCacheMap(deleteListener);
		}
		// Without this, status changes on the map would neither stamp lastUpdateTime nor reach
		// STATUS_CHANGE listeners.
		currentCache.statusListener = statusCallback;
		// Each receiver is registered only while its field is null. onDestroy unregisters it and
		// nulls the field, so each receiver is registered at most once per instance.
		if(downloaderReceiver == null)
 		{
			// Each action listed here has a matching branch in FileDownloaderReceiver.onReceive.
			// An action left out of the filter would never arrive.
			final IntentFilter downloaderFilter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.PROGRESS");
 			downloaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.ERROR");
	      downloaderFilter.addCategory("android.intent.category.DEFAULT");
 			downloaderReceiver = new FileDownloaderReceiver();
		if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if(saverReceiver == null)
		{
            final IntentFilter saverFilter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Starts the "no save in flight" state once the saver's results can be received.
			pendingSaveName = "";
            }
		}
		if(loaderReceiver == null)
		{
            final IntentFilter loaderFilter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			pendingLoadName = "";
            }
		}
		if(updaterReceiver == null)
		{
            // The updater reports here after it records a finished download in a cache file that
            // was not the current one.
            final IntentFilter updateFilter = new IntentFilter("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updateFilter);
		}
	}
	/**
	 * Dispatches on the intent's action. START and SET_ITEM do nothing. START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless new intents are pending.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.START"))
		{
		} else if(action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.SAVE_CACHE"))
				{
					String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
					// Example: FILENAME missing and currentName "a" gives a save of "a". If both
					// are empty, filename stays empty or null and startSaver ignores it.
					if((filename==null || filename.length() == 0) && (currentName != null && currentName.length() >0))
						filename = currentName;
					boolean onlyIfEdited = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ONLY_IF_CHANGED", false);
					// With ONLY_IF_CHANGED set, the save runs only when lastUpdateTime >
					// lastSaveTime. Without it, the save always runs.
					if (!onlyIfEdited || hasPendingChanges()) saveFile(filename);
				} else if(action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.LOAD_CACHE"))
						{
							String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
							if((filename==null || filename.length() == 0) && (currentName != null && currentName.length() >0))
								filename = currentName;
							// Same fallback as SAVE_CACHE. An empty result is ignored by
							// startLoader.
							startLoader(filename);
						} else if( action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.SET_ITEM"))
							{
							} else if(action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DOWNLOAD"))
									{
										String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
										boolean overwrite = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.OVERWRITE", false);
										boolean autoplay = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", false);
										PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY_INTENT");
										// With OVERWRITE false, a file already on disk is answered
										// with ALREADY_IN_CACHE and is not downloaded again.
										startDownload(fromUri, overwrite, autoplay, autoplayIntent);
									} else if(action.equals("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.action.DELETE"))
											{
												String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
												deleteCachedFile(fromUri);
											}
		return START_NOT_STICKY;
	}
	/**
	 * Receivers are unregistered first, so no late result touches the map while it is handed off.
	 */
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is nulled, or startSaver would get null and skip the save.
		// startSaver registers the map under currentName, so it stays reachable through getCache
		// after this service lets go of it.
		saveIfDirty();
		if(currentCache !=null) 
			{
			// Detaching both listeners stops a map still held in the static registry from calling
			// back into the destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		};
		currentCache = null;
		super.onDestroy();
	}
	/**
	 * Saves under currentName only when hasPendingChanges says so. An empty currentName makes
	 * startSaver do nothing.
	 */
	private void saveIfDirty()
	{
		if (hasPendingChanges()) 
		{
			startSaver(currentName, currentCache);
		}
	}
	/**
	 * Saves the current map under any given name, even one other than currentName, without
	 * checking for changes.
	 */
	final void saveFile(String filename)
	{
		startSaver(filename, currentCache);
	}
	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already in flight. It
	 * registers the map under the name, then starts AudioCacheSaver as a foreground service with
	 * FILENAME and the start TIMESTAMP.
	 */
	private void startSaver(String name, AudioCacheMap cache)
	{
		if(name != null && name.length() >0)
		{
			if(cache != null){
				// A repeat request for the same name is dropped, not queued. A request for a
				// different name overwrites pendingSaveName, so the earlier save's result no
				// longer matches and the receiver ignores it.
				if (name.equals(pendingSaveName)) return;
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(name, cache);
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", name);
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP", System.currentTimeMillis());
				pendingSaveName = name;
				ContextCompat.startForegroundService(this,intent);
			}
		}
	}
	/**
	 * Same guards as startSaver, but there is no map to register and the loader is started with
	 * plain startService. Starting a queued name clears queuedName so it is not loaded twice.
	 */
	final void startLoader(String name)
	{
		if(name != null && name.length() >0)
		{
			if (name.equals(pendingLoadName)) return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", name);
			pendingLoadName = name;
			startService(intent);
			if(name.equals(queuedName)) queuedName = "";
		}
	}
	/**
	 * A null cache removes the entry for the name, and an empty or null name is ignored. A later
	 * put under the same name replaces the earlier map.
	 */
	public static void putCache(String name, AudioCacheMap cache)
	{
		if(name != null && name.length() >0)
		{
			if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			if(cacheRegistry != null) 
			{
			if(cache != null) cacheRegistry.put(name, cache);
			else cacheRegistry.remove(name);
			}
		}
	}
	
	
	/**
  * Get the cached AudioCacheMap
  * 
 * @return AudioCacheMap, or null if none is registered under this name
 */
public static AudioCacheMap getCache(String name)
	{
		// Returns null for an empty or null name and before any map has been registered.
		if(name != null && name.length() >0)
		{
			if(cacheRegistry != null) return cacheRegistry.get(name);
		}
		return null;
	}
	/**
	 * Open a named cache
	 * 
	 * @param merge merge the current cache into an already registered one
	 */
	final void selectFile(String name, boolean merge)
	{
		// When no map is registered under the name, a fresh empty map becomes current and is
		// registered at once, and the loader is started to fill it. When LOADED later arrives for
		// currentName, selectFile runs again and finds that registered entry.
		AudioCacheMap cache = getCache(name);
		if(cache == null)
		{
			currentCache = new AudioCacheMap(deleteListener);
			currentCache.statusListener = statusCallback;
			putCache(name, currentCache);
			startLoader(name);
		} else
		{
			// An adopted map may still carry another instance's listeners, so both are re-pointed
			// at this service.
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			// With merge set, the old current map is merged into the registered one, which then
			// becomes current. Merging a map into itself is skipped.
			if(merge && currentCache != null && cache != currentCache) cache.merge(currentCache);
			currentCache = cache;
		}
		// Set in both branches, after currentCache has been swapped, so the name and the map stay
		// paired.
		currentName = name;
	}
	/**
	 * Example: a status change at 1000 after a save started at 900 gives true. A save started at
	 * 1200 with no later change gives false. Both fields start at 0, so a new instance reports no
	 * changes until its first update.
	 */
	private boolean hasPendingChanges()
	{
		if(lastUpdateTime > lastSaveTime)return true; 
		else return false;
	}
	/**
	 * Set semantics, so adding the same URI twice keeps one entry.
	 */
	private void addPending(String key)
	{
		if(pendingSet == null) pendingSet = new ArraySet<String>();
		pendingSet.add(key);
	}
	final boolean isPending(String key)
	{
		// Returns false while pendingSet is null, which is its state whenever no download is
		// tracked.
		return pendingSet != null && key != null && pendingSet.contains(key);
	}
	/**
	 * Queue download without "overwrite" option
	 * 
	 * @param uri source
	 * @return download (at least queued) OK
	 */
	public final boolean queueDownload(String uri)
	{
		return startDownload(uri, false, false, null);
	}
   /**
    * Built once and reused. Every later setContentText or setProgress changes this shared builder,
    * so each build carries the most recent text and progress.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
		if(notificationBuilder == null) 
			{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
		    	.setContentTitle(getString(R.string.status_downloading))
		    	.setCategory(Notification.CATEGORY_SERVICE)
			   .setSmallIcon(android.R.drawable.stat_sys_download)
			   .setTicker("")
			   .setOnlyAlertOnce(true)
			   .setOngoing(true)
			   .setShowWhen(false);
			}
		return notificationBuilder;
   }
   
	/**
	 * Queue download with all flags
	 * 
	 * @param uri source
	 * @param overwrite always download, even if already in cache
	 * @param autoplay autostart when download finishes
	 * @param autoplayIntent sent when download finishes
	 * @return download (at least queued) OK
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Returns true at once for a URI already pending, so a repeat request neither starts a
		// second download nor raises activeDownloads.
		if(isPending(uri)) return true;
		// Returns false when no map is current or the URI is null or empty.
		if(currentCache != null && uri != null && uri.length() > 0)
		{
			// A map entry marked downloaded counts only if its file still exists. If the file is
			// missing, control falls through and the URI is downloaded again.
			if(!overwrite && currentCache.isDownloaded(uri))
			{
				String cachedPath = currentCache.getPath(uri);
				File cachedFile = new File(cachedPath);
				if(cachedFile.exists())
				{
					// Setting READY fires statusCallback, which stamps lastUpdateTime and
					// broadcasts STATUS_CHANGE before ALREADY_IN_CACHE is sent.
					currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
					Intent broadcast = new Intent();
					broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", uri);
					broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(broadcast);
					return true;
				}
			}
			// With no network, returns false and leaves the entry's status unchanged.
			if(NetworkUtils.isAvailable())
			{
				currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				// The boolean from mkdirs is ignored, since it is false when the directory already
				// exists.
				File filesDir = new File(currentCache.getDirectory());
				filesDir.mkdirs();
				// The new path is stored on the entry before it is read back for TO_PATH, so the
				// map and the downloader agree on the file.
				String path = currentCache.createPath(uri);
				currentCache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", uri);
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", currentCache.getPath(uri));
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache name current right now. If currentName changes
				// before the download finishes, the DOWNLOADED handler sends the result to
				// AudioCacheUpdater for this name.
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUDIO_CACHE_FILENAME", currentName);
				long stamp = System.currentTimeMillis();
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP", stamp);
				if(autoplayIntent != null) intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always gets OVERWRITE false. The overwrite parameter only decides
				// whether the already-in-cache check above runs.
				intent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.UNACCEPTABLE_MIME_TYPES", list);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Counted only for a download that is started. The receivers lower the count as
				// downloads end.
				activeDownloads++;
				// All downloads share one notification id, so each new download reuses the one
				// foreground notification and PROGRESS updates replace its content.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// Marked pending only after the downloader has been started. The early isPending
				// check then stops duplicates.
				addPending(uri);
				return true;
			}
		}
		return false;
	}
	/**
	 * Acts only when a map is current, the URI is non-empty, the network is available and the
	 * entry is marked downloaded. It returns true then, even before an asynchronous delete has
	 * finished.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		if(currentCache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && currentCache.isDownloaded(uri))
		{
			final String path = currentCache.getPath(uri);
			if(path != null && path.length() > 0)
			{
				File file = new File(path);
				// When the file is already gone, the entry's flags are reset at once and no
				// broadcast is sent.
				if(file.exists())
				{
					// Kept for the callback: onDestroy clears currentCache while a delete may still run.
					final AudioCacheMap cache = currentCache;
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						public void onDeleted(boolean deleted)
						{
							if(deleted)
							{
								// Clearing the downloaded flag and setting READY stamps
								// lastUpdateTime through statusCallback, so the change is saved
								// later.
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, CacheItem.CacheStatus.READY);
                          broadcastDeleted(uri, path);
							} else
							{
                          broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}

					});
					deleteTask.execute(new String[] {
							path
							});
				} else
				{
					currentCache.setDownloaded(uri, false);
					currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		} else
		{
			return false;
		}
	}
	/**
	 * Falls back to CacheItem.empty() when no map is current, as after onDestroy.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		if(currentCache != null) return currentCache.getItem(uri);
		return CacheItem.empty();
	}
	/**
	 * This and the accessors below pass straight through to currentCache and return a neutral
	 * value (false or "") when it is null.
	 */
	public final boolean hasItem(String uri)
	{
		if(currentCache != null) return currentCache.contains(uri);
		return false;
	}
	public final boolean isInCache(String uri)
	{
		if(currentCache != null) return currentCache.isDownloaded(uri);
		return false;
	}
	public final void setCacheFlag(String uri, boolean in)
	{
		if(currentCache != null) currentCache.setDownloaded(uri, in);
	}
	public final void setProgress(String uri, int progress)
	{
		if(currentCache != null) currentCache.setProgress(uri, progress);
	}
	public final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		if(currentCache != null) currentCache.setStatus(uri, status);
	}
	public final String getCachePath(String uri)
	{
		if(currentCache != null) return currentCache.getPath(uri);
		return "";
	}
	/**
	 * Each bind gets a new ServiceBinder wrapping this instance, which in-process clients use to
	 * call the public methods directly.
	 */
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	// Listener notified of status changes
	private StatusListener statusListener;
	//--broadcasts
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastLoaded(String name)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", name);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastCancelled(String name)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", name);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcast = new Intent();
	  broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.DELETED");
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
	  broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", toPath);
	  broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, for failures without a name or text.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
	  broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.ERROR");
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILE", "");
	  broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Used when a delete fails. FILE carries the URI and ERROR_MESSAGE a localized text holding
	 * the path.
	 */
	final void broadcastErrorMessage(final String cacheName, final String error)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILE", cacheName);
		broadcastManager.sendBroadcast(broadcast);

	}
	/**
	 * Stores a true flag under "notfound_" + name. apply() writes to disk in the background, while
	 * later reads through this SharedPreferences object already see the flag.
	 */
	private static void markNotFound(Context context, String name)
	{
		if (name != null && name.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Resume positions of tracks by URI, kept beside the not-found marks. AudioService stores a
	 * track's position when it pauses or stops it, and seeks to it when it plays the track again.
	 */
	final void savePlaybackPosition(String uri, int millis)
	{
		savePlaybackPosition(this, uri, millis);
	}

	/**
	 * A null URI is ignored. Each URI has one slot, so a new position replaces the old one.
	 */
	static void savePlaybackPosition(Context context, String uri, int millis)
	{
		if (uri != null)
		{
			context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE).edit().putInt("position_" + uri, millis).apply();
		}
	}

	/**
	 * Returns 0 when nothing was stored, which means play from the start.
	 */
	static int getPlaybackPosition(Context context, String uri)
	{
		return context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE).getInt("position_" + uri, 0);
	}

	/** The downloaded copy of a track in any registered cache, or null when there is none on disk. */
	static String findCachedPath(String uri)
	{
		// Scans maps in the registry's iteration order, which is not fixed. The first map that
		// marks the URI downloaded and whose file exists wins.
		if (cacheRegistry != null && uri != null)
		{
			for (AudioCacheMap cache : cacheRegistry.values())
			{
				String path = cache.getPath(uri);
				if (cache.isDownloaded(uri) && new File(path).exists()) return path;
			}
		}
		return null;
	}

	/**
	 * True only for a name that markNotFound has flagged. An empty name gives false.
	 */
	static boolean isMarkedNotFound(Context context, String name)
	{
		if (name.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
			if (preferences != null) return preferences.getBoolean("notfound_" + name, false);
		}
		return false;
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so this handler never runs at the same
	 * time as the other receivers or the service's main-thread methods.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{

		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUDIO_CACHE_FILENAME");
			// A result belongs here if its tag matches the current cache name, or if the current
			// map already has an entry for the URI.
			boolean currentDownload = filename!=null && filename.equals(currentName);
			if("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				// Also adds the URI to pendingSet, so a download that another component started is
				// still counted when it ends.
				if(fromUri != null && fromUri.length() > 0 && (currentDownload || currentCache.contains(fromUri))){
					String toPath = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// Marks the entry downloaded and DOWNLOADED, then fires the autoplay
					// PendingIntent if one came with the download. A cancelled PendingIntent is
					// ignored.
					if(currentDownload || currentCache.contains(fromUri)){
						String toPath = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH");
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if(intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", false))
							{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
								{
								try {autoplayIntent.send();}
									catch (PendingIntent.CanceledException e) {};
								}
							}
						// Worked out before the URI is removed from pendingSet, because isPending
						// would return false afterwards.
						boolean changePending = currentDownload || isPending(fromUri);
						if(pendingSet!=null)
						{
							pendingSet.remove(fromUri);
							if(pendingSet.isEmpty()) pendingSet = null;
						}
						// on download complete
						broadcastDownloaded(fromUri, toPath);
						// Only downloads tagged current or still pending lower the counter. At 0
						// the map is saved if dirty and the foreground notification is removed.
						if(changePending)
						{
							activeDownloads--;
							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
					// Runs separately from the block above. A download tagged for another cache
					// name goes to AudioCacheUpdater even when the current map also holds the URI.
					if(currentDownload){
					} else
					{
						String toPath = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH");
						// record the download in the cache file it belongs to
						if(filename != null && !filename.isEmpty() && toPath != null && !toPath.isEmpty())
						{
						Intent saver = new Intent("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT.
						// The updater receiver below reads these, together with KEY and PATH, from
						// the SAVED result.
						if(intent != null) saver.putExtras(intent.getExtras());
						saver.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUDIO_CACHE_FILENAME", filename);
						saver.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.KEY", fromUri);
						saver.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,saver);
						}
					}
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (currentDownload || currentCache.contains(fromUri)))
				{
					long bytesReceived = intent.getLongExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PROGRESS_BYTES", 0L);
					long bytesToDownload = intent.getLongExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TOTAL_BYTES", 0L);

					String displayPath = "";
					String path = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH");
					if(path != null)
					{
						// Keeps the text after the last '/' or, failing that, the last '\\'.
						// Example: "/data/files/abc.mp3" gives "abc.mp3"; a path with no separator
						// is shown whole.
						int i = path.lastIndexOf('/');
						if(i < 0) i = path.lastIndexOf('\\');
						if(i >= 0) displayPath = path.substring(i + 1);
						else displayPath = path;
					}
					Notification notification = getNotificationBuilder().setContentText(displayPath).setProgress((int)bytesToDownload, (int)bytesReceived, false).build();
					// Notifying with the id used by startForeground updates the existing
					// foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (currentDownload || currentCache.contains(fromUri)))
				{
					// Sets CANCELLED, then lowers the counter only for a download tagged current
					// or still pending, as in the DOWNLOADED branch.
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					if(currentDownload || isPending(fromUri))
					{
						if(pendingSet!=null)
						{
							pendingSet.remove(fromUri);
							if(pendingSet.isEmpty()) pendingSet = null;
						}
						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (currentDownload || currentCache.contains(fromUri)))
				{
					// Sets ERROR and re-broadcasts an ERROR, then lowers the counter on the same
					// terms as the other end branches.
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					// analyze received error details
					String errorMessage = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(broadcast);
					} else
					{
						broadcastError();
					}
					if(currentDownload || isPending(fromUri)){
						if(pendingSet!=null)
						{
							pendingSet.remove(fromUri);
							if(pendingSet.isEmpty()) pendingSet = null;
						}
						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Results count only when FILENAME equals pendingSaveName, so the outcome of a superseded save
	 * is ignored. Every outcome that counts clears pendingSaveName and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				
				if(filename != null && filename.equals(pendingSaveName))
				{
					// The save's start time, so changes made while the save was in flight still
					// count as unsaved.
					lastSaveTime = intent.getLongExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP", 0L);
					Intent broadcast = new Intent();
					broadcast.setAction("com.lannotra.murottal.mohamed.refaat.mp3.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					pendingSaveName = "";
					if(queuedName != null && queuedName.length() >0)
						{
						// The queued load starts only after the save ends, so it does not run
						// against the file while that file is being written.
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveName))
				{
					broadcastCancelled(filename);
					pendingSaveName = "";
					if(queuedName != null && queuedName.length() >0)
						{
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
			// An error still ends the save in flight and lets the queued load go ahead, the same
			// as SAVED and CANCELLED.
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveName))
				{
					broadcastError();
					pendingSaveName = "";
					if(queuedName != null && queuedName.length() >0)
						{
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
		}

		public AudioCacheSaverReceiver()
		{
		}
	}
	/**
	 * Handles loader results. MERGE_AND_DELETE tells the two LOADED modes apart and keeps
	 * merge-and-delete failures from reaching listeners as load errors.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						boolean deleted = false;
						//replace current cache
						if(filename != null && filename.length() > 0 && !filename.equals(currentName))
						{
							AudioCacheMap cache = getCache(filename);
							if(cache != null)
							{
								cache.deleteListener = deleteListener;
								cache.statusListener = statusCallback;
								if(cache != currentCache && currentCache != null) cache.merge(currentCache);
								currentCache = cache;
								// Registers the merged map under currentName so later getCache and
								// save calls for that name find it.
								putCache(currentName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the other cache file is deleted.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The delete result is ignored. The name is marked not found
									// and unregistered whether or not the delete succeeds.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										public void onDeleted(boolean flag)
										{

										}

									});
									deleteTask.execute(new String[] {
											path
											});
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);
								deleted = true;
							}
						}
						if(deleted)
						{
							// Stamping the update time makes hasPendingChanges true, so the merged
							// state is written by the next save.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentName))
					{
						selectFile(filename, true);
						if(filename.equals(queuedName)) queuedName = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						pendingLoadName = "";
					}
					// Cleared for any load of this name, whichever branch ran, so a later load of
					// it is no longer blocked.
					if(filename.equals(pendingLoadName)) pendingLoadName = "";
				}
			}
			// Only the load in flight is reported as cancelled. Results for other names are
			// ignored.
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				if(filename != null && filename.equals(pendingLoadName))
				{
					broadcastCancelled(filename);
					pendingLoadName = "";
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.MERGE_AND_DELETE", false);
				// In merge-and-delete mode, a missing file is just marked not found and no error
				// is broadcast.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				} else if(filename != null && filename.equals(pendingLoadName))
				{
					broadcastError();
					pendingLoadName = "";
				}
			}
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete && filename != null && filename.equals(pendingLoadName))
				{
					broadcastError();
					pendingLoadName = "";
				}
			}
		}

		public AudioCacheLoaderReceiver()
		{
		}
	}
	/**
	 * Results from AudioCacheUpdater, which records downloads in cache files other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PATH");
					// on download complete
					boolean autoplay = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY", false);
					// Fires the autoplay intent copied from the original download. A cancelled
					// PendingIntent is ignored.
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try {autoplayIntent.send();}
							catch (PendingIntent.CanceledException e) {};
						}
					}
					// A still-pending key is removed and counted down, and the last one saves and
					// drops the notification. Either branch broadcasts DOWNLOADED.
					if(isPending(key)){
						if(pendingSet!=null)
						{
							pendingSet.remove(key);
							if(pendingSet.isEmpty()) pendingSet = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads<=0)
						{
							activeDownloads = 0;
							saveIfDirty();
							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			// CANCELLED and ERROR send no broadcast. They only release a pending key and lower the
			// counter on the same terms as SAVED.
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.KEY");
				if(key != null && key.length()>0 && isPending(key)){
					if(pendingSet!=null)
					{
						pendingSet.remove(key);
						if(pendingSet.isEmpty()) pendingSet = null;
					}
					activeDownloads--;
					if(activeDownloads<=0)
					{
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}
			// Same handling as CANCELLED, with the same clamp at 0 before saveIfDirty and
			// stopForeground.
			if("com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.KEY");
				if(key != null && key.length() >0 && isPending(key)){
					if(pendingSet!=null)
					{
						pendingSet.remove(key);
						if(pendingSet.isEmpty()) pendingSet = null;
					}
					activeDownloads--;
					if(activeDownloads<=0)
					{
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
					}
			}
		}

		public AudioCacheUpdaterReceiver()
		{
		}
	}
}
