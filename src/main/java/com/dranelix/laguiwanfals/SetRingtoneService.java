/*
 * onHandleIntent opens the source stream and hands it to one of two writers, chosen by SDK level.
 * Each writer copies the stream with copy() into the folder getPublicFolder picks and returns a
 * uri for the new sound. Both writers build the entry's title, MIME type and sound-kind flags
 * through getSoundValues. Only after RingtoneManager takes the uri does the reply turn from ERROR
 * to RINGTONE_SET, and the broadcast goes out in either case. IntentService runs each request in
 * turn on its worker thread, so two requests never overlap.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default sound of a RingtoneManager type. The track's asset, or the
 * file at its web address, is copied into the public folder for that kind of sound and entered in
 * the media store as such a sound, and that entry becomes the default. From Android 10 (Q) on the
 * copy is written through the media store, before it to the file first. A local RINGTONE_SET
 * broadcast answers, or ERROR when the copy fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String TAG = "SetRingtoneService";

  private static final String EXTRA_AUDIO_ITEM = "com.dranelix.laguiwanfals.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "com.dranelix.laguiwanfals.SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = "com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_TYPE";
  private static final String ACTION_RINGTONE_SET = "com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET";
  private static final String ACTION_ERROR = "com.dranelix.laguiwanfals.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // With no type extra, the track becomes the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    String source = item.uri;
    // Only asset paths take the folder prefix. Folder "tones" and uri "bell.mp3" open the asset
    // "tones/bell.mp3", while a web address is used as it is.
    if (!item.hasWebUri() && folder != null && folder.length() > 0) {
      source = folder + "/" + source;
    }

    // ERROR stays the reply unless every step down to setting the default succeeds, so any
    // IOException answers ERROR.
    String action = ACTION_ERROR;
    // try-with-resources closes the source stream on every path, including when a writer throws.
    try (InputStream in = item.hasWebUri() ? new URL(source).openStream() : getAssets().open(source)) {
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uri = writeToMediaStore(in, item, type);
      } else {
        uri = writeToPublicFolder(in, item, type);
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      action = ACTION_RINGTONE_SET;
    } catch (IOException e) {
      Log.e(TAG, "Could not set " + source + " as sound type " + type, e);
    }
    // Sent after the try block, so the caller hears back on success and failure alike. The
    // broadcast stays inside the app.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
  }

  /**
   * The media store places the file in the public folder, and the entry stays pending until the
   * copy is complete.
   */
  private Uri writeToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
    String fileName = AudioItem.getFileName(item.uri);
    ContentValues values = getSoundValues(fileName, item, type);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, getPublicFolder(type));
    // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written. The update
    // below clears it.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    ContentResolver resolver = getContentResolver();
    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    // insert returns null when the media store refuses the row. Raising IOException turns that
    // into an ERROR reply.
    if (uri == null) {
      throw new IOException("The media store took no entry for " + fileName);
    }
    try (OutputStream out = resolver.openOutputStream(uri)) {
      copy(in, out);
    }
    // Cleared so that the update changes only IS_PENDING and leaves the columns set at insert as
    // they are.
    values.clear();
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
    resolver.update(uri, values, null, null);
    return uri;
  }

  /**
   * The copy replaces any file of the same name. When the media store gives no uri for the file,
   * the file's own uri stands in for it.
   */
  private Uri writeToPublicFolder(InputStream in, AudioItem item, int type) throws IOException {
    File dir = Environment.getExternalStoragePublicDirectory(getPublicFolder(type));
    // mkdirs runs only when the folder is absent. If it fails, the request ends as ERROR before
    // anything is written.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Could not create " + dir);
    }
    File file = new File(dir, AudioItem.getFileName(item.uri));
    try (OutputStream out = new FileOutputStream(file)) {
      copy(in, out);
    }
    ContentValues values = getSoundValues(file.getName(), item, type);
    // Before Q, the entry points at the already written file through the DATA column.
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      uri = Uri.fromFile(file);
    }
    return uri;
  }

  private static ContentValues getSoundValues(String fileName, AudioItem item, int type) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
    // Exactly one flag is true for the three known types. Any other type sets none of them and
    // goes to the ringtones folder.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    return values;
  }

  private static String getPublicFolder(int type) {
    String folder = Environment.DIRECTORY_RINGTONES;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      folder = Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      folder = Environment.DIRECTORY_ALARMS;
    }
    return folder;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    // read returns -1 at the end of the stream, which ends the loop.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
  }
}
