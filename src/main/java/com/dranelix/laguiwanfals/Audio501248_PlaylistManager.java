/*
 * Loads, expands and saves a Playlist on this IntentService's worker thread, and reports each
 * outcome as a local broadcast. Load, expand and save requests are queued and handled one at a
 * time in onHandleIntent, while ACTION_CANCEL is caught earlier in onStartCommand so it can flag a
 * loader or expander that is still running. A static field holds the last loaded or expanded
 * playlist, which expand and save read. Each status change is also written to shared preferences,
 * so the static readStatus helpers can report it to other components.
 */
package com.dranelix.laguiwanfals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501248_PlaylistManager extends IntentService {

    /**
     * Preferences file and key that hold the name of the last PlaylistStatus passed to setStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.dranelix.laguiwanfals.Audio501248.PlaylistManager",
                                PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix() exposes;
     * the EXTRA_ keys below use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.dranelix.laguiwanfals.Audio501248.PlaylistManager.",
                                // Actions sent to this service
                                ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                                ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                                ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                                ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
                                // Broadcasts sent from this service
                                BRDCST_PREFIX = ACTION_PREFIX + "broadcast.",
                                BRDCST_PLAYLIST_LOADED = BRDCST_PREFIX + "PLAYLIST_LOADED",
                                BRDCST_PLAYLIST_NOT_LOADED = BRDCST_PREFIX + "PLAYLIST_NOT_LOADED",
                                BRDCST_PLAYLIST_SAVED = BRDCST_PREFIX + "PLAYLIST_SAVED",
                                BRDCST_PLAYLIST_EXPANDED = BRDCST_PREFIX + "PLAYLIST_EXPANDED",
                                BRDCST_ERROR = BRDCST_PREFIX + "ERROR";

    public static final String

            // Common extras
            EXTRA_PREFIX = "com.dranelix.laguiwanfals." +
                    "PlaylistManager.extra.",

            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            // Valid values listed in "PlaylistStatus"

            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",

            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",

            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_" +
                    "MILLISECS",

            // Extras used to pass the resource IDs used to
            // initialize the tracks of the playlist
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",

            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",

            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
                    "DESCRIPTIONS_RES_ID",

            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
                    "TRACK_TYPES_RES_ID",

            // Whether to save the playlist after expanding
            // (file must be specified in EXTRA_FILENAME)
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
                    "SAVE_AFTER_EXPANDING";


    // Last loaded or expanded playlist, shared by all instances
    // of this service
    private static Playlist currentPlaylist;

    // The PlaylistLoader and Expander associated with this
    // service:
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; savePlaylist also reuses playlistLoader to write files.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    // Set to 'true' by ACTION_CANCEL to cancel any
    // pending loading or expanding operations
    private volatile boolean cancelled;

    // Current status of the service.
    // Also stored in the shared prefs, see readStatus(ContextWrapper).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to send the broadcasts of this service
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio501248_PlaylistManager() {

        super(Audio501248_PlaylistManager.class.getSimpleName());
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE read, without changing the
     * status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Get a reference to the LocalBroadcastManager so we can broadcast
        // messages to whoever's listening.
        // (useful for notifying the UI of changes in the status)
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop any loading or expanding operations that are in progress
        // (a save in progress is left to finish)
        if ((this.status != PlaylistStatus.SAVING) &&

                (this.playlistLoader != null)) {

            // Only a loader that is READY or RUNNING is marked cancelled, so one that already
            // finished or failed keeps its state.
            if ((this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.READY) ||

                    (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {

                this.playlistLoader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.playlistExpander != null) &&

                ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.READY) ||

                 (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {

            // The expander is stopped through cancel() rather than by setting its state directly.
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // ACTION_CANCEL is handled here instead of waiting in the queue of
        // "onHandleIntent(Intent)"; this allows this service to cancel
        // loading or expanding while it is busy.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

            this.cancelled = true;

            if (this.playlistLoader != null) {

                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {

                this.playlistExpander.cancel();
            }

            // stopSelf() asks the system to stop the service, which leads to onDestroy.
            this.stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first so isLoadingOrExpanding reports it for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                // Name of the playlist file to load
                String fileLoc = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,

                        86400000L);

                // With no file name the error broadcast carries only the status, and no filename
                // extra when the name was null.
                if ((fileLoc == null) ||

                        ("".equals(fileLoc))) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileLoc, null);

                } else {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null for every outcome except a fresh playlist.
                    Playlist playlist = this.loadPlaylist(fileLoc, maxAge);

                    // Cancellation is tested after loadPlaylist returns, so a cancel during the
                    // load discards even a loaded playlist and leaves currentPlaylist unchanged.
                    if ((this.cancelled) ||

                            ((this.playlistLoader != null) &&

                                    (this.playlistLoader.isCancelled())) ||

                            ((this.playlistExpander != null) &&

                                    (this.playlistExpander.isCancelled()))) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileLoc, null);

                    } else if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BRDCST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileLoc);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        // The loaded broadcast carries no status extra; the status at this point
                        // is FRESH, set by loadPlaylist.
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BRDCST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell a stale file (STALE) from a missing one
                        // (NOT_FOUND) or a failed read (ERROR_LOADING).
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileLoc);

                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once here, so the rest of this branch works on that
                // one snapshot.
                Playlist playlistToExpand = currentPlaylist,
                        newPlaylist = null;

                String playlistToExpandId = null;

                if (playlistToExpand != null) {

                    playlistToExpandId = playlistToExpand.id;

                } else {

                    // With no playlist to expand, the error broadcast carries neither a file name
                    // nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                    return;
                }

                // All four IDs must name string-array resources; the default 0 names none, and
                // Resources.getStringArray throws Resources.NotFoundException for an ID it cannot
                // find.
                int resourceIDs_files =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),

                    resourceIDs_titles =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),

                    resourceIDs_descriptions =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),

                    resourceIDs_trackTypes =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty name turns the save off; a null filename with the flag set still
                // gives true, and savePlaylist then reports ERROR_SAVING after the expansion.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This catches a cancel that arrived before the expander was built; the expander
                // itself is checked once addTracks and build return.
                if (this.cancelled) {

                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpand.id);

                    return;

                } else if (playlistToExpand != null) {

                    Resources res;

                    if ((res = this.getResources()) != null) {

                        // The expander is stored in the field before its long work starts, so
                        // onStartCommand and onDestroy can cancel it meanwhile.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                        if (this.playlistExpander != null) {

                            String
                                    // Get the file paths
                                    files_all[] = res.getStringArray(resourceIDs_files),

                                    // Get titles
                                    titles_all[] = res.getStringArray(resourceIDs_titles),

                                    // Get descriptions
                                    descriptions_all[] = res.getStringArray(resourceIDs_descriptions),

                                    // Get track types
                                    trackTypes_all[] = res.getStringArray(resourceIDs_trackTypes);

                            // Directory, default track type, base URL and options are copied from
                            // the source playlist, so the expanded playlist keeps them.
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.directory = playlistToExpand.directory;
                            playlistExpander.defaultTrackType = playlistToExpand.defaultTrackType;
                            playlistExpander.baseUrl = playlistToExpand.baseUrl;
                            playlistExpander.options = playlistToExpand.options;

                            // addTracks returns the expander, which lets build() be chained to
                            // produce the new playlist.
                            newPlaylist = (playlistExpander.addTracks(files_all, titles_all, descriptions_all, trackTypes_all)).build();
                        }
                    }
                }

                // The cancel check comes first, so a cancel during addTracks or build gives
                // CANCELLED_EXPANDING even if a new playlist was built.
                if ((this.playlistExpander != null) &&

                        (this.playlistExpander.isCancelled())) {

                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpandId);

                } else if (newPlaylist != null) {

                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the playlist that was expanded, not newPlaylist.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BRDCST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist now points at the expanded playlist, so a later ACTION_SAVE
                    // writes it.
                    currentPlaylist = newPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);

                    this.localBroadcastManager.sendBroadcast(broadcastIntent);


                    // The save runs after the EXPANDED broadcast, so the status ends as SAVED or
                    // ERROR_SAVING and a second broadcast follows.
                    if (saveAfterExpanding) {

                        this.savePlaylist(newPlaylist, filename);
                    }

                } else {

                    // newPlaylist is also null when getResources() returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistToExpandId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is stored even if savePlaylist then rejects the request.
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no current playlist or an empty or missing name, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in "onStartCommand(Intent,int,int)"

            }
        }
    }

    /**
     * Returns a Playlist only when the loader was not cancelled, did not fail, and the file's
     * timestamp is recent enough; every other outcome returns null after setting the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {

            try {

                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long currentTime = System.currentTimeMillis();

                // Load the playlist stored in 'filename'
                // If the file doesn't exist, a FileNotFoundException will be caught below.
                this.playlistLoader.load(this, filename);

                if ((!this.playlistLoader.isCancelled()) &&

                        (this.playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {

                    long age = (currentTime - this.playlistLoader.timestamp);

                    // A maxAge of zero or less skips the age test, as createLoadIntent requests.
                    // With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms ago
                    // gives an age above maxAge and is STALE; a timestamp in the future gives a
                    // negative age and is STALE too.
                    if ((maxAge <= 0)  ||

                            ((age >= 0) &&

                             (age <= maxAge))) {

                        // AudioService is told about the playlist before it is returned to
                        // onHandleIntent.
                        Playlist playlist =
                                new Playlist(this.playlistLoader, this);

                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;

                    } else {

                        this.setStatus(PlaylistStatus.STALE);
                    }

                } else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // The file doesn't exist
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Any other read error is reported as ERROR_LOADING.
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; a save that succeeds sets SAVED and
     * broadcasts it, and the other paths that reach the end set ERROR_SAVING and broadcast an
     * error.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if ((playlistToSave != null) &&

                (filename != null) && (!"".equals(filename))) {

            this.setStatus(PlaylistStatus.SAVING);

            try {

                // The saving loader replaces any previous loader in the shared field, and
                // onDestroy leaves it alone while the status is SAVING.
                this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

                if (this.playlistLoader == null) {

                    return;
                }

                this.playlistLoader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastSaved(filename);

                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Reached both for invalid input and after an IOException during the write.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The status is kept in memory for broadcasts and stored in preferences for readStatus.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that names no PlaylistStatus makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && (sharedPrefs.contains(PREF_STATUS))) {

            // Found a status

            String statusString = sharedPrefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Like the two checks below, this reflects the last stored status, which stays in preferences
     * until the next setStatus call, even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {

        // Check if this is still expanding
        return (Audio501248_PlaylistManager.readStatus(context) ==
                PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio501248_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||

                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING and EXPANDING are grouped because an expand with saving enabled goes straight into a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio501248_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||

                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The intent names this service class explicitly, and a max age of 0 makes loadPlaylist accept
     * the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio501248_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(Audio501248_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    /**
     * Broadcast on success only; a failed save goes through broadcastError with ERROR_SAVING.
     */
    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BRDCST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,
                filename);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status is always included; the file name and playlist id are added only when not
     * null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BRDCST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                this.status.name());

        if (filename != null) {

            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        if (playlistId != null) {

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The prefix starts every action and broadcast name, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }
}
