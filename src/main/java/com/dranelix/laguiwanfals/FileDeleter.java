/*
 * Deletes the file at the first given path on the AsyncTask worker thread, then passes
 * File.delete()'s result to the optional callback on the main thread.
 */
package com.dranelix.laguiwanfals;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and then tells the callback, on the main thread, whether the
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Extra paths are ignored; a missing file yields false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) callback.onDeleted(deleted);
	}
}
