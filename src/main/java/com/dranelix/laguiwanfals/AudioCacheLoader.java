/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread, and each
 * result is announced through LocalBroadcastManager with an action ending in the result's name.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file named by FILENAME from the app's private files. The map is put under
 * that name with AudioCacheService.putCacheMap before LOADED is broadcast. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, and a load that outlives the service CANCELLED. Each
 * broadcast carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FILENAME");
		String result = "ERROR";
		try (InputStream in = openFileInput(fileName))
		{
			AudioCacheMap map = AudioCacheMap.readFrom(in, AudioCacheService.capacity());
			// Checked after the slow read, so a map that finishes after the service was stopped is
			// never published.
			if (cancelled) result = "CANCELLED";
			else
			{
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dranelix.laguiwanfals.AudioCacheLoader.broadcast." + result);
		// With this category set, a receiver's filter must list CATEGORY_DEFAULT to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", fileName);
		// Passed back unchanged, or false when the request lacked it, so the receiver can tell
		// apart requests that asked for it.
		broadcast.putExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE",
					intent.getBooleanExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// A stopped service drops the load it is running.
		cancelled = true;
		super.onDestroy();
	}
}
