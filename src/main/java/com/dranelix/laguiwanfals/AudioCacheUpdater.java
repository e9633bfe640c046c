/*
 * Runs as a foreground IntentService, one request at a time on its worker thread. It prefers the
 * map AudioCacheService holds, so the change shows at once in memory and reaches that map's
 * listeners. Otherwise it reads or creates a map just for this write.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.laguiwanfals.CacheItem.Status;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the service's current one: the action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the file AUDIO_CACHE_FILENAME (its map in memory
 * when AudioCacheService holds one, else the file's, else a new map) and writes that file. It
 * answers SAVED, CANCELLED (the service stopped first) or ERROR with the request's extras: KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 2;
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, like the saver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotice(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dranelix.laguiwanfals.extra.KEY");
		String path = intent.getStringExtra("com.dranelix.laguiwanfals.extra.PATH");
		String result = "ERROR";
		if (cancelled) result = "CANCELLED";
		else
		{
			try
			{
				// The service's map is changed in place, so the service sees the downloaded state
				// even if the write below fails.
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null) map = read(fileName);
				// These are three separate changes, each taking the map's lock on its own. The
				// path and flag are set first, so when the status turns DOWNLOADED and a status
				// listener is told, isCached already holds.
				map.setPath(key, path);
				map.setPersistent(key, true);
				map.setStatus(key, Status.DOWNLOADED);
				try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE))
				{
					map.writeTo(out);
				}
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.dranelix.laguiwanfals.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all of the request's extras returns the key and path with the answer, whatever
		// the result.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String fileName) throws IOException, JSONException
	{
		try (InputStream in = openFileInput(fileName))
		{
			return AudioCacheMap.readFrom(in, AudioCacheService.capacity());
		}
		catch (FileNotFoundException e)
		{
			// A missing file is not an error: the first download recorded for a file starts a new
			// map without listeners.
			return new AudioCacheMap(AudioCacheService.capacity(), null);
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
