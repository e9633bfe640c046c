package com.dranelix.laguiwanfals;

import android.content.res.AssetFileDescriptor;

/** SKELETON: to be written. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, Void> {
  public AssetMetadataTask(TrackInfoTask.Listener listener) {}
  @Override protected Void doInBackground(AssetFileDescriptor... fds) { return null; }
}
