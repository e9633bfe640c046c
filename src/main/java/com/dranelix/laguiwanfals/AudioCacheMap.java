/*
 * Keeps the per-uri cache entries in an access-ordered LinkedHashMap guarded by the object's lock.
 * Every setter goes through change, which adds a missing entry, applies one edit and trims the
 * eldest entries over capacity. It then deletes their files and notifies the listeners outside the
 * lock. Getters return plain values or a CacheItem built with copyFrom, never a live entry.
 * writeTo and readFrom turn the entries into a JSON array and back, in order of use.
 */
package com.dranelix.laguiwanfals;

import android.os.Environment;

import com.dranelix.laguiwanfals.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache entries by uri (the key): each has a status, a downloaded flag, a progress and
 * the path of its file in the cache directory on external storage.
 *
 * The map holds at most capacity entries. Adding one more drops the entry used least recently;
 * its file is deleted and the result reported to deleteListener. statusListener hears every change
 * of an entry's status. A setter adds the key when it is absent. Any thread may call the methods.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String path, boolean deleted);
	}

	private interface Change
	{
		void apply(CacheItem item);
	}

	/**
	 * Shared by all, so it must stay empty: its capacity of zero drops whatever is added.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	StatusListener statusListener;
	private final int capacity;
	// In access order, so the eldest entry is the one used least recently.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Copies every entry of the other map into this one; an entry of the other map replaces the
	 * entry of the same key here.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Merging a map into itself changes nothing, so it returns at once; null counts as nothing
		// to merge.
		if (other == null  ||  other == this) return;
		// The snapshot is taken under the other map's lock and released before change takes this
		// one, so the two locks are never held together. Entries arrive oldest first, and each may
		// push this map's eldest entries out.
		for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
		{
			CacheItem from = entry.getValue();
			change(entry.getKey(), item -> item.copyFrom(from));
		}
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True when the key has a downloaded file.
	 */
	public synchronized boolean isCached(String key)
	{
		// In an access-ordered map get counts as a use, so reading an entry also moves it away
		// from being dropped next; containsKey does not.
		CacheItem item = items.get(key);
		return item != null  &&  item.downloaded  &&  item.path.length() > 0;
	}

	/**
	 * A copy of the key's entry, or CacheItem.empty() when the key is absent.
	 */
	public synchronized CacheItem getCacheItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? new CacheItem().copyFrom(item) : CacheItem.empty();
	}

	public synchronized Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : Status.NONE;
	}

	public void setStatus(String key, Status status)
	{
		change(key, item -> item.status = status);
	}

	/**
	 * Sets the downloaded flag: whether the key's file holds the whole track.
	 */
	public void setPersistent(String key, boolean persistent)
	{
		change(key, item -> item.downloaded = persistent);
	}

	public void setProgress(String key, int progress)
	{
		change(key, item -> item.progress = progress);
	}

	public void setProgressStatus(String key, int progress, Status status)
	{
		change(key, item ->
			{
				item.progress = progress;
				item.status = status;
			});
	}

	/**
	 * The full path of the key's file, or "" when it has none.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public void setPath(String key, String path)
	{
		change(key, item ->
			{
				item.path = path;
				// fileName is kept in step with path so createTempPath can check used names
				// without parsing every path.
				item.fileName = new File(path).getName();
			});
	}

	public synchronized String getFileName(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The app's cache folder for audio on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dranelix.laguiwanfals/cache/audio").getPath();
	}

	/**
	 * A new path in the cache directory for the key's file, that no file and no entry uses yet:
	 * "a" and a number, with the extension of the key's file name. For example, the first for
	 * "http://a.b/song.mp3" is "a1.mp3" in the cache directory.
	 */
	public synchronized String createTempPath(String key)
	{
		String name = AudioItem.getFileName(key);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		Set<String> used = new HashSet<>();
		for (CacheItem item : items.values()) used.add(item.fileName);
		File directory = new File(getDirectory());
		// Counts up from 1 until a name is neither held by an entry nor on disk; with a1.mp3 in
		// use the next is a2.mp3. Nothing is reserved, so until the path is stored with setPath or
		// the file is created, another call returns the same path.
		for (int n = 1; ; n++)
		{
			File file = new File(directory, "a" + n + extension);
			if (!used.contains(file.getName())  &&  !file.exists()) return file.getPath();
		}
	}

	/**
	 * Writes the entries as a JSON array, the least recently used first.
	 */
	void writeTo(OutputStream out) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : snapshot().entrySet())
		{
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).
						put("downloaded", item.downloaded).put("progress", item.progress).
						put("status", item.status.name()));
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a map written by writeTo. It has no listeners.
	 */
	static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException, JSONException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
		// reads is still decoded whole.
		for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
		JSONArray array = new JSONArray(text.toString("UTF-8"));
		// Entries go in in file order, which writeTo made least recently used first, so the order
		// of use is restored. They are put in directly, so nothing is trimmed until the next
		// change, even when the file holds more than capacity.
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.path = json.getString("path");
			item.fileName = new File(item.path).getName();
			item.downloaded = json.getBoolean("downloaded");
			item.progress = json.getInt("progress");
			item.status = Status.valueOf(json.getString("status"));
			map.items.put(json.getString("key"), item);
		}
		return map;
	}

	private synchronized Map<String, CacheItem> snapshot()
	{
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		// Copies let the caller iterate and read the entries after the lock is released.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) copy.put(entry.getKey(), new CacheItem().copyFrom(entry.getValue()));
		return copy;
	}

	/**
	 * Applies the change to the key's entry, adding it when absent, and drops the entries over
	 * capacity. The listeners are called after the map is released.
	 */
	private void change(String key, Change change)
	{
		Status before;
		Status after;
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this)
		{
			CacheItem item = items.get(key);
			if (item == null)
			{
				item = new CacheItem();
				// A new key is put last as the most recently used, just as the get above moves an
				// existing key last, so the trim removes other entries first; with capacity 0 even
				// this entry goes.
				items.put(key, item);
			}
			before = item.status;
			change.apply(item);
			after = item.status;
			// The iterator starts at the eldest entry: with capacity 2 holding a then b, setting c
			// drops a.
			Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
			while (items.size() > capacity  &&  eldest.hasNext())
			{
				dropped.add(eldest.next());
				eldest.remove();
			}
		}
		// Files are deleted outside the lock, so a slow delete or a blocking listener does not
		// hold the map. An entry with no path, or with no file on disk, is dropped without a
		// report.
		for (Map.Entry<String, CacheItem> entry : dropped)
		{
			File file = new File(entry.getValue().path);
			if (entry.getValue().path.length() > 0  &&  file.exists())
			{
				boolean deleted = file.delete();
				if (deleteListener != null) deleteListener.onDelete(entry.getKey(), file.getPath(), deleted);
			}
		}
		// Fired only when the edit changed the status, so setProgress alone never notifies; an
		// entry created by this call starts from a new CacheItem's status.
		if (before != after  &&  statusListener != null) statusListener.onStatusChanged(key, after);
	}
}
