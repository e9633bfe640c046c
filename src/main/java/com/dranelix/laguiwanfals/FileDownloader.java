/*
 * Handles each download intent on the IntentService's single worker thread, while onStartCommand,
 * on the main thread, writes cancels into cancelTimes; that concurrent map is the only state the
 * two threads share. Before every read the download compares its own TIMESTAMP with the stored
 * cancel time of its uri, so a cancel can stop downloads already queued or running without
 * touching later ones. Each broadcast is sent locally and carries a copy of the request's extras,
 * so a listener can tell which request it is about.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, asking for the
 * ACCEPT_HEADER types. An answer of one of the UNACCEPTABLE_MIME_TYPES, or one that is not 200 OK,
 * is an error and no file is kept. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES, -1 when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the extras of the request.
 *
 * The action CANCEL (FROM_URI, TIMESTAMP) is handled as soon as it arrives, while a download runs
 * on the worker thread: it stops the downloads of that uri enqueued at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.dranelix.laguiwanfals.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL = 250; //minimum time between two PROGRESS broadcasts
	/** The time of the latest cancel of each uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel is recorded here, on arrival, because the worker thread is busy with the
		// running download and would reach the queued CANCEL only after it.
		if (intent != null  &&  CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
			// Without TIMESTAMP the cancel takes the current time, so it stops every download of
			// that uri enqueued until now; a later cancel of the same uri overwrites the entry.
			if (uri != null) cancelTimes.put(uri, intent.getLongExtra("com.dranelix.laguiwanfals.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// CANCEL still goes through the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("com.dranelix.laguiwanfals.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.dranelix.laguiwanfals.extra.TO_PATH"));
		// Without TIMESTAMP a request gets 0, so any cancel ever recorded for its uri stops it.
		long timestamp = intent.getLongExtra("com.dranelix.laguiwanfals.extra.TIMESTAMP", 0);
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.dranelix.laguiwanfals.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			// The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dranelix.laguiwanfals.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null  &&  unacceptable.contains(type)) throw new IOException(fromUri + ": unacceptable type " + type);
			// -1 when the length is unknown; then done never equals total and only the time limit
			// sends PROGRESS.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int n;
				// The cancel is looked at before each read, so a cancel that arrives while a read
				// waits stops the download when that read returns.
				while (!(cancelled = isCancelled(fromUri, timestamp))  &&  (n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first read always broadcasts; with reads
					// 100 ms apart, later ones broadcast every third read, and done == total sends
					// the final count even within the interval.
					if (now - lastProgress >= PROGRESS_INTERVAL  ||  done == total)
					{
						lastProgress = now;
						Intent progress = new Intent().putExtras(intent);
						progress.putExtra("com.dranelix.laguiwanfals.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.dranelix.laguiwanfals.extra.TOTAL_BYTES", total);
						broadcast(progress, "PROGRESS");
					}
				}
			}
			// The streams are already closed here, so the partial file can be deleted.
			if (cancelled)
			{
				file.delete();
				broadcast(intent, "CANCELLED");
			}
			else broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			file.delete();
			Intent error = new Intent().putExtras(intent);
			error.putExtra("com.dranelix.laguiwanfals.extra.ERROR_MESSAGE", e.getMessage());
			broadcast(error, "ERROR");
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		// E.g. a cancel at 1000 stops requests stamped 1000 or earlier; one stamped 1001 runs on.
		return cancelTime != null  &&  cancelTime >= timestamp;
	}

	private void broadcast(Intent extras, String event)
	{
		Intent intent = new Intent("com.dranelix.laguiwanfals.FileDownloader.broadcast." + event);
		// With CATEGORY_DEFAULT on the intent, only receivers whose filter lists that category
		// match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
