/*
 * Tests create a Host, then call launch, deliver and run. Each call idles the main looper and each
 * IntentService's worker looper until they settle. Services live in the services map, one
 * controller per class, shared by binding and starting, so service() returns the same instance the
 * screen talks to. delivered records, in order, every start intent actually handed to a service,
 * and lastDelivered searches it. list, text, rowTitle and chooseFromRowMenu read and work the
 * current screen, so they need launch first.
 */
package com.dranelix.laguiwanfals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the tests: it creates each service the app starts, once, and
 * delivers its start intents; it binds the screen to the real player and cache services; and it
 * runs background work to its end. AsyncTasks run on the calling thread.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by service class. Each controller is created, with onCreate run, on first use.
   */
  final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  final List<Intent> delivered = new ArrayList<>();
  ActivityController<Audio501248> screen;
  /**
   * Incremented on each delivery, so every startCommand gets a new start id.
   */
  private int startId;

  Host() {
    // AsyncTasks run inline on the thread that executes them, so their results are in before the
    // next step.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Robolectric keeps statics between tests: earlier screens must not hear this test's broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Also clears the current playlist and both cache maps held in statics, so nothing carries
    // over from an earlier test.
    Audio501248_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    AudioCacheService.putCacheMap("Audio501248_cache.dat", null);
    // The player answers any bind intent; the cache service answers the screen's plain one.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).get().onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(null));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> ServiceController<T> service(Class<T> type) {
    // computeIfAbsent builds and creates the service once, and later calls return the same
    // controller.
    return (ServiceController<T>) services.computeIfAbsent(type, k -> Robolectric.buildService(type).create());
  }

  /**
   * Starts the screen as the launcher does and lets it settle.
   */
  Audio501248 launch() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup takes the activity through create, start and resume until it is visible.
    screen = Robolectric.buildActivity(Audio501248.class, launcher).setup();
    run();
    return screen.get();
  }

  /**
   * Delivers every started service intent and every posted message until nothing is left.
   */
  void run() {
    // Each round idles the main looper and then delivers one started service, returning once no
    // intent is left. Two hundred rounds without settling fail the test.
    for (int round = 0; round < 200; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      deliver(intent);
    }
    throw new AssertionError("The app kept starting services");
  }

  @SuppressWarnings("unchecked")
  void deliver(Intent intent) {
    // Robolectric also records bind intents as started; the screen binds with START intents and
    // a plain one to the cache service, which no device would deliver as a start.
    if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
        : intent.getAction().endsWith(".action.START")) {
      return;
    }
    // Recorded before the start, so lastDelivered also sees intents whose service goes on to start
    // others.
    delivered.add(intent);
    try {
      Class<? extends Service> type =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      ServiceController<? extends Service> controller = service(type);
      controller.withIntent(intent).startCommand(0, ++startId);
      if (controller.get() instanceof IntentService) {
        // An IntentService handles the intent on its own looper. Idling that looper runs
        // onHandleIntent before the main looper is idled.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  Intent lastDelivered(String action) {
    // Scans from the end, so it returns the latest intent with the action, or null.
    for (int i = delivered.size() - 1; i >= 0; i--) {
      if (action.equals(delivered.get(i).getAction())) {
        return delivered.get(i);
      }
    }
    return null;
  }

  RecyclerView list() {
    RecyclerView list = screen.get().findViewById(R.id.recycler);
    // Measuring and laying out makes the list bind its rows, so findViewHolderForAdapterPosition
    // has view holders to return.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    return list;
  }

  String text(int id) {
    return ((TextView) screen.get().findViewById(id)).getText().toString();
  }

  /**
   * Long-presses the row and picks the context menu entry with the given title, as a user does.
   */
  void chooseFromRowMenu(int position, int titleRes) {
    list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The menu is taken to be the latest dialog shown.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    String title = app.getString(titleRes);
    // Entries are matched by their text against the string resource.
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      if (title.equals(entries.getAdapter().getItem(i).toString())) {
        shadowOf(menu).clickOnItem(i);
        run();
        return;
      }
    }
    throw new AssertionError("No entry " + title + " in the menu of row " + position);
  }

  String rowTitle(int position) {
    RecyclerView list = list();
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
        .findViewById(R.id.row_title)).getText().toString();
  }
}
