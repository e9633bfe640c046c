/*
 * Adapts a Playlist to a RecyclerView. Each row comes from audio_playlist_row, and its listeners
 * are attached once, when the holder is made. Binding sets every view from the playlist, so a
 * recycled row never keeps an old tint or mark. The current row and its mark follow the playlist's
 * current index and playerState, which AudioService updates.
 */
package com.dranelix.laguiwanfals;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row a track of a playlist: its title, a tinted background on the current track, and
 * a play or pause mark while that track plays or is paused. Taps and context menus go to the
 * listeners with the row's position.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.RowHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnCreateItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final OnItemClickListener clickListener;
  private final OnCreateItemContextMenuListener menuListener;
  private Playlist playlist;

  public AudioPlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnCreateItemContextMenuListener menuListener, Playlist playlist) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  /**
   * notifyDataSetChanged rebinds every visible row, since the new playlist may differ in any row.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // A null playlist shows no rows, so onBindViewHolder is only called while a playlist is set.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row = LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false);
    final RowHolder holder = new RowHolder(row);
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read from the holder at tap time rather than fixed at creation, so it
        // stays right after rows move. It is RecyclerView.NO_POSITION when the row is no longer in
        // the data.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    boolean current = playlist.isCurrentIndex(position);
    // Color 0 is transparent and clears the tint a recycled row may carry.
    holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
    // The play mark shows while playing and the pause mark while paused; Preparing and Stopped
    // hide it.
    if (current && playlist.playerState == AudioService.State.Playing) {
      holder.state.setImageResource(R.drawable.ic_play_black_24dp);
      holder.state.setVisibility(View.VISIBLE);
    } else if (current && playlist.playerState == AudioService.State.Paused) {
      holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
      holder.state.setVisibility(View.VISIBLE);
    } else {
      // Reset for every other row, because holders are reused.
      holder.state.setVisibility(View.GONE);
    }
  }

  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final ImageView state;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      state = row.findViewById(R.id.row_state);
    }
  }
}
