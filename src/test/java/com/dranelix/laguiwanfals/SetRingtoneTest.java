/*
 * Tests setting a row's track as the ringtone, notification sound or alarm sound from its context
 * menu. deviceWithStorage prepares the shadow device before launch: mounted storage, the
 * WRITE_SETTINGS app op and the storage permission. listen collects the actions SetRingtoneService
 * broadcasts back. Each test then checks the system default URI and the MediaStore row it points
 * to. Permission screens are answered through receiveResult, and web files come from a local
 * HttpServer. Share from the row menu is checked too.
 */
package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  @Test
  public void eachSoundTypeBecomesTheCopiedTrack() throws IOException {
    Host host = deviceWithStorage(true, true);
    host.launch();
    int[] entries = {R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM};
    String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    // Registered once for the loop, so answers.get(i) is the reply to iteration i.
    List<String> answers = listen(host);
    for (int i = 0; i < 3; i++) {
      host.chooseFromRowMenu(1, entries[i]);

      assertEquals("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET", answers.get(i));
      // The default URI for the type points at the MediaStore row of the copied file, which the
      // query opens.
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
      try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
        assertTrue(row.moveToFirst());
        assertEquals("River Song", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
        // IS_PENDING 0 means the row is published rather than still being written.
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        assertEquals(folders[i], copy.getParentFile().getName());
        // The copy must equal the packaged asset byte for byte.
        assertArrayEquals(asset(host, "audio/river_song.wav"), Files.readAllBytes(copy.toPath()));
      }
    }
  }

  @Test
  public void withoutWriteSettingsTheSystemScreenIsAskedFirst() {
    Host host = deviceWithStorage(false, true);
    host.launch();
    // Without the WRITE_SETTINGS op, choosing a sound first shows the explanation dialog.
    host.chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(host.app.getString(R.string.write_settings_permission_request),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The looper is idled so the activity start triggered by the button is recorded before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity screen = shadowOf(host.screen.get());
    ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
    assertEquals("package:com.dranelix.laguiwanfals", asked.intent.getDataString());
    // The system screen is opened for this app's package with request code 50.
    assertEquals(50, asked.requestCode);
    // Nothing is set while the permission is still missing.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
        RingtoneManager.TYPE_NOTIFICATION));

    // Granted there, the flow goes on to the storage step and sets the sound.
    allowWriteSettings(host, true);
    screen.receiveResult(asked.intent, Activity.RESULT_OK, null);
    host.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
        RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aDeniedStoragePermissionSetsNothing() {
    Host host = deviceWithStorage(true, false);
    Audio501248 screen = host.launch();
    host.chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);

    // Only the storage permission is requested at this step.
    assertArrayEquals(new String[]{STORAGE},
        shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    // A denial sets no alarm sound.
    answerStorageRequest(host, PackageManager.PERMISSION_DENIED);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

    // Asked again after a denial, the screen explains first; granted, it sets the sound.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    host.chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(host.app.getString(R.string.file_save_permission_request),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    answerStorageRequest(host, PackageManager.PERMISSION_GRANTED);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void noStorageALiveStreamOrAMissingAssetSetNothing() throws IOException {
    // Row 0 is a live stream on loopback port 1, and row 1 names an asset that is not packaged.
    Playlist playlist = new Playlist.PlaylistExpander("Audio501248/playlist_0", null)
        .addTracks(new String[]{"http://127.0.0.1:1/live", "missing.wav"},
            new String[]{"Radio", "Missing"}, new String[]{"", ""},
            new String[]{"LIVE_STREAM", "ASSET"})
        .build();
    Host host = deviceWithStorage(true, true);
    new Playlist.PlaylistLoader(playlist).save(host.app, "Audio501248_playlist.json");
    host.launch();
    List<String> answers = listen(host);

    // Without mounted storage, or for a live stream, the screen shows a toast and starts nothing.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    host.chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
    assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
    assertEquals("Unable to set a live stream as the ringtone.", ShadowToast.getTextOfLatestToast());
    // Neither refusal produced a service broadcast.
    assertTrue(answers.isEmpty());

    // The service answers ERROR for a track it cannot copy.
    host.chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
    assertEquals("com.dranelix.laguiwanfals.SetRingtoneService.ERROR", answers.get(0));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void aWebFileIsCopiedFromItsAddress() throws IOException {
    // The body is 3000 bytes, each of value 5, so the copy can be compared exactly.
    byte[] tone = new byte[3000];
    Arrays.fill(tone, (byte) 5);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
      // Any other path gets 404, and length -1 tells HttpExchange to send no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
      exchange.getResponseBody().write(found ? tone : new byte[0]);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Playlist playlist = new Playlist.PlaylistExpander("Audio501248/playlist_0", null)
          .addTracks(new String[]{base + "/tone.mp3", base + "/gone.mp3"},
              new String[]{"Tone", "Gone"}, new String[]{"", ""}, new String[]{"WEB_FILE", "WEB_FILE"})
          .build();
      Host host = deviceWithStorage(true, true);
      new Playlist.PlaylistLoader(playlist).save(host.app, "Audio501248_playlist.json");
      host.launch();
      List<String> answers = listen(host);

      // Row 1 points at /gone.mp3, whose 404 ends in ERROR with no notification sound set.
      host.chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
      assertEquals("com.dranelix.laguiwanfals.SetRingtoneService.ERROR", answers.get(0));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

      host.chooseFromRowMenu(0, R.string.audio_context_menu_notification_sound);
      assertEquals("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET", answers.get(1));
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
      try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        assertEquals("Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        // The copied file holds exactly the bytes the server sent.
        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void rowShareSendsItsText() {
    // A plain Host is enough here, since sharing needs neither storage nor permissions.
    Host host = new Host();
    host.launch();
    host.chooseFromRowMenu(1, R.string.audio_context_menu_share);
    Intent sent = shadowOf(host.screen.get()).getNextStartedActivity();
    assertEquals("Listening to River Song", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * A device with mounted shared storage and the given permissions.
   */
  private static Host deviceWithStorage(boolean canWriteSettings, boolean storageGranted) {
    Host host = new Host();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    allowWriteSettings(host, canWriteSettings);
    if (storageGranted) {
      // The grant or denial is made on the application's shadow before launch, so the screen's
      // first check sees it.
      shadowOf(host.app).grantPermissions(STORAGE);
    } else {
      shadowOf(host.app).denyPermissions(STORAGE);
    }
    return host;
  }

  /**
   * Answers the screen's storage request as the system's permission screen does: its result
   * reaches the screen's onRequestPermissionsResult.
   */
  private static void answerStorageRequest(Host host, int result) {
    ShadowActivity screen = shadowOf(host.screen.get());
    // The permission request is answered as an activity result whose two arrays hold one name and
    // one result, in the same order.
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    host.run();
  }

  /**
   * The system screen for modifying settings switches this app op for the app.
   */
  private static void allowWriteSettings(Host host, boolean allowed) {
    AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
    // MODE_ERRORED stands for the op being denied; MODE_ALLOWED for it being granted.
    shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Registered after launch, so it only hears replies to actions taken later in the test.
   */
  private static List<String> listen(Host host) {
    List<String> answers = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.dranelix.laguiwanfals.SetRingtoneService.ERROR");
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction());
      }
    }, filter);
    return answers;
  }

  private static byte[] asset(Host host, String path) throws IOException {
    try (InputStream in = host.app.getAssets().open(path)) {
      // Returns the whole asset for byte-for-byte comparison with the copy.
      return in.readAllBytes();
    }
  }
}
