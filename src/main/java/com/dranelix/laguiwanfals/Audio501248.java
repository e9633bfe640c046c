/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks the download and playback state of
 * each track. The playlist is either built at once from four parallel string-array resources, or,
 * when expandable, requested from the playlist-manager service through LOAD, EXPAND and SAVE
 * intents whose results come back as local broadcasts. The service connections and four broadcast
 * receivers are set up in onStart and released in onStop. Between those calls, service state
 * changes update the seek bar, play/pause buttons, title and a blinking pause indicator, and cache
 * loads start a background CacheRefreshTask. Context-menu actions lead to ringtone setting (gated
 * by write-settings and storage permissions), sharing, a track-info dialog and per-track cache
 * commands. Shuffle and repeat choices persist in a shared preferences file.
 */
package com.dranelix.laguiwanfals;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener the playlist adapter calls back into.
 */
public class Audio501248 extends AndromoActivity implements View.OnClickListener,
        AudioPlaylistAdapter.OnItemClickListener, AudioPlaylistAdapter.OnCreateItemContextMenuListener {
  
  /**
   * Starts at -1 and is resolved once in onCreate by matching this class against the
   * activity_000_classes array; the share actions use it to look up the activity title when there
   * is no track text.
   */
  int activityIndex = -1;
  private static boolean defaultFlag = true;
  /**
   * Shared by all instances; isParentReachable delegates to it with the "material" style name.
   */
  private static AndromoActivity.ParentActivityHelper helper = new AndromoActivity.ParentActivityHelper();
  private int toolbarSwatchColor;
  /**
   * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
   * runtime permission request or system settings screen is pending, so the action can resume
   * afterwards; -1 means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Playlist position that goes with pendingPermissionRequest; both are reset to -1 together
   * whenever a request finishes, is refused or is cancelled.
   */
  private int pendingPermissionPosition = -1;
  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Mirrors the text last written by setTitleText, even when the title view is missing, and is
   * saved as "StatusText" so the title can be restored after recreation.
   */
  private String statusText;
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * True between onServiceConnected and the unbind in onStop; cleared early if the system reports
   * a disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is requested, so onStart does not issue a second bind while the first
   * connection is still pending; cleared in onStop with serviceBound.
   */
  private boolean serviceBindStarted = false;
  private boolean audioCacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  
  /**
   * The blinker applies this value and then flips it, so it starts false, the first tick hides the
   * time text, the second shows it again, and so on.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * The blinker flips the current-time text between visible and invisible on each tick. It does
   * nothing before the view has been looked up.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after the visibility change makes consecutive ticks alternate: false hides the
        // view and becomes true, true shows it and becomes false.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Read from the default display in onCreate; stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Polls the service once a second while it reports playing, moving the seek bar and current-time
   * text; it stops rescheduling itself as soon as isPlaying is false, and updatePlaybackUi starts
   * it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // The service reports -1 when it has no position; the time text then shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Posting on the seek bar keeps the update on the UI thread; with seekBar cleared in
            // onStop the runnable skips its work and the chain ends.
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };
  
  protected RecyclerView recycler;
  
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, saved only while that dialog is showing and reapplied
   * after its description is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the values dialog 2 displays; they are filled by the metadata
   * callbacks and survive recreation through the saved state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; saved as "GettingTrackInfo", so a non-null value after
   * recreation means a fetch was in progress, and preparing dialog 3 starts the fetch for it.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by hasNewHtml against a stream URI; it is saved and restored under "LastBad7Html".
   */
  volatile String lastHtml;
  
  /**
   * True when the playlist comes from the playlist-manager service rather than straight from
   * resources; that decides whether onStop saves it and onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once both the playlist and the service are available; onCreate
   * clears it, and each consumer clears it after acting.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
   */
  private boolean retainingInstance;
  private CacheApi cacheApi;
  
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu expands the action then.
   */
  private boolean refreshPending;
  
  /**
   * Decides whether the refresh menu item is kept; it is set for expandable playlists and restored
   * from saved state.
   */
  private boolean needsRefreshAction;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  
  /**
   * True while the track-info dialog should be visible; the dialog buttons clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  
  private Playlist playlist;
  
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
   * reset to -1 once the play has been attempted.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Connection for the playback service; on connect it aligns the service's playlist with this
   * activity's, then performs any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceReference; get() may return null, which is
      // why later steps check audioService again.
      audioService = (AudioService)((LocalBinder)service).serviceReference.get();
      serviceBound = true;
      
      // The playback UI is refreshed first so that the seek bar and title show the service's
      // current state before any new track is started.
      updatePlaybackUi();
      
      // If the service is paused on this activity's playlist, the blinker is started here, because
      // the Paused broadcast may have arrived before this activity was listening.
      if (audioService != null) {
        if (isPlayingPlaylist()) {
          if (audioService.getState() == AudioService.State.Paused) {
            if (blinker != null) {
              if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
              }
            }
          }
        }
      }
      
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // An empty service takes this playlist with resume turned off; a service already holding
        // the same playlist instead becomes the shared instance, so the list, adapter and service
        // agree on the current index. A service holding a different non-empty playlist is left
        // alone.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumeSavedPosition(false);
        } else if (playlist.isSameAs(audioPlaylist)) {
          playlist = audioPlaylist;
          audioService.resumePosition = 0;
          audioService.setResumeSavedPosition(false);
          AudioPlaylistAdapter playlistAdapter = (AudioPlaylistAdapter) recycler.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(audioPlaylist);
          }
        }
        
        // A track requested by the launching intent takes precedence over the generic start at
        // track 0; either way both flags are cleared so the start happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsPlaylistRefresh = false;
        } else if (needsPlaylistRefresh) {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }
      
      // Icons are refreshed after connecting because getShuffleMode and getRepeatMode can fall
      // back on the service's values.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * Connection for the cache service; on connect it makes "audio_cache.dat" the active cache file,
   * queues a merge of this activity's own cache file, and starts a cache reconciliation pass.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
      audioCacheBound = true;
      AudioCacheService cacheService = audioCacheService;
      // If another cache file is active it is first stored in the cache map and saved before
      // switching; an active file with an empty or missing name is switched with the second
      // argument true, and the no-cache case switches with false.
      if (cacheService.cache != null) {
        if (!"audio_cache.dat".equals(cacheService.currentFile)) {
          if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
            cacheService.switchCache("audio_cache.dat", true);
          } else {
            AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cache);
            cacheService.saveCache(cacheService.currentFile);
            cacheService.switchCache("audio_cache.dat", false);
          }
        }
      } else {
        cacheService.switchCache("audio_cache.dat", false);
      }
      // The per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set,
      // unless the cache service has marked it as not found or it is already the active file.
      if (!AudioCacheService.isMarkedNotFound(cacheService, "Audio501248_cache.dat")
          && !"Audio501248_cache.dat".equals(cacheService.currentFile)) {
        Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dranelix.laguiwanfals.extra.FILENAME", "Audio501248_cache.dat");
        loaderIntent.putExtra("com.dranelix.laguiwanfals.extra.MERGE_AND_DELETE", true);
        cacheService.startService(loaderIntent);
      }
      // The cache service is now available, so the file-existence and status checks can run.
      startCacheRefresh();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      // Clears cacheApi along with the bound flag; audioCacheService itself keeps its reference.
      cacheApi = null;
    }
  };
  
  /**
   * Compares this class's fully qualified name with the context's package name plus each array
   * entry and returns the first matching index. For example, an array of {"Home", "Audio501248"}
   * with package com.dranelix.laguiwanfals gives 1; no match gives -1.
   */
  private int getActivityIndex() {
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    String className = getClass().getName();
    String prefix = getPackageName() + ".";
    for (int i = 0; i < classNames.length; i++) {
      if (className.equals(prefix + classNames[i])) {
        return i;
      }
    }
    return -1;
  }
  
  @Override
  protected boolean isParentReachable() {
    return helper.isParentReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio501248_activity_title);
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Sets up the control bar, buttons and list, restores dialog and status state, then picks a
   * playlist source: a load request to the playlist manager, a playlist built directly from
   * resources, or waiting for a manager operation already in progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio501248_activity_title);
    
    // The control bar is a ViewStub filled with music_controls; if inflation yields nothing the
    // stub is hidden so no empty space remains.
    ViewStub controls = findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id its own layout declares.
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }
    
    // Play and pause are kept in fields because setPlayButtonsVisible toggles them later; the
    // other buttons only need their click listener.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    
    recycler = findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes never resize the list view
    // itself.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    
    if (activityIndex == -1) {
      activityIndex = getActivityIndex();
    }
    
    boolean trackInfoPending = false;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pendingItem means a track-info fetch was interrupted; that also forces the
      // playlist reload below to use a maximum age of 0.
      trackInfoPending = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is written back to the title view so the header does not fall back
      // to an empty label.
      if (statusText != null) {
        setTitleText(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    needsPlaylistRefresh = false;
    
    // If the manager is already loading or expanding, no new request is sent; its completion
    // broadcast supplies the playlist later.
    if (!Audio501248_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needsRefreshAction = true;
        // The maximum age of a saved playlist is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or
        // 0 while a track-info dialog is showing or pending.
        long maxAgeMillisecs = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
        loadPlaylist(maxAgeMillisecs);
      } else {
        // A non-expandable playlist is assembled from four parallel arrays of files, titles,
        // descriptions and types, then shown at once through refreshPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio501248/playlist_0";
        expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
        Resources res = getResources();
        expander.addTracks(res.getStringArray(R.array.Audio501248_track_files),
            res.getStringArray(R.array.Audio501248_track_titles),
            res.getStringArray(R.array.Audio501248_track_descriptions),
            res.getStringArray(R.array.Audio501248_track_types));
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // The stored shuffle and repeat choices are applied to the new playlist so the user's
        // settings carry over.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylist();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these; after recreation the saved values from
        // savedInstanceState are kept.
        needsRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      // An expansion already underway shows the refresh spinner (or queues it until the menu
      // exists).
      if (Audio501248_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }
    
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
    
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // -1 asks applyColors to take the primary color from the toolbar theme.
    applyColors(-1);
  }
  
  /**
   * Computes the primary and secondary tint colors and applies them: primary to the play, pause,
   * prev and next buttons and the three text labels, secondary to the shuffle and repeat
   * indicators. A toolbarColor of -1 means the toolbar theme's primary color is used. If the theme
   * attribute is 0, the previous primaryColor stays in place.
   */
  private void applyColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
      }
    } else {
      this.primaryColor = toolbarColor;
    }
    // Secondary starts equal to primary and is replaced by the theme's secondary color when a
    // toolbar theme exists; updateShuffleIcon and updateRepeatIcon use it for the inactive look.
    this.secondaryColor = this.primaryColor;
    int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId),
          this.primaryColor);
    }
    
    ImageView controls = findViewById(R.id.play);
    if (controls != null) {
      controls.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    controls = findViewById(R.id.pause);
    if (controls != null) {
      controls.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView statusLabelView = findViewById(R.id.track_title);
    if (statusLabelView != null) {
      statusLabelView.setTextColor(primaryColor);
    }
    statusLabelView = findViewById(R.id.time_current);
    if (statusLabelView != null) {
      statusLabelView.setTextColor(primaryColor);
    }
    
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryColor);
    }
  }
  
  /**
   * A textColor other than -1 becomes the control bar background; controlBackColor goes to
   * applyColors, where -1 again means the theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int textColor, int controlBackColor) {
    if (textColor != -1) {
      this.toolbarSwatchColor = textColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyColors(controlBackColor);
  }
  
  /**
   * Binds both services and registers the four local receivers; each receiver field doubles as a
   * registered flag that onStop clears, so a second onStart without onStop does not register
   * twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !serviceBindStarted) {
      // Bind to the audio service
      serviceBindStarted = true;
      // The START action with PLAYER_TYPE 0 is sent through bindService with BIND_AUTO_CREATE, so
      // the service is created if needed but is not started as a started service by this call.
      Intent startIntent = new Intent("com.dranelix.laguiwanfals.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("com.dranelix.laguiwanfals.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Unlike the audio service, the cache service bind is not guarded by a flag and is issued on
    // every onStart.
    bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection,
        Context.BIND_AUTO_CREATE);
    
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.broadcast.STATE_CHANGED");
      filter.addAction("com.dranelix.laguiwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dranelix.laguiwanfals.broadcast.POSITION_CHANGED");
      filter.addAction("com.dranelix.laguiwanfals.broadcast.TRACK_CHANGED");
      filter.addAction("com.dranelix.laguiwanfals.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dranelix.laguiwanfals.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dranelix.laguiwanfals.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    
    // Shows the stopped state until the service connection reports the real one.
    updatePlaybackUi();
  }
  
  /**
   * On return to an expandable playlist, the manager's last recorded status decides what happens:
   * EXPANDED asks for a new expansion, and SAVED reloads the saved file with a one-day maximum
   * age; other statuses leave the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio501248_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisecs = 86400000L;
        loadPlaylist(maxAgeMillisecs);
      }
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * The scroll position is saved here so that refreshPlaylist can restore it after the list is
   * rebuilt.
   */
  @Override
  public void onPause() {
    super.onPause();
    
    saveListPosition();
    retainingInstance = false;
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }
  
  /**
   * Undoes onStart: saves the playlist if the manager is not already saving or expanding, cancels
   * the cache pass, unbinds both services, unregisters the receivers, and drops the cached seek
   * bar and title views.
   */
  @Override
  public void onStop() {
    super.onStop();
    // isSavingOrExpanding guards against sending a second save while the manager is still writing
    // or expanding the same playlist.
    if (playlistExpandable &&
        !Audio501248_PlaylistManager.isSavingOrExpanding(Audio501248.this)) {
      savePlaylist();
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindStarted = false;
    }
    if (audioCacheBound) {
      unbindService(audioCacheServiceConnection);
      audioCacheBound = false;
    }
    
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    // Clearing these makes the next updatePlaybackUi look them up again and rewrite the title,
    // since a null trackTitleView forces the title update.
    trackTitleView = null;
    seekBar = null;
    
    collapseRefreshAction();
  }
  
  @Override
  public void onDestroy() {
    // A running metadata task is cancelled so its callback does not show dialogs on a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is read from the live dialog only while it is showing; otherwise the key is
   * left out and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it to
   * "Audio501248_playlist.json" afterwards. An empty playlist with the same id, modes and owner is
   * placed in the manager's shared slot first, for the manager to fill.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio501248_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio501248/playlist_0";
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio501248_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio501248_track_files);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio501248_track_titles);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio501248_track_descriptions);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio501248_track_types);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.FILENAME", "Audio501248_playlist.json");
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    // The spinner stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast collapses
    // it, or until onStop.
    expandRefreshAction();
  }
  
  /**
   * Gives the current playlist to the adapter (creating it the first time), restores the scroll
   * position, starts a cache pass, and then handles pending auto-play. It returns early if the
   * view is not set up.
   */
  private void refreshPlaylist() {
    if (recycler == null) {
      return;
    }
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new AudioPlaylistAdapter(this, this, this, playlist));
    } else {
      AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    restoreListPosition();
    startCacheRefresh();
    
    if (playlist != null && audioService != null) {
      // The requested track is played only if the service is stopped, or paused on a different
      // playlist; a service playing anything, or paused on this same playlist, is not interrupted.
      // autoPlayTrack is cleared either way.
      if (autoPlayTrack >= 0) {
        Playlist audioPlaylist = audioService.getPlaylist();
        
        boolean sourcePlaylistIdenticalToPlaylistInAudioService = playlist.isSameAs(audioPlaylist);
        
        if (audioService.isStopped()
            || (audioService.isPaused() && !sourcePlaylistIdenticalToPlaylistInAudioService)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        
      } else if (needsPlaylistRefresh) {
        Playlist audioPlaylist = audioService.getPlaylist();
        
        boolean sourcePlaylistIdenticalToPlaylistInAudioService = playlist.isSameAs(audioPlaylist);
        
        if (audioService.isStopped()
            || (audioService.isPaused() && !sourcePlaylistIdenticalToPlaylistInAudioService)) {
          playTrack(0);
        }
      } else {
        return;
      }
      needsPlaylistRefresh = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }
  
  /**
   * Marks pos as current in the playlist, then hands the playlist to the service and sends its
   * PLAY action with the track index. The current index is updated even when the adapter has no
   * item there or the service is not yet bound, in which case nothing else happens.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recycler.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(pos) : null;
    if (item == null
        || audioService == null) {
      return;
    }

    // Resume is turned off so the chosen track plays from the start rather than from a saved
    // position.
    audioService.setPlaylist(playlist);
    audioService.resumePosition = 0;
    audioService.setResumeSavedPosition(false);

    Intent startIntent = new Intent(audioService.getActionPlay(), null, this,
        audioService.getClass());
    startIntent.putExtra("com.dranelix.laguiwanfals.extra.TRACK_INDEX", pos);
    startService(startIntent);
    
    // Forces updatePlaybackUi to rewrite the title for the new track.
    trackTitleView = null;
    
    // If the service is not bound yet, the same PLAY intent is also used to bind, and the
    // connection callback updates the UI; otherwise the UI is updated at once.
    if (!serviceBound) {
      serviceBindStarted = true;
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updatePlaybackUi();
    }
  }

  /**
   * Shuffle and repeat choices are stored in this named preferences file rather than in the
   * activity's own preferences, which hold only the list position and player state.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.dranelix.laguiwanfals.AudioActivity",
        MODE_PRIVATE);
  }
  
  /**
   * Background pass that reconciles cache entries for every playlist track with the files on
   * external storage and with what the service is playing. It reads the activity's playlist and
   * services directly from the worker thread. It returns true when any entry changed, and
   * onPostExecute then redraws the list.
   */
  final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
    Audio501248 activity;
    
    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean cacheModified = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // A read-only mount still counts, because the pass only checks whether files exist.
        boolean canAccessExternalStorage = false;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
          canAccessExternalStorage = true;
        }
        
        // When downloads are not allowed, QUEUED entries are left queued instead of being started.
        boolean cachingEnabled = CachePolicy.isDownloadAllowed();
        
        if (activity.audioService != null) {
          boolean playlistIsPlaying =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is playing another playlist, AudioItem.empty() stands in for the
          // current item, so no track here counts as current.
          AudioItem currentAudioItem = playlistIsPlaying ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistCount = activity.playlist.size();
          for (int i = 0; i < playlistCount; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            boolean isCurrentTrack = false;
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              // A track is current when AudioItem.getFileName gives the same result for both URIs,
              // compared ignoring case.
              if (currentAudioItem != null
                  && audioItem.uri != null
                  && currentAudioItem.uri != null) {
                String audioItemFileName = AudioItem.getFileName(audioItem.uri);
                String currentItemFileName = AudioItem.getFileName(currentAudioItem.uri);
                if (audioItemFileName.equalsIgnoreCase(currentItemFileName)) {
                  isCurrentTrack = true;
                }
              }
              if (activity.audioCacheService.hasItem(trackUri)) {
                CacheItem item = activity.audioCacheService.getItem(trackUri);
                // An entry marked downloaded whose file cannot be found loses its persistent flag;
                // with storage not accessible the file counts as missing, so that case also clears
                // persistence.
                if (item.downloaded) {
                  boolean fileExists = false;
                  if (canAccessExternalStorage) {
                    if (activity.audioCacheService != null
                        && item.fileName != null
                        && item.fileName.length() > 0) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(trackUri));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setPersistent(trackUri, false);
                    cacheModified = true;
                  }
                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileExists = false;
                  if (canAccessExternalStorage) {
                    if (activity.audioCacheService != null
                        && item.fileName != null
                        && item.fileName.length() > 0) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(trackUri));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setPersistent(trackUri, true);
                  } else {
                    activity.audioCacheService.setStatus(trackUri,
                        CacheItem.Status.NONE);
                  }
                  cacheModified = true;
                }
                // The status comes from the item fetched at the top of the loop. QUEUED tracks are
                // downloaded when allowed, cacheable and not a live stream; PLAYING or STREAMING
                // on a track that is not the current playing one is set to STOPPED.
                CacheItem.Status status = item.status;
                if (cachingEnabled
                    && status == CacheItem.Status.QUEUED) {
                  if (audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                      activity.audioCacheService.download(audioItem.uri);
                    }
                  }
                } else if (status == CacheItem.Status.PLAYING
                    || status == CacheItem.Status.STREAMING) {
                  if (!playlistIsPlaying || !isCurrentTrack) {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                    cacheModified = true;
                  }
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other state the loop moves on without
              // counting a change.
              if (playlistIsPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
                } else {
                  continue;
                }
                cacheModified = true;
              }
            }
          }
        } else {
          // Without a playback service only the file checks run; a downloaded entry whose file
          // still exists, and an entry in any other status, are skipped without counting a change.
          int playlistCount = activity.playlist.size();
          for (int i = 0; i < playlistCount; i++) {
            if (this.isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(trackUri)) {
                CacheItem item = activity.audioCacheService.getItem(trackUri);
                if (item.downloaded) {
                  boolean fileExists = false;
                  if (canAccessExternalStorage) {
                    if (activity.audioCacheService != null
                        && item.fileName != null
                        && item.fileName.length() > 0) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(trackUri));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setPersistent(trackUri, false);
                  } else {
                    continue;
                  }
                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileExists = false;
                  if (canAccessExternalStorage) {
                    if (activity.audioCacheService != null
                        && item.fileName != null
                        && item.fileName.length() > 0) {
                      File cacheFile = new File(activity.audioCacheService.getFilePath(trackUri));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setPersistent(trackUri, true);
                  } else {
                    activity.audioCacheService.setStatus(trackUri,
                        CacheItem.Status.NONE);
                  }
                } else {
                  continue;
                }
                cacheModified = true;
              }
            }
          }
        }
      }
      return cacheModified;
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Boolean result) {
      // The list is redrawn only for an uncancelled pass that changed something; a cancelled pass
      // leaves the work to the pass that replaced it.
      if (!isCancelled()
          && result) {
        if (activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * A new pass replaces one still running; it needs the playlist and the bound cache service.
   */
  private void startCacheRefresh() {
    if (playlist == null || audioCacheService == null) {
      return;
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
    }
    cacheRefreshTask = new CacheRefreshTask();
    cacheRefreshTask.activity = this;
    cacheRefreshTask.execute();
  }
  
  /**
   * Scrolls to the "listIndex" saved by saveListPosition, or to the top when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int position = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the playlist's player
   * state and current index; commit writes synchronously, so the value is on disk before onPause
   * returns.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the indicator icon and the stored
   * preference, then shows the toast if any text is given.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIcon(newRepeatMode);

    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Applies a shuffle mode to both the local and the service playlist, updates the icon, persists
   * the choice and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
    // Set the new shuffle mode in the local playlist and in the audio service's playlist.
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The local order is copied when the service list is null or empty, or has as many items
        // as the local order. For example, 10 order entries and 10 service items are copied; 12
        // service items get a fresh shuffle.
        boolean idOrderCopied = false;
        if (playlist != null
            && playlist.playOrder != null
            && (audioPlaylist.items == null
            || audioPlaylist.items.size() == 0
            || playlist.playOrder.size() == audioPlaylist.items.size())) {
          // Give the service's playlist the same order as the local one.
          audioPlaylist.playOrder = new ArrayList<>(playlist.playOrder);
          idOrderCopied = true;
        }
        // Generate a new id order if it could not be copied.
        if (!idOrderCopied) {
          audioPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(newShuffleMode);
    
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The stored preference wins. Because getSavedRepeatMode supplies OFF when the key is missing,
   * the playlist and service fallbacks are reached only when the preferences object itself is
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
   * RepeatMode constant.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode newRepeatMode = null;
    
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      String repeatModeStr = settings.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      newRepeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    return newRepeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode newShuffleMode = null;
    
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      String shuffleModeStr = settings.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      newShuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }
    return newShuffleMode;
  }

  /**
   * Inflates the list menu, shows share as an always-visible icon when enabled, and keeps the
   * refresh item only for playlists that need it. A spinner requested before the menu existed is
   * expanded here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needsRefreshAction) {
      // The item is kept in a field so that expandRefreshAction and collapseRefreshAction can act
      // on it later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        expandRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens; an unknown repeat mode leaves "off" checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int toCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = subMenu.findItem(toCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int toCheck = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case OFF:
            toCheck = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            toCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            toCheck = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkItem = subMenu.findItem(toCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the playback, mode, refresh and share items; anything not marked handled goes to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        // Repeat changes need a playlist; shuffle changes do not, and they are not marked handled,
        // so the superclass also receives those items.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so the rebuilt list can be restored to it.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getActionStop(), null, this,
              audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.share: {
        // Share text is built from the service's current track when there is one: "listening to"
        // the now-playing text (unless it is the no-track label), followed by the track's web URI.
        // Otherwise the text comes from the playlist's current item, and as a last resort from the
        // activity title.
        String body = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null
              && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            body = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.hasWebUri()) {
              if (body.length() > 0) {
                body += " ";
              }
              body += audioItem.uri;
            }
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          body = getNowPlayingText(playlist.getCurrentItem());
        }
        if (body.length() == 0) {
          String appName = ActivityTitles.get(this, activityIndex);
          body = getString(R.string.listening_to, appName);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      default:
        break;
    }
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * True only when the service is bound, a playlist exists and the service holds the same playlist
   * according to isSameAs; most UI updates are gated on this.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds the per-track context menu; the group id selects the action and the item id carries the
   * track position, which onContextItemSelected reads back. An invalid position leaves the menu
   * empty.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
    if (playlist == null
        || !playlist.isValidIndex(pos)) {
      return;
    }
    
    AudioItem item = playlist.getItem(pos);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    
    if (ringtoneMenuEnabled) {
      // The ringtone entry is offered only when isCellular is true.
      if (isCellular()) {
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationMenuEnabled) {
      menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * The item id is the track position; -1 falls through to the superclass. Groups 1 to 3 set
   * sounds, 4 shares, 6 shows track info, and 11 to 19 control playback and the cache for that
   * position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int pos = item.getItemId();
    if (pos == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    case 1:
      if (ringtoneMenuEnabled) {
        // Write-settings access is checked first; once it is there, requestStoragePermission takes
        // over, otherwise the settings flow runs and onActivityResult resumes the action.
        if (canWriteSettings()) {
          requestStoragePermission(1, pos);
        } else {
          requestWriteSettings(1, pos);
        }
      }
      break;
    case 2:
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(2, pos);
        } else {
          requestWriteSettings(2, pos);
        }
      }
      break;
    case 3:
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(3, pos);
        } else {
          requestWriteSettings(3, pos);
        }
      }
      break;
    case 4:
      if (shareMenuEnabled) {
        Intent sendIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            String text = getNowPlayingText(audioItem);
            // Text from getNowPlayingText falls back to the activity title when it is empty.
            if (text.length() == 0) {
              String appName = ActivityTitles.get(this, activityIndex);
              text = getString(R.string.listening_to, appName);
            }
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
      break;
    case 6: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
          pendingItem = audioItem;
          // Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
          // pendingItem.
          showDialog(3);
        }
      }
      break;
    }
    // Downloads a track and plays it when done. A PLAY intent for the service, carrying index,
    // playlist id, manager prefix, title and a PendingIntent that reloads the saved playlist, is
    // wrapped in a PendingIntent and given to the cache service. Live streams and non-cacheable
    // items are skipped.
    case 11: {
      if (playlist == null) {
        break;
      }
      AudioItem audioItem = playlist.getItem(pos);
      if (audioItem == null
          || !audioItem.isCacheable()
          || audioItem.type.isLiveStream()) {
        break;
      }
      // Two separate codes from RequestCodes.next keep the reload and the play PendingIntents
      // distinct, since PendingIntents that differ only in extras would otherwise be treated as
      // the same one.
      int requestCode = RequestCodes.next();
      String title = audioItem.title;

      Intent intent = new Intent("com.dranelix.laguiwanfals.audio.action.PLAY", null,
          this, AudioService.class);
      intent.putExtra("com.dranelix.laguiwanfals.extra.TRACK_INDEX", pos);
      intent.putExtra("com.dranelix.laguiwanfals.extra.PLAYER_TYPE", 0);
      if (playlist != null) {
        intent.putExtra("com.dranelix.laguiwanfals.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.dranelix.laguiwanfals.extra.PLAYLIST_MANAGER_PREFIX",
          Audio501248_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
        intent.putExtra("com.dranelix.laguiwanfals.extra.TITLE", title);
      }
      Intent loadIntent = Audio501248_PlaylistManager.createLoadIntent(this, "Audio501248_playlist.json");
      intent.putExtra("com.dranelix.laguiwanfals.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

      PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
          intent, 0);
      if (pendingIntent != null) {
        if (audioCacheService != null) {
          // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
          // intent with AUTOPLAY set starts the service with the same PendingIntent.
          audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);

        } else {
          Intent downloadIntent = new Intent("com.dranelix.laguiwanfals.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", true);
          downloadIntent.putExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY_INTENT",
              pendingIntent);

          startService(downloadIntent);
        }

      } else {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
      }
      break;
    }
    // Downloads a cacheable, non-live track without auto-play, through the bound service or a
    // DOWNLOAD intent when unbound.
    case 12: {
      if (playlist == null) {
        break;
      }
      AudioItem audioItem = playlist.getItem(pos);
      if (audioItem == null
          || !audioItem.isCacheable()
          || audioItem.type.isLiveStream()) {
        break;
      }
      if (audioCacheService != null) {
        audioCacheService.download(audioItem.uri);

      } else {
        Intent downloadIntent = new Intent("com.dranelix.laguiwanfals.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", audioItem.uri);
        downloadIntent.putExtra("com.dranelix.laguiwanfals.extra.AUTOPLAY", false);
        
        startService(downloadIntent);
      }
      
      break;
    }
    // Cancels a download only while the track is QUEUED or DOWNLOADING, by sending FileDownloader
    // a CANCEL intent with the URI, the current time and the active cache file name.
    case 13: {
      if (playlist == null || audioCacheService == null) {
        break;
      }
      AudioItem audioItem = playlist.getItem(pos);
      if (audioItem == null) {
        break;
      }
      AudioCacheService cacheService = audioCacheService;
      String trackUri = audioItem.uri;
      if (cacheService.cache != null && trackUri != null && trackUri.length() > 0) {
        CacheItem.Status status = cacheService.cache.getStatus(trackUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
          Intent cancelIntent = new Intent("com.dranelix.laguiwanfals.FileDownloader.action.CANCEL",
              null, cacheService.getApplicationContext(), FileDownloader.class);
          cancelIntent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", trackUri);
          cancelIntent.putExtra("com.dranelix.laguiwanfals.extra.TIMESTAMP", System.currentTimeMillis());
          cancelIntent.putExtra("com.dranelix.laguiwanfals.extra.AUDIO_CACHE_FILENAME",
              cacheService.currentFile);
          cacheService.startService(cancelIntent);
        }
      }
      
      break;
    }
    case 14: {
      playTrack(pos);
      break;
    }
    case 15: {
      playTrack(pos);
      break;
    }
    // Pause is sent only when the service is playing this playlist and pos is its current index;
    // resume is cleared first.
    case 16: {
      if (audioService == null) {
        break;
      }
      if (playlist == null) {
        break;
      }
      boolean playing = playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrentTrack = playing && playlist.isCurrentIndex(pos);
      if (isCurrentTrack) {
        audioService.resumePosition = 0;
        audioService.setResumeSavedPosition(false);
        startService(new Intent(audioService.getActionPause(), null,
            this, audioService.getClass()));
      }
      break;
    }
    // Same check as pause, but sends the service's stop action.
    case 17: {
      if (audioService == null) {
        break;
      }
      if (playlist == null) {
        break;
      }
      boolean playing = playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrentTrack = playing && playlist.isCurrentIndex(pos);
      if (isCurrentTrack) {
        audioService.resumePosition = 0;
        audioService.setResumeSavedPosition(false);
        startService(new Intent(audioService.getActionStop(), null,
            this, audioService.getClass()));
      }
      break;
    }
    // For the current track of the playing playlist, playback seeks to 0 and its cached progress
    // is reset; for other tracks only the cached progress is reset, which requires the cache
    // service. The list is redrawn whenever something was reset.
    case 18: {
      if (audioService == null) {
        break;
      }
      if (playlist == null) {
        break;
      }
      boolean updateRecycler = false;
      boolean playing = playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrentTrack = playing && playlist.isCurrentIndex(pos);
      if (isCurrentTrack) {
        audioService.resumePosition = 0;
        audioService.setResumeSavedPosition(false);
        audioService.seekTo(0);
        if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getItemUri(pos), 0);
        }
        updateRecycler = true;
      } else if (audioCacheService != null) {
        audioCacheService.setProgress(playlist.getItemUri(pos), 0);
        updateRecycler = true;
      }
      if (updateRecycler) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    // Deletes the cached file through the bound service, or with a DELETE intent when unbound.
    case 19: {
      if (playlist == null) {
        break;
      }
      AudioItem audioItem = playlist.getItem(pos);
      if (audioItem == null) {
        break;
      }
      if (audioCacheService != null) {
        audioCacheService.deleteCachedFile(audioItem.uri);
        
      } else {
        Intent deleteIntent = new Intent("com.dranelix.laguiwanfals.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("com.dranelix.laguiwanfals.extra.FROM_URI", audioItem.uri);
        startService(deleteIntent);
      }
      
      break;
    }
    default:
      return super.onContextItemSelected(item);
    }
    // Every recognized group reports the item as handled, even when its guard conditions stopped
    // the action.
    return true;
  }
  
  /**
   * Records the pending action, then either asks for storage permission (with a rationale dialog
   * when the system suggests one) or, if it is already granted, sets the sound at once and clears
   * the pending state. The type doubles as the permission request code, which
   * onRequestPermissionsResult maps back to a sound type.
   */
  private void requestStoragePermission(int type, int pos) {
    pendingPermissionRequest = type;
    pendingPermissionPosition = pos;
    
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is read at click time from pendingPermissionRequest, which still
              // holds the type stored on entry.
              ActivityCompat.requestPermissions(Audio501248.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionPosition = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
          }
        };
        showPermissionDialog(
            getString(R.string.file_save_permission_request), clickListener,
            cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
      return;
    }
    
    switch(type) {
    case 1:
      setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(pos, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * Request codes 1, 2 and 3 match the sound types chosen in the context menu; on a grant the
   * stored position is used. The pending state is cleared afterwards in every case, including a
   * denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }
  
  /**
   * Explains the need, then opens the system screen for modifying settings for this package with
   * request code 50; onActivityResult continues from there. Refusing or cancelling clears the
   * pending action.
   */
  private void requestWriteSettings(final int type, final int pos) {
    pendingPermissionRequest = type;
    pendingPermissionPosition = pos;
    
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.dranelix.laguiwanfals"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionRequest = -1;
          pendingPermissionPosition = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        clickListener, cancelListener);
  }
  
  /**
   * Before Android 6.0 no special grant exists, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }
  
  /**
   * Builds the track-info strings from stream metadata and shows dialog 2. The task and pending
   * item are cleared at once; the UI work is posted to the handler, which belongs to the thread
   * that created the activity.
   */
  private void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // Without metadata, or with the empty instance, only the item title is shown and the
          // stream section is empty.
          if (info == null || info == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; for example, a station "Radio"
            // playing "Tune" gives "Radio", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator +
                  info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero server status reads as online; the listener counts and bitrate follow on
            // separate lines.
            String status = info.serverStatus != 0 ?
                getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
          }

          // Stream metadata carries no artist, album or year, so those sections are emptied and
          // their headings are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * True when the URI is non-null and differs from lastHtml; for a live stream it decides between
   * fetching metadata and showing an empty result.
   */
  private boolean hasNewHtml(final String html) {
    return html != null && !html.equals(lastHtml);
  }
  
  /**
   * Dialog 2 is the track-info view, inflated once and kept in trackInfoView so onPrepareDialog
   * and onSaveInstanceState can reach its views; dialog 3 is an indeterminate progress dialog that
   * cancels the running fetch when dismissed.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    
    switch (id) {
    case 2: {
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // Clearing the flag keeps the dialog from being refilled or its scroll saved after it is
          // closed.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    }
    case 3: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingItem = null;

            // Removing the managed dialog means it is not restored and is created again the next
            // time track info is requested.
            removeDialog(3);
          }
        }
      };
      progressDialog.setOnCancelListener(cancelListener);
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    
    return dialog;
  }  
  
  /**
   * Dialog 2 is filled from the trackInfo fields, showing each section's heading, divider and text
   * only when its value is non-empty. Preparing dialog 3 starts the metadata fetch for
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTv = trackInfoView.findViewById(R.id.title_text);
        if (titleTv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleTv.setText(trackInfoTitle);
          } else {
            titleTv.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTv = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null
            && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTv != null) {
            artistTv.setText(trackInfoArtist);
            artistTv.setVisibility(View.VISIBLE);
          }

        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTv != null) {
            artistTv.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTv = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
            && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTv != null) {
            albumTv.setText(trackInfoAlbum);
            albumTv.setVisibility(View.VISIBLE);
          }
          
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTv != null) {
            albumTv.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTv = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
            && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTv != null) {
            yearTv.setText(trackInfoYear);
            yearTv.setVisibility(View.VISIBLE);
          }

        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTv != null) {
            yearTv.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTv = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
            && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTv != null) {
            shoutcastTv.setText(trackInfoShoutcast);
            shoutcastTv.setVisibility(View.VISIBLE);
          }

        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTv != null) {
            shoutcastTv.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTv = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
            && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTv != null) {
            descriptionTv.setText(trackInfoDescription);
            descriptionTv.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // immediately would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
          
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTv != null) {
            descriptionTv.setVisibility(View.GONE);
          }
        }        
      }
      break;
    case 3:
      if (pendingItem != null) {
        final AudioItem item = pendingItem;
        // A live stream gets stream metadata only when hasNewHtml accepts its URI; otherwise
        // onTrackInfoReady runs at once with the empty result.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            ShoutcastMetadataTask.Listener shoutcastListener =
                new ShoutcastMetadataTask.Listener() {
              @Override
              public void onMetadataReady(ShoutcastMetadata metadata) {
                onTrackInfoReady(item, metadata);
              }
            };
            ShoutcastMetadataTask shoutcastTask =
                new ShoutcastMetadataTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            String[] uris = new String[] {
              item.uri
            };
            shoutcastTask.execute(uris);
          } else {
            onTrackInfoReady(item, ShoutcastMetadata.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoTask.Listener metadataListener =
              new TrackInfoTask.Listener() {
            @Override
            public void onMetadataReady(String title, String artist,
                String album, String year) {
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
              // An empty or missing title from the file tags falls back to the playlist title.
              trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          // Asset tracks are read through a file descriptor from the app's assets; other tracks
          // are read from their URI by UrlMetadataTask.
          if (item.isAsset()) {
            AssetMetadataTask assetMetadataTask =
                new AssetMetadataTask(metadataListener);
            trackInfoTask = assetMetadataTask;
            try {
              String uri = item.uri;
              String audioFolder = playlist.audioFolder;
              // A playlist audio folder is prefixed to the path; for example, folder "audio" and
              // URI "a.mp3" open "audio/a.mp3".
              if (audioFolder != null && !"".equals(audioFolder)) {
                uri = audioFolder + "/" + uri;
              }
              AssetFileDescriptor fd = getAssets().openFd(uri);
                
              AssetFileDescriptor[] fds = new AssetFileDescriptor[] {
                fd
              };
              assetMetadataTask.execute(fds);
              
            } catch (IOException ioe) {
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            UrlMetadataTask urlMetadataTask =
                new UrlMetadataTask(metadataListener);
            trackInfoTask = urlMetadataTask;
            String[] uris = new String[] {
              item.uri
            };
            urlMetadataTask.execute(uris);
          }
        }
      } else {
        // With nothing pending, for example after the fetch already finished, the progress dialog
        // is removed instead of being left spinning.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
      break;
    default:
      break;
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // After the write-settings screen, a grant resumes the stored action through the
      // storage-permission step; no grant drops it.
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1
              && pendingPermissionPosition != -1) {
            requestStoragePermission(pendingPermissionRequest,
                pendingPermissionPosition);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Devices whose TelephonyManager reports no phone type return false; if no TelephonyManager is
   * available the result stays true.
   */
  private boolean isCellular() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Neither broadcast triggers any action here.
      if ("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dranelix.laguiwanfals.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Checks in order that external storage is mounted for writing, a playlist exists, the position
   * is valid, the track is not a live stream, and that a ringtone is only set on a phone-capable
   * device. It then asks SetRingtoneService to do the work with the item, audio folder and sound
   * type.
   */
  private void setAsSound(int pos, int type) {
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem item = null;
    if (playlist.isValidIndex(pos)) {
      item = playlist.getItem(pos);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }
    
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    
    if (!isCellular()
        && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
    }
    
    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    serviceIntent.putExtra("com.dranelix.laguiwanfals.SetRingtoneService.AUDIO_ITEM", item);
    serviceIntent.putExtra("com.dranelix.laguiwanfals.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
    serviceIntent.putExtra("com.dranelix.laguiwanfals.SetRingtoneService.RINGTONE_TYPE", type);
    startService(serviceIntent);
  }

  /**
   * Maps the three RingtoneManager types to display names for error messages; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String typeName = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  
  /**
   * Only a writable mount counts here; a read-only mount returns false.
   */
  private static boolean isStorageMounted() {
    boolean result = false;
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      result = true;
    }
    return result;
  }

  /**
   * Builds share text as the title, then any of artist, album and year in parentheses joined by ",
   * ", then the web URI if there is one. For example, title "Song", artist "A" and year "1999"
   * give "Song (A, 1999)". Without a title only the URI is used; the result is wrapped in the
   * "listening to" string.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String trackName = audioItem.title;
      if (trackName != null
          && trackName.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        nowPlayingText = trackName;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", ";
              nowPlayingText += album;
            }
            if (hasYear) {
              nowPlayingText += ", ";
              nowPlayingText += year;
            }
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) {
              nowPlayingText += ", ";
              nowPlayingText += year;
            }
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        if (audioItem.hasWebUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else {
        String trackUri = audioItem.uri;
        if (trackUri != null
            && trackUri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Routes the control buttons. Next and previous go to the service when it plays this playlist
   * and otherwise only move the local selection. Play hands the playlist to the service and starts
   * from its current index. Shuffle toggles its mode, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    
    switch (view.getId()) {
    case R.id.next: {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
        
      } else if (playlist != null) {
        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.pause: {
      if (audioService != null) {
        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
      }
      break;
    }
    case R.id.play: {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        // Without a playlist the service is asked to start track 0.
        int position = playlist != null ? playlist.getCurrentIndex() : 0;
        startIntent.putExtra("com.dranelix.laguiwanfals.extra.TRACK_INDEX", position);
        startIntent.putExtra("com.dranelix.laguiwanfals.extra.PLAYER_TYPE", 0);
        startService(startIntent);
      }
      break;
    }
    case R.id.prev: {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
        
      } else if (playlist != null) {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.stop: {
      if (audioService != null) {
        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
      }
      break;
    }
    case R.id.indicator_shuffle: {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
      break;
    }
    case R.id.indicator_repeat: {
      switch (getRepeatMode()) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    }
    default:
      break;
    }
  }
  
  /**
   * One Toast is reused, so quick repeated taps replace the message instead of queueing several
   * toasts.
   */
  private void showToast(String text) {
    if (text == null || text.length() == 0) {
      return;
    }
    
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }
  
  /**
   * If the menu is not built yet, the request is remembered in refreshPending and
   * onCreateOptionsMenu applies it.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }
  
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Syncs the seek bar, time labels, title and play/pause buttons with the service. When this
   * playlist is not the service's, it shows the stopped look, stops the blinker and redraws the
   * list. It looks up the seek bar on every call, because onStop clears it.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    
    if (audioService != null && isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasCurrentTrack()) {
        int maxValue = audioService.getDuration();
        seekBar.setMax(maxValue);
        // The title is rewritten only when the title view has not been looked up yet or the status
        // is empty or the no-track label, so a title set by broadcasts is not overwritten.
        if (trackTitleView == null
            || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }
        
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }

        // The once-a-second progress updater is started only while playing; it stops itself when
        // playback stops.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          // Only user drags seek the service, and only while this playlist is the one playing;
          // programmatic progress updates are ignored.
          if (!fromUser) {
            return;
          }
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
      });
      
      setPlayButtonsVisible(audioService.isPlaying());
      
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayButtonsVisible(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      
      stopBlink();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to load "Audio501248_playlist.json" if it is no older than the given
   * age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.action.LOAD", null, this,
        Audio501248_PlaylistManager.class);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.FILENAME", "Audio501248_playlist.json");
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.action.SAVE", null, this,
        Audio501248_PlaylistManager.class);
    intent.putExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.FILENAME", "Audio501248_playlist.json");
    // The manager takes the playlist from its shared current-playlist slot, so it is placed there
    // before the SAVE intent is sent.
    Audio501248_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A cache file that finished loading is checked against the files on disk.
      if ("com.dranelix.laguiwanfals.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        startCacheRefresh();
      }
    }
  }
  
  /**
   * Shows pause instead of play only when playing is true and the service holds this playlist; in
   * every other case play is shown and pause hidden.
   */
  private void setPlayButtonsVisible(boolean playing) {
    boolean playingPlaylist = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
   * reset the drawable and use the secondary tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the primary
   * color, and OFF or unknown modes with the secondary color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
        
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
        
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Applies service broadcasts to the UI, but drops every broadcast while the service is not
   * playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.dranelix.laguiwanfals.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.dranelix.laguiwanfals.extra.STATE");
        
        // Enum.valueOf throws if the STATE extra is missing or not a State constant name.
        switch (AudioService.State.valueOf(stateStr)) {
        // While preparing, the pause button is shown and the position reset, so the UI already
        // looks like playback even though no audio has started yet.
        case Preparing:
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          setPlayButtonsVisible(true);
          stopBlink();
          
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
          
        case Playing:
          updatePlaybackUi();
          setPlayButtonsVisible(true);
          stopBlink();
          break;
          
        // Paused is the only state that starts the blinker. The other states call stopBlink.
        case Paused:
          setPlayButtonsVisible(false);
          if (blinker != null) {
            if (!blinker.running) {
              blinker.handler.postDelayed(blinker.task, blinker.interval);
              blinker.running = true;
            }
          }
          break;
          
        case Stopped:
          // The seek bar is looked up again because onStop clears the field.
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          setPlayButtonsVisible(false);
          stopBlink();
          
          // A real track title is blanked on stop, but the no-track label is left in place.
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            setTitleText("");
          }
          
          break;

        default:
          break;
        }
        // The list is redrawn after any state change so per-row playback indicators update.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.dranelix.laguiwanfals.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dranelix.laguiwanfals.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dranelix.laguiwanfals.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no-track label; a non-empty text while the service is stopped
        // and a real title is shown is replaced by an empty title.
        String nowPlayingText =
            intent.getStringExtra("com.dranelix.laguiwanfals.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null
            || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.State.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
        
      } else if ("com.dranelix.laguiwanfals.broadcast.TRACK_CHANGED".equals(action)) {
        
      } else if ("com.dranelix.laguiwanfals.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.dranelix.laguiwanfals.extra.ERROR_MESSAGE");
        // The error message replaces the title; a broadcast without a message changes nothing.
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }  
  
  /**
   * The view is looked up once and cached; if the layout has no such view the call does nothing.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * statusText is updated even when the view is missing, so saved state and the no-track
   * comparisons still see the latest text.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * The time text is forced visible because the blinker may have stopped on a hidden tick; nothing
   * happens before the view has been looked up.
   */
  private void stopBlink() {
    if (blinker != null
        && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  // Hands the loaded playlist to the audio service, keeping the service's current track selected.
  private void syncPlaylistWithService(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        Playlist current = playlist;
        boolean identical = true;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                || !EqualityUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                || !EqualityUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                || !EqualityUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                || !EqualityUtils.areEqual(servicePlaylist.title, current.title)
                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                || !EqualityUtils.areEqual(servicePlaylist.playOrder, current.playOrder)) {
              identical = false;
            }
          } else {
            identical = false;
          }
        }
        if (!identical) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item the service reports
          // as current; otherwise the loaded items are searched, first by equals, then by URI
          // ignoring case.
          if (index == -1
              || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (loadedPlaylist.items != null) {
                int size = loadedPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(loadedPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String trackUri = currentItem.uri;
                if (loadedPlaylist.items != null && trackUri != null) {
                  int size = loadedPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (trackUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index that is still -1 or out of range leaves the loaded playlist's current index
          // unchanged.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the saved playlist records whether the service was
        // playing, paused or stopped.
        loadedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.resumePosition = 0;
    }
  }
  
  /**
   * Receives playlist-manager results. A loaded or expanded playlist replaces the local one and
   * keeps the current shuffle and repeat modes; a missing saved file triggers an expansion from
   * resources. Errors collapse the spinner only for expansion failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the playlist is replaced, because it compares the service's playlist with
        // the old local one; a service with no playlist also counts.
        boolean alreadyPlayingThisPlaylist = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio501248_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylist();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // A playlist loaded from disk is saved again right away, so the copy on disk carries the
          // current modes, index and player state.
          savePlaylist();
          
          if (alreadyPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          
          // The UI and blinker are brought up to date, as in onServiceConnected, because the
          // service may already be paused on this playlist.
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                  if (!blinker.running) {
                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                    blinker.running = true;
                  }
                }
              }
            }
          }
        }
        
      } else if ("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved file exists (or it is too old), so the playlist is rebuilt from the
        // resource arrays.
        expandPlaylist();
        
      } else if ("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean alreadyPlayingThisPlaylist = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio501248_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylist();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // No save follows here because the expand request asked the manager to save after
          // expanding.
          if (alreadyPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        collapseRefreshAction();
        
      } else if ("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        
      } else if ("com.dranelix.laguiwanfals.Audio501248.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusMessage = intent.getStringExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.STATUS");
        if (statusMessage != null) {
          // PlaylistStatus.valueOf throws if the status string is not a constant name; of the
          // error statuses, only ERROR_EXPANDING changes the UI, by collapsing the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch (status) {
          case ERROR_SAVING:
            break;
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            collapseRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }  
}
