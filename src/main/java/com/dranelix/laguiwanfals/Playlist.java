/*
 * Keeps a playlist's metadata, items and cursor, moving the cursor through the items in sequence
 * or, in SHUFFLE mode, through playOrder, which usesPlayOrder shuffles on first need.
 * PlaylistExpander collects items from parallel string arrays and build() copies them into a fresh
 * Playlist. PlaylistLoader.save writes every field and item as JSON to a private file; load parses
 * it into json, which the Playlist(PlaylistLoader, Context) constructor reads back field by field,
 * so a successful load must come first.
 */
package com.dranelix.laguiwanfals;

import android.content.Context;
import android.os.Looper;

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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a cursor (the current index) and a play order. The play order lists the
 * item indices in the order SHUFFLE plays them; SEQUENTIAL plays the items as they stand. A
 * PlaylistExpander builds a playlist from track arrays, and a PlaylistLoader saves it as JSON in the
 * app's files and reads it back.
 */
public class Playlist {

  public enum UpdateMode {
    AUTOMATIC
  }

  public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  /**
   * MANUAL is a user's next or previous; AUTOMATIC is the move at the end of a track.
   */
  public enum AdvanceMode {
    MANUAL,
    AUTOMATIC
  }

  public String id;
  public String name;
  public String title;
  public String ownerClassName;
  /** The folder under the app's assets that holds the asset tracks. */
  public String audioFolder;
  public String directory;
  public String baseUrl;
  public int options;
  public AudioItem.Type defaultTrackType = AudioItem.Type.ASSET;
  /** How the playlist was made: FROM_RESOURCES, EXPANDED, or READY for an empty shell. */
  public PlaylistExpander.ExpanderState sourceType;
  public UpdateMode updateMode;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public List<AudioItem> items = new ArrayList<>();
  /**
   * Holds item indices; it is followed only in SHUFFLE mode and only while its size equals the
   * item count.
   */
  public List<Integer> playOrder = new ArrayList<>();
  public AudioService.State playerState = AudioService.State.Stopped;
  /**
   * -1 means no current track: getCurrentItem then returns null, and moveToNext starts at the
   * first position.
   */
  private int currentIndex = -1;
  /** Whether the play order was shuffled; one that was not is shuffled once SHUFFLE plays it. */
  private boolean shuffled;

  private Playlist() {
  }

