/*
 * Runs as an IntentService that handles one save request at a time on its worker thread.
 * onStartCommand first moves it to the foreground with the notice from foregroundNotice, which
 * AudioCacheUpdater reuses. The map written is the one AudioCacheService holds in memory, as it
 * stands when the write runs.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCacheMap holds under FILENAME to the file of that name
 * in the app's private files, and broadcasts SAVED, CANCELLED (the service stopped first) or ERROR
 * (no such map, or the write failed) with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's id 2, so each service's foreground notice is its own.
	 */
	private static final int NOTIFICATION_ID = 1;
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notice of a cache service started with startForegroundService, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification foregroundNotice(Context context)
	{
		// setOnlyAlertOnce keeps repeated posts of this notice from alerting again.
		return new NotificationCompat.Builder(context, "audio_cache").
					setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
					setCategory(NotificationCompat.CATEGORY_SERVICE).
					setSmallIcon(android.R.drawable.stat_sys_download_done).
					setOnlyAlertOnce(true).
					build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so on API 26 and later it must be in the foreground
		// while it works. Stopping the service ends that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, foregroundNotice(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// The flag is read once, before writing, so a stop during the write does not interrupt it.
		if (cancelled) result = "CANCELLED";
		else if (map != null)
		{
			// MODE_PRIVATE replaces any earlier file of this name instead of appending to it.
			try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				map.writeTo(out);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.dranelix.laguiwanfals.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// Set on the main thread while onHandleIntent may still be running on the worker thread,
		// hence volatile.
		cancelled = true;
		super.onDestroy();
	}
}
