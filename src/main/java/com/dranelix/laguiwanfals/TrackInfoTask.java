package com.dranelix.laguiwanfals;

import android.os.AsyncTask;

/** SKELETON: to be written. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
  public interface Listener { void onMetadataReady(String title, String artist, String album, String year); }
}