  /**
   * Makes the playlist that the loader read.
   */
  public Playlist(PlaylistLoader loader, Context context) {
    JSONObject json = loader.json;
    // save leaves out null values, as JSONObject.put with null removes the key, and the null
    // fallback here brings them back as null.
    id = json.optString("id", null);
    name = json.optString("name", null);
    title = json.optString("title", null);
    ownerClassName = json.optString("ownerClassName", null);
    audioFolder = json.optString("audioFolder", null);
    directory = json.optString("directory", null);
    baseUrl = json.optString("baseUrl", null);
    options = json.optInt("options");
    // A missing enum key keeps the field's initial value, e.g. ASSET, SEQUENTIAL and OFF.
    // defaultTrackType is read before the items because it is their fallback type.
    defaultTrackType = readEnum(json, "defaultTrackType", AudioItem.Type.class, defaultTrackType);
    sourceType = readEnum(json, "sourceType", PlaylistExpander.ExpanderState.class, null);
    updateMode = readEnum(json, "updateMode", UpdateMode.class, null);
    shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class, shuffleMode);
    repeatMode = readEnum(json, "repeatMode", RepeatMode.class, repeatMode);
    JSONArray jsonItems = json.optJSONArray("items");
    for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
      JSONObject jsonItem = jsonItems.optJSONObject(i);
      AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
          jsonItem.optString("description", null),
          readEnum(jsonItem, "type", AudioItem.Type.class, defaultTrackType));
      item.artist = jsonItem.optString("artist", null);
      item.album = jsonItem.optString("album", null);
      item.year = jsonItem.optString("year", null);
      items.add(item);
    }
    JSONArray jsonOrder = json.optJSONArray("playOrder");
    for (int i = 0; jsonOrder != null && i < jsonOrder.length(); i++) {
      playOrder.add(jsonOrder.optInt(i));
    }
    // Restoring shuffled keeps a saved shuffled order as it is; without it usesPlayOrder would
    // shuffle it again.
    shuffled = json.optBoolean("shuffled");
    currentIndex = json.optInt("currentIndex", -1);
  }

  /**
   * A missing key gives the fallback; a present name that is no constant of the type makes
   * Enum.valueOf throw IllegalArgumentException.
   */
  private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type, E fallback) {
    String value = json.optString(key, null);
    return value != null ? Enum.valueOf(type, value) : fallback;
  }

  /**
   * A playlist is expandable when the app can keep the expanded playlist in its files, so it
   * need not be rebuilt on every start.
   */
  public static boolean isExpandable(Context context) {
    File filesDir = context.getFilesDir();
    return filesDir != null && filesDir.isDirectory() && filesDir.canWrite();
  }

  /**
   * Playlists are shared with the player on the main thread, and only there may they be compared
   * and handed over.
   */
  public static void checkState() {
    // A thread with no looper has a null myLooper, which also differs from the main looper and
    // throws.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Playlists are handed over on the main thread only");
    }
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /**
   * Two playlists are the same when they have the same id, whatever their items.
   */
  public boolean isSameAs(Playlist other) {
    // Two playlists with null ids also count as the same, since Objects.equals(null, null) is
    // true.
    return other != null && Objects.equals(id, other.id);
  }

  /**
   * Makes a new random play order of all items.
   */
  public void shuffle() {
    // Rebuilt from 0 to size-1 first, so the order covers exactly the current items even if items
    // changed.
    playOrder = sequentialOrder(items.size());
    Collections.shuffle(playOrder);
    shuffled = true;
  }

  private static List<Integer> sequentialOrder(int size) {
    List<Integer> order = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      order.add(i);
    }
    return order;
  }

  /**
   * SHUFFLE plays a shuffled order even when the mode was set after the playlist was built.
   */
  private boolean usesPlayOrder() {
    // So the first cursor move in SHUFFLE can replace playOrder as a side effect.
    if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
      shuffle();
    }
    // A play order of the wrong size is ignored, and the items then play in sequence.
    return shuffleMode == ShuffleMode.SHUFFLE && playOrder != null && playOrder.size() == items.size();
  }

  /**
   * Moves the cursor to the next track of the play order; from no current track that is the first.
   * At the end of a track, ONE_TRACK stays on it, and past the last track only ALL_TRACKS goes
   * round again; a manual move always goes round. Returns false when the cursor did not move on.
   */
  public boolean moveToNext(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    // ONE_TRACK holds only on automatic advance with a valid current track; a manual next still
    // moves on, and from -1 the advance goes to the first track of the order.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    // E.g. order [2, 0, 1] with current 0: indexOf gives 1, position 2, so the next item is 1. An
    // index not in the order, such as -1, gives position 0.
    int position = (usesPlayOrder() ? playOrder.indexOf(currentIndex) : currentIndex) + 1;
    if (position >= items.size()) {
      // Past the end, an automatic advance stops unless ALL_TRACKS and leaves the cursor where it
      // is; e.g. with 3 items and the last at position 2, OFF returns false.
      if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = usesPlayOrder() ? playOrder.get(position) : position;
    return true;
  }

  /**
   * Moves the cursor to the previous track of the play order, from the first to the last.
   */
  public boolean moveToPrevious() {
    if (items.isEmpty()) {
      return false;
    }
    // E.g. order [2, 0, 1] with current 2: position -1 wraps to 2, so the cursor moves to item 1.
    // This wraps whatever the repeat mode.
    int position = (usesPlayOrder() ? playOrder.indexOf(currentIndex) : currentIndex) - 1;
    if (position < 0) {
      position = items.size() - 1;
    }
    currentIndex = usesPlayOrder() ? playOrder.get(position) : position;
    return true;
  }

  /**
   * Builds a playlist from parallel track arrays. It can be cancelled from another thread while
   * addTracks runs.
   */
  public static class PlaylistExpander {

    public enum ExpanderState {
      READY,
      RUNNING,
      FROM_RESOURCES,
      EXPANDED,
      CANCELLED
    }

    public String id;
    public String name;
    public String ownerClassName;
    public String directory = "audio";
    public String baseUrl;
    public int options;
    public AudioItem.Type defaultTrackType = AudioItem.Type.ASSET;
    /**
     * volatile because cancel() may set it from another thread while addTracks runs.
     */
    public volatile ExpanderState state = ExpanderState.READY;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();
    private volatile boolean cancelled;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds one track for each file: its title, description and type come from the same index of
     * the other arrays, and an empty or missing type is the default track type.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Only READY becomes RUNNING, so later calls keep EXPANDED or CANCELLED, and items keep
      // adding up across calls.
      if (state == ExpanderState.READY) {
        state = ExpanderState.RUNNING;
      }
      // cancelled is checked before each file, so a cancel stops between tracks and keeps those
      // already added.
      for (int i = 0; i < files.length && !cancelled; i++) {
        // Shorter side arrays give empty strings: e.g. 3 files and 1 type leave tracks 2 and 3
        // with the default type. A type naming no constant makes valueOf throw
        // IllegalArgumentException.
        String type = i < types.length ? types[i] : "";
        AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : "",
            i < descriptions.length ? descriptions[i] : "",
            type.isEmpty() ? defaultTrackType : AudioItem.Type.valueOf(type));
        items.add(item);
      }
      // A cancel during the loop leaves CANCELLED, which build then stores as sourceType.
      if (state == ExpanderState.RUNNING) {
        state = ExpanderState.EXPANDED;
      }
      return this;
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.title = name;
      playlist.ownerClassName = ownerClassName;
      playlist.directory = directory;
      playlist.audioFolder = directory;
      playlist.baseUrl = baseUrl;
      playlist.options = options;
      playlist.defaultTrackType = defaultTrackType;
      playlist.sourceType = state;
      playlist.updateMode = updateMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // A copy, so later addTracks calls leave a built playlist unchanged.
      playlist.items = new ArrayList<>(items);
      // Starts sequential; in SHUFFLE, shuffle() replaces it and sets shuffled, so usesPlayOrder
      // does not shuffle it again.
      playlist.playOrder = sequentialOrder(items.size());
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel() {
      cancelled = true;
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }

  /**
   * Saves a playlist with the time of saving as JSON in the app's private files, and reads such a
   * file back. The state can be set to CANCELLED from another thread while a load runs.
   */
  public static class PlaylistLoader {

    public enum LoaderState {
      READY,
      RUNNING,
      DONE,
      CANCELLED,
      FAILED
    }

    /**
     * volatile so a cancel set from another thread is seen inside the read loop.
     */
    public volatile LoaderState state = LoaderState.READY;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    private final Playlist playlist;
    /**
     * Set by load and read directly by the Playlist constructor; null until a load parses.
     */
    private JSONObject json;

    /**
     * Without a playlist this loader is for load only, since save reads the playlist's fields.
     */
    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException, and one that is not a saved
     * playlist throws IOException with the state FAILED.
     */
    public void load(Context context, String filename) throws IOException {
      // Only READY becomes RUNNING, so a state set to CANCELLED beforehand makes the load return
      // without parsing.
      if (state == LoaderState.READY) {
        state = LoaderState.RUNNING;
      }
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // The state is checked after each 8 KB read, and a block read after a cancel is dropped.
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
          text.write(buffer, 0, n);
        }
      }
      // A cancelled load leaves json and timestamp as they were.
      if (isCancelled()) {
        return;
      }
      try {
        // Decoded as UTF-8 as save wrote it; a file without a numeric timestamp fails like broken
        // JSON, since getLong throws JSONException.
        json = new JSONObject(text.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException("Not a saved playlist: " + filename, e);
      }
      // Only RUNNING becomes DONE, so a cancel that lands after the read loop stays CANCELLED even
      // though json was parsed.
      if (state == LoaderState.RUNNING) {
        state = LoaderState.DONE;
      }
    }

    public void save(Context context, String filename) throws IOException {
      timestamp = System.currentTimeMillis();
      try {
        // The enum fields are written through their string form, which readEnum expects to be a
        // constant name.
        JSONObject out = new JSONObject()
            .put("timestamp", timestamp)
            .put("id", playlist.id)
            .put("name", playlist.name)
            .put("title", playlist.title)
            .put("ownerClassName", playlist.ownerClassName)
            .put("audioFolder", playlist.audioFolder)
            .put("directory", playlist.directory)
            .put("baseUrl", playlist.baseUrl)
            .put("options", playlist.options)
            .put("defaultTrackType", playlist.defaultTrackType)
            .put("sourceType", playlist.sourceType)
            .put("updateMode", playlist.updateMode)
            .put("shuffleMode", playlist.shuffleMode)
            .put("repeatMode", playlist.repeatMode)
            .put("currentIndex", playlist.currentIndex)
            .put("playOrder", new JSONArray(playlist.playOrder))
            .put("shuffled", playlist.shuffled);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : playlist.items) {
          jsonItems.put(new JSONObject()
              .put("uri", item.uri)
              .put("title", item.title)
              .put("description", item.description)
              .put("artist", item.artist)
              .put("album", item.album)
              .put("year", item.year)
              .put("type", item.type));
        }
        out.put("items", jsonItems);
        // MODE_PRIVATE replaces any file of that name, so each save overwrites the last.
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          file.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
      } catch (JSONException e) {
        throw new IOException("Cannot write playlist " + playlist.id, e);
      }
    }
  }
}
