/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING when a fetch starts, PROGRESS while it runs, and DOWNLOADED,
 * CANCELLED or ERROR at the end. Each broadcast carries a copy of the request's extras plus the
 * source URI. A CANCEL action is matched on the main thread in onStartCommand. A match sets the
 * shared cancelled flag on the service and on the live ProgressBroadcaster, and the worker sees it
 * through onProgress and again after the fetch returns. A Wi-Fi lock is held while each fetch
 * runs.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService{
	/**
	 * Source URI and timestamp of the current download. The worker thread writes them and
	 * onStartCommand reads them on the main thread to match cancel requests, so they are volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and cleared at the start of each download.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the current fetch; the fetch polls its own cancelled flag through onProgress.
	 */
	ProgressBroadcaster downloadListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags stops a running fetch at its next progress callback when the service
		// is destroyed.
		cancelled = true;
		if (downloadListener != null) {
			downloadListener.cancelled = true;
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP", 0);
				// A cancel request older than the current download is ignored
				boolean notOlder = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A cancel without FROM_URI stops whatever is running, while one with a URI must
				// match the current URI. Example: with a current timestamp of 2000, a cancel
				// stamped 1500 is ignored, and one stamped 0 or 2500 is accepted.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notOlder)) {
					cancelled = true;
					if (downloadListener != null) {
						downloadListener.cancelled = true;
					}
					// The service is not stopped: that would drop the downloads queued behind
					// this one. The worker reports CANCELLED once the fetch has stopped.
				}
			}
		}

		// Every intent, cancels included, goes to the superclass, which queues it for
		// onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand; it also reaches the queue and must not be
		// taken for a download.
		if ("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Each download starts uncancelled; a cancel of the previous one must not end this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so a request without it replaces an existing file.
		boolean overwrite = intent.getBooleanExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Blocks this worker thread until the fetch ends. A null result means the fetch failed and
		// ERROR was already broadcast.
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The flag is checked before the file, so a cancelled fetch reports CANCELLED even when
		// downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (file != null) {
			String filePath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// The request's extras are copied first so the receiver can tell which request
				// finished. FROM_URI and TO_PATH are then replaced by the URI and the resolved
				// absolute path.
				broadcastIntent.putExtras(intent.getExtras());
			}

			broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", filePath);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory as target gets a file name derived from the URI by URLUtil.guessFileName;
		// the IllegalArgumentException is not caught in this class.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// With overwrite off, an existing file is returned without a fetch, and onHandleIntent
		// reports it as DOWNLOADED with no DOWNLOADING or PROGRESS broadcast.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager.WifiLock wl = null;
		try {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wl != null) {
				// The lock is not reference counted, so the single release in finally frees it. An
				// acquire that throws UnsupportedOperationException is logged and the download
				// goes on without the lock.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String filePath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}

			broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TO_PATH", filePath);

			broadcastManager.sendBroadcast(broadcastIntent);

			// The listener gets its own copy of the request intent for its PROGRESS broadcasts.
			downloadListener = new ProgressBroadcaster(fromUri, new Intent(intent));
			// A cancel that came before the listener existed still stops the fetch.
			downloadListener.cancelled = cancelled;
			FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, downloadListener);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on success, on IOException and on any other exception, so the lock is released
			// when the fetch ends.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}

		return null;
	}

	/**
	 * Bridges FileFetcher callbacks to PROGRESS broadcasts and hands the cancel flag back to the
	 * fetch.
	 */
	private final class ProgressBroadcaster implements FileFetcher.TransferListener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		/**
		 * Written on the main thread by onStartCommand and onDestroy, and read on the worker
		 * thread in onProgress.
		 */
		boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Returns 5% of the total size, but at least 2 MiB. A 100 MiB file gives 5 MiB, a 10
			// MiB file gives 0.5 MiB raised to 2 MiB, and a total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);				
			}

			// The cancel flag goes back to the fetcher, and once it is set no further PROGRESS
			// broadcasts are sent.
			return cancelled;
		}
	}

	/**
	 * Each broadcast helper builds a fresh intent from the request's extras and then adds its own
	 * keys, which override any extra of the same name.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used both for missing parameters and for IOException; error is null when the exception
	 * carries no message.
	 */
	private void broadcastError(String fromUri, String error, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lannotra.murottal.mohamed.refaat.mp3.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.ERROR_MESSAGE", error);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
