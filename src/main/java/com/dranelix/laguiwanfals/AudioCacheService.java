/*
 * Keeps an in-memory audio cache map for one named cache file at a time and drives background
 * services that load it, save it, download audio into it and record downloads made for other cache
 * files. Start commands and public methods trigger work in AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater, and inner receivers handle their local broadcasts and
 * update the cache, the pending-download set and the foreground counter. The static cacheMaps
 * table hands maps to and from the loader and saver by file name, so a map must be registered
 * before those services run. Status changes stamp lastUpdateTime, and each save compares it with
 * lastSaveTime to skip unchanged caches.
 */
package com.dranelix.laguiwanfals;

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

import com.dranelix.laguiwanfals.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache: it keeps the in-memory cache maps, has them loaded and saved by
 * AudioCacheLoader and AudioCacheSaver, and downloads audio files into the cache through FileDownloader.
 *
 * It is controlled by start intents carrying one of the AudioCache actions
 * START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE.
 */
public class AudioCacheService extends Service
		implements CacheApi
{
	/**
	 * Handles FileDownloader broadcasts. A broadcast counts as this service's when its
	 * AUDIO_CACHE_FILENAME equals currentFile, or when the current cache already holds the URI;
	 * other broadcasts only reach the DOWNLOADED branch's forwarding to the updater. The
	 * DOWNLOADED, CANCELLED and ERROR branches remove a pending download and decrement
	 * activeDownloads; when it reaches zero, a changed cache is saved and the foreground
	 * notification is removed.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started while the cache file named in the broadcast was
			// current, because enqueueDownload stamps each request with currentFile. If the
			// current file changes before the download ends, this is false and the result goes to
			// the updater instead.
			boolean isCurrentFile = audioCacheFilename != null  &&  audioCacheFilename.equals(currentFile);
			if ("com.dranelix.laguiwanfals.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
				if (uri != null  &&  uri.length() > 0  &&  (isCurrentFile  ||  cache.contains(uri)))
				{
					String toPath = intent.getStringExtra("com.dranelix.laguiwanfals.extra.TO_PATH");
					cache.setStatus(uri, Status.DOWNLOADING);
					addPending(uri);
					broadcastDownloading(uri, toPath);
				}
			}
			if ("com.dranelix.laguiwanfals.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
				if (uri != null  &&  uri.length() > 0)
				{
					if (isCurrentFile  ||  cache.contains(uri))
					{
						String toPath = intent.getStringExtra("com.dranelix.laguiwanfals.extra.TO_PATH");
						cache.setPersistent(uri, true);
						cache.setStatus(uri, Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) {}
							}
						}
						// Read before the URI leaves pendingDownloads, because isPending would
						// report false after the removal below.
						boolean wasPending = isCurrentFile  ||  isPending(uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							// The set is set back to null when it empties, so a null set means no
							// downloads are pending.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(uri, toPath);
						if (wasPending)
						{
							--activeDownloads;
							// The count is clamped at zero so that extra terminal broadcasts
							// cannot drive it negative and hold off the next save or
							// stopForeground.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfNeeded();
								// Passing true also removes the shared download notification.
								stopForeground(true);
							}
						}
					}
					//a download for another cache file is recorded in that file by the updater
					if (!isCurrentFile)
					{
						String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.TO_PATH");
						if (audioCacheFilename != null  &&  !audioCacheFilename.isEmpty()  &&  uri != null  &&  !uri.isEmpty()  &&  fileName != null  &&  !fileName.isEmpty())
						{
							Intent updaterIntent = new Intent("com.dranelix.laguiwanfals.AudioCacheUpdater.action.SET_DOWNLOADED", null,
										AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// Copies every downloader extra, including the autoplay ones, so that
							// the updater's SAVED broadcast can carry them back.
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.dranelix.laguiwanfals.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.dranelix.laguiwanfals.extra.KEY", uri);
							updaterIntent.putExtra("com.dranelix.laguiwanfals.extra.PATH", fileName);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.dranelix.laguiwanfals.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
				if (uri != null  &&  uri.length() > 0  &&  (isCurrentFile  ||  cache.contains(uri)))
				{
					long progress = intent.getLongExtra("com.dranelix.laguiwanfals.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("com.dranelix.laguiwanfals.extra.TOTAL_BYTES", 0);
					// The notification text is the last path segment, so "/files/audio/song.mp3"
					// shows "song.mp3". A path with no separator is shown whole, and a null path
					// leaves the text empty.
					String infoText = "";
					String toPath = intent.getStringExtra("com.dranelix.laguiwanfals.extra.TO_PATH");
					int ix;
					if (toPath != null)
					{
						ix = toPath.lastIndexOf('/');
						if (ix < 0) ix = toPath.lastIndexOf('\\');
						if (ix >= 0) infoText = toPath.substring(ix+1);
						else infoText = toPath;
					}
					// Both byte counts are cast to int for the progress bar, and a missing
					// TOTAL_BYTES extra gives a maximum of 0. The builder is shared, so the text
					// and progress set here stay on it for later builds.
					Notification notice = getNotificationBuilder().setContentText(infoText).
											setProgress((int)maxProgress, (int)progress, false).
											build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notice);
				}
			}
			if ("com.dranelix.laguiwanfals.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
				if (uri != null  &&  uri.length() > 0  &&  (isCurrentFile  ||  cache.contains(uri)))
				{
					cache.setStatus(uri, Status.CANCELLED);
					// A cancelled download that was neither current nor pending keeps its
					// CANCELLED status but does not change the foreground counter.
					if (isCurrentFile  ||  isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.dranelix.laguiwanfals.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
				if (uri != null  &&  uri.length() > 0  &&  (isCurrentFile  ||  cache.contains(uri)))
				{
					cache.setStatus(uri, Status.ERROR);
					String errorMessage = intent.getStringExtra("com.dranelix.laguiwanfals.extra.ERROR_MESSAGE");
					if (errorMessage != null  &&  errorMessage.length() > 0)
					{
						// The downloader's message is sent in the FILE extra of an AudioCache
						// ERROR broadcast. With no message, broadcastError sends the same action
						// with an empty FILE.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.dranelix.laguiwanfals.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else broadcastError();
					if (isCurrentFile  ||  isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results, but only for the file named in savingFile. Each outcome
	 * clears savingFile so the same file can be saved again, then starts any load queued in
	 * nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (filename != null  &&  filename.equals(savingFile))
				{
					// Recording the save time makes needsSave false until the next status change
					// moves lastUpdateTime past it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					if (nextFile != null  &&  nextFile.length() > 0)
					{
						startLoading(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (filename != null  &&  filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (nextFile != null  &&  nextFile.length() > 0)
					{
						startLoading(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (filename != null  &&  filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (nextFile != null  &&  nextFile.length() > 0)
					{
						startLoading(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file's map into the
	 * current cache and then discards that file. A normal load only counts when it is for the
	 * current file or the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE", false))
				{
					boolean loaded = false;
					// The current file itself is never merged into itself and deleted.
					if (filename != null  &&  filename.length() > 0  &&  !filename.equals(currentFile))
					{
						// Looks up the map registered in cacheMaps under the loaded file name. If
						// no map is registered there, the broadcast changes nothing.
						AudioCacheMap thisCache = getCacheMap(filename);
						if (thisCache != null)
						{
							thisCache.deleteListener = deleteListener;
							thisCache.statusListener = statusHandler;
							// The current entries are merged into the loaded map, which then
							// replaces the cache and is registered under currentFile, so later
							// saves write the combined entries to the current file.
							if (thisCache != cache  &&  cache != null) thisCache.mergeFrom(cache);
							cache = thisCache;
							putCacheMap(currentFile, cache);
							loaded = true;
							//the merged cache file is no longer needed
							File cacheFile = getFileStreamPath(filename);
							String cacheFilePath = cacheFile.getAbsolutePath();
							if (cacheFile.exists())
							{
								FileDeleter deleter = new FileDeleter(deleted -> {});
								deleter.execute(cacheFilePath);
							}
							// Marks the merged file in preferences so isMarkedNotFound reports it
							// from now on, then drops its map so it cannot be found again by name.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null  &&  filename.length() > 0  &&  cacheMaps != null) cacheMaps.remove(filename);
						}
					}
					if (loaded)
					{
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename != null  &&  filename.length() > 0  &&  (filename.equals(currentFile)  ||  filename.equals(loadingFile)))
				{
					// A requested load of another file makes that file current. Passing true
					// merges the current in-memory entries into the loaded map, so changes made
					// while loading are kept.
					switchCache(filename, true);
					// A load that ends a queued request must not run again when a save completes.
					if (filename.equals(nextFile)) nextFile = "";
					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared last, so startLoading calls made by switchCache for this file above
					// are not taken as duplicates and skipped.
					loadingFile = "";
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (filename != null  &&  filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				if (intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE", false))
				{
					// Marking a missing merge source keeps isMarkedNotFound true for it without
					// broadcasting an error.
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null  &&  filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
				// Errors while loading a merge source are ignored, and the current cache stays as
				// it is.
				if (!intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null  &&  filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		} //onReceive()
	} //AudioCacheLoaderReceiver
	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
	 * current one. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. The download
	 * is removed from pendingDownloads and counted off only when it is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.dranelix.laguiwanfals.extra.KEY");
				if (key != null  &&  key.length() > 0)
				{
					String path = intent.getStringExtra("com.dranelix.laguiwanfals.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) {}
						}
					}
					boolean wasPending = isPending(key);
					if (wasPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dranelix.laguiwanfals.extra.KEY");
				if (key != null  &&  key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dranelix.laguiwanfals.extra.KEY");
				if (key != null  &&  key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	} //AudioCacheUpdaterReceiver

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so maps registered under a file name outlive any one service instance and can be
	 * reached through putCacheMap and getCacheMap by the loader and saver. Because it is a
	 * ConcurrentHashMap, callers on other threads can use it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private StatusListener externalListener;
	/**
	 * Called by the cache map after it deletes a file. On failure it broadcasts an error whose
	 * text includes the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
			if (deleted) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		};
	/**
	 * Built at construction with capacity() as its size limit, so the cache exists before
	 * onCreate. onCreate only replaces it when it is null or the EMPTY placeholder.
	 */
	AudioCacheMap cache = new AudioCacheMap(capacity(), deleteListener);
	private String savingFile; //name of the file currently being saved by the saver
	private String loadingFile; //name of the file currently being loaded by the loader
	/**
	 * An empty name means no cache file is current, and saveIfNeeded then does nothing.
	 */
	String currentFile = "";
	private String nextFile = ""; //name of the next file to load after a load or save completes
	private long lastSaveTime; //the time of last save
	private long lastUpdateTime; //the time of last change to the cache
	/**
	 * Attached to every map that becomes the current cache. Each status change stamps
	 * lastUpdateTime, which makes needsSave true, broadcasts STATUS_CHANGE with the status name
	 * and key, and forwards the change to externalListener when one is set.
	 */
	private StatusListener statusHandler = (key, status) -> {
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dranelix.laguiwanfals.extra.STATUS", status.name());
			intent.putExtra("com.dranelix.laguiwanfals.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (externalListener != null) externalListener.onStatusChanged(key, status);
		};
	private Set<String> pendingDownloads; //contains urls of files currently being downloaded
	/**
	 * Raised once per started download in startForegroundNotification and lowered once per
	 * finished, cancelled or failed pending download. Reaching zero triggers a save and ends
	 * foreground mode.
	 */
	private int activeDownloads; //number of foregrounded downloads



	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels only exist from Android O. The channel has low importance and no
		// badge, lights or vibration, and it is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null  ||  cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(capacity(), deleteListener);
		cache.statusListener = statusHandler;

		// Receivers are registered on the in-process LocalBroadcastManager, so they only get
		// broadcasts sent inside this app. The null checks keep a receiver from being registered
		// twice.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dranelix.laguiwanfals.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dranelix.laguiwanfals.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dranelix.laguiwanfals.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dranelix.laguiwanfals.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting empty means no save is in progress, so startSaving's equality check
				// lets the first save through.
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start request is handled on the main thread and returns START_NOT_STICKY, so a
		// service killed by the system is not restarted to redeliver work.
		String action = intent.getAction();
		if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.START")) //------------- START ----------------
		{
			//nothing to do
		} //START
		else if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.SAVE_CACHE")) //------------- SAVE_CACHE ----------------
		{
			String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
			if (fileName == null  ||  fileName.length() == 0)
			{
				// A missing file name falls back to the current file. With neither, startSaving
				// ignores the request.
				if (currentFile != null  &&  currentFile.length() > 0) fileName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a cache with no status change since the last confirmed
			// save is not written.
			if (!onlyIfChanged  ||  needsSave()) saveCache(fileName);
		} //SAVE_CACHE
		else if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.LOAD_CACHE")) //------------- LOAD_CACHE ----------------
		{
			String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
			if (fileName == null  ||  fileName.length() == 0)
			{
				if (currentFile != null  &&  currentFile.length() > 0) fileName = currentFile;
			}
			startLoading(fileName);
		} //LOAD_CACHE
		else if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.SET_ITEM")) //------------- SET_ITEM ----------------
		{
			//not handled
		} //SET_ITEM
		else if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.DOWNLOAD")) //------------- DOWNLOAD ----------------
		{
			String fromUri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoPlay, autoplayIntent);
		} //DOWNLOAD
		else if (action.equals("com.dranelix.laguiwanfals.AudioCache.action.DELETE")) //------------- DELETE ----------------
		{
			String fromUri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
			deleteCachedFile(fromUri);
		} //DELETE
		return Service.START_NOT_STICKY;
	}

	private void startForegroundNotification(Notification notice)
	{
		// Every call counts one more active download but reuses one notification id, so a single
		// notification stays up until the count is back to zero.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notice);
	}

	private void saveIfNeeded()
	{
		// Always writes to currentFile, so nothing is saved while no file is current.
		if (needsSave()) startSaving(currentFile, cache);
	}

	final void saveCache(String fileName)
	{
		startSaving(fileName, cache);
	}

	/**
	 * The map is registered in cacheMaps under the file name before the saver starts, since the
	 * intent carries only the name. A second request for the file already being saved is dropped
	 * until the saver reports a result.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null  &&  fileName.length() > 0  &&  cacheMap != null  &&  !fileName.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			intent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
			savingFile = fileName;
			// Started as a foreground service, which on Android O and later lets the saver run
			// while the app is in the background.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Requests for the file already being loaded are dropped until the loader reports back. The
	 * loader's result reaches AudioCacheLoaderReceiver.
	 */
	final void startLoading(String fileName)
	{
		if (fileName != null  &&  fileName.length() > 0)
		{
			if (!fileName.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(intent);
				if (fileName.equals(nextFile)) nextFile = "";
			}
		}
	}

	/**
	 * A null map removes the entry, and an empty or null name is ignored. The table is created on
	 * first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null  &&  filename.length() > 0)
		{
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cacheMap != null) cacheMaps.put(filename, cacheMap);
				else cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null  &&  filename.length() > 0  &&  cacheMaps != null  ) return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Makes the named file current. If no map is registered for it, a new empty map becomes the
	 * cache and a load starts; when that load finishes, the LOADED handler calls this again. If a
	 * map is registered, it becomes the cache, optionally after the old cache's entries are merged
	 * into it. Example: switchCache("b", true) with no map for "b" sets an empty cache and loads
	 * "b"; the LOADED broadcast for "b" then finds the map the loader registered and merges the
	 * interim entries into it.
	 */
	final void switchCache(String filename, boolean mergeOldMap)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(capacity(), deleteListener);
			cache.statusListener = statusHandler;
			putCacheMap(filename, cache);
			startLoading(filename);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusHandler;
			if (mergeOldMap  &&  cache != null  &&  map != cache) map.mergeFrom(cache);
			cache = map;
		}
		currentFile = filename;
	}

	private boolean needsSave()
	{
		// Both are wall-clock milliseconds and lastSaveTime starts at 0, so any status change
		// before the first save makes this true.
		return lastUpdateTime > lastSaveTime;
	}

	private void addPending(String uri)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri)
	{
		// Null-safe, since the set is null whenever no download is pending.
		return pendingDownloads != null  &&  uri != null  &&  pendingDownloads.contains(uri);
	}

	public final boolean download(String fileAddress)
	{
		return enqueueDownload(fileAddress, false, false, null);
	}

	/**
	 * The builder is created once and reused, so every notification this service shows keeps the
	 * title, icon, ongoing flag and channel set here.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
										setContentTitle(getString(R.string.status_downloading)).
										setCategory(NotificationCompat.CATEGORY_SERVICE).
										setSmallIcon(android.R.drawable.stat_sys_download).
										setTicker("").
										setOnlyAlertOnce(true).
										setOngoing(true).
										setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already has an existing cached file, or a
	 * download was started. It returns false for a null or empty URI, a missing cache, or no
	 * network. A cached entry whose file is missing falls through and is downloaded again.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if (isPending(fromUri)) return true;
		if (cache != null  &&  fromUri != null  &&  fromUri.length() > 0)
		{
			if (!overwrite  &&  cache.isCached(fromUri))
			{
				String path = cache.getPath(fromUri);
				if (new File(path).exists())
				{
					cache.setStatus(fromUri, Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (NetworkChecker.isAvailable())
			{
				// The status and a new temporary path are set on the cache before the intent is
				// built, because TO_PATH is read back from the cache. The directory is created
				// first so the downloader can write into it.
				cache.setStatus(fromUri, Status.QUEUED);
				(new File(cache.getDirectory())).mkdirs();
				String path = cache.createTempPath(fromUri);
				cache.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", fromUri);
				intent.putExtra("com.dranelix.laguiwanfals.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.dranelix.laguiwanfals.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", autoPlay);
				// This stamp is what FileDownloaderReceiver compares with currentFile to decide
				// whether the result belongs to this cache or goes to the updater.
				intent.putExtra("com.dranelix.laguiwanfals.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.dranelix.laguiwanfals.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) intent.putExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY_INTENT", autoPlayIntent);
				intent.putExtra("com.dranelix.laguiwanfals.extra.OVERWRITE", false);
				ArrayList<String> ignoreTypes = new ArrayList<>();
				ignoreTypes.add("text/html");
				// A reply with this MIME type is listed as unacceptable to the downloader.
				intent.putStringArrayListExtra("com.dranelix.laguiwanfals.extra.UNACCEPTABLE_MIME_TYPES", ignoreTypes);
				// The foreground notification and counter are started before the downloader, and
				// the URI is marked pending afterwards. A second request for the same URI
				// therefore returns true at the top without counting twice.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for any cached key, even when its path is empty and nothing is done. When the
	 * file exists, it is deleted in the background, and the entry is made non-persistent and READY
	 * only in the success callback. A file already gone resets the entry at once without a DELETED
	 * broadcast.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		if (cache != null  &&  fromUri != null  &&  fromUri.length() > 0  &&  cache.isCached(fromUri))
		{
			String path = cache.getPath(fromUri);
			if (path != null  &&  path.length() > 0)
			{
				if (new File(path).exists())
				{
					FileDeleter deleter = new FileDeleter(((success) ->
						{
							if (success)
							{
								cache.setPersistent(fromUri, false);
								cache.setStatus(fromUri, Status.READY);
								broadcastDeleted(fromUri, path);
							}
							else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}));
					deleter.execute(path);
				}
				else
				{
					cache.setPersistent(fromUri, false);
					cache.setStatus(fromUri, Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below return empty values while cache is null, which is the case
	 * after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		if (cache != null) return cache.getDirectory();
		return "";
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null) return cache.getCacheItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(String key)
	{
		if (cache != null) return cache.contains(key);
		return false;
	}

	public final boolean isStored(String key)
	{
		if (cache != null) return cache.isCached(key);
		return false;
	}

	public final void setPersistent(String key, boolean isPersistent)
	{
		if (cache != null) cache.setPersistent(key, isPersistent);
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null) cache.setProgress(key, progress);
	}

	public final void setStatus(String key, Status status)
	{
		if (cache != null) cache.setStatus(key, status);
	}

	public final void setProgressStatus(String key, int progress, Status status)
	{
		if (cache != null) cache.setProgressStatus(key, progress, status);
	}

	public final String getFilePath(String key)
	{
		if (cache != null) return cache.getPath(key);
		return "";
	}

	public final String getFileName(String uri)
	{
		if (cache != null) return cache.getFileName(uri);
		return "";
	}

	static int capacity()
	{
		// Each new AudioCacheMap made here is given this size limit.
		return 1024; //max number of cached items in memory cache
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so any result from that save is not
		// handled by this instance.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfNeeded();
		// Listeners are detached because the map can stay in the static cacheMaps after this
		// service is gone, and it must not call back into it.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * These helpers send local broadcasts only, each with CATEGORY_DEFAULT.
	 */
	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", fromUri);
		intent.putExtra("com.dranelix.laguiwanfals.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", fromUri);
		intent.putExtra("com.dranelix.laguiwanfals.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", fromUri);
		intent.putExtra("com.dranelix.laguiwanfals.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", fromUri);
		intent.putExtra("com.dranelix.laguiwanfals.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Uses the same ERROR action as detailed errors, with an empty FILE and no message.
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.dranelix.laguiwanfals.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.laguiwanfals.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dranelix.laguiwanfals.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null  &&  fileName.length() > 0)
		{
			// Uses the private preferences file "AudioCacheService", with one boolean per cache
			// file under the key "notfound_" plus the file name. apply writes it to disk in the
			// background.
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor edit = sharedPrefs.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_"+fileName, true);
					edit.apply();
				}
			}
		}
	}

	static boolean isMarkedNotFound(Context context, String fileName)
	{
		// Reports false for an empty name or a name that was never marked.
		boolean notFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				notFound = sharedPrefs.getBoolean("notfound_"+fileName, false);
			}
		}
		return notFound;
	}

}
