package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list of the three podcast screens: one row per playlist item with its title, date,
 * length and download state. A tap goes to the click listener, a long press opens the
 * activity's context menu, built by the menu listener; both get the row position.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder> {

  public interface OnEpisodeClickListener {
    void openEpisode(int position);
  }

  public interface OnEpisodeMenuListener {
    void buildContextMenu(ContextMenu menu, int position);
  }

  static class EpisodeViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView length;
    final TextView state;

    EpisodeViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.episode_title);
      date = (TextView) itemView.findViewById(R.id.episode_date);
      length = (TextView) itemView.findViewById(R.id.episode_length);
      state = (TextView) itemView.findViewById(R.id.episode_state);
    }
  }

  private final Context context;
  private final OnEpisodeClickListener clickListener;
  private final OnEpisodeMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;
  private AudioCache audioCache;

  public EpisodeListAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeMenuListener menuListener, Playlist playlist, AudioCache audioCache, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.audioCache = audioCache;
    this.rowLayout = rowLayout;
    NetworkChecker.init(context);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** Null while the cache service is unbound: the rows then show no download state. */
  public void setAudioCache(AudioCache audioCache) {
    this.audioCache = audioCache;
    notifyDataSetChanged();
  }

  public Object getItem(int position) {
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final EpisodeViewHolder holder = new EpisodeViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.openEpisode(holder.getAdapterPosition());
      }
    });
    // The menu is the activity's, so its onContextItemSelected gets the chosen item.
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.buildContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(EpisodeViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);

    holder.title.setText(item.title);
    holder.date.setText(item.pubDate);
    holder.length.setText((item.duration > 0) ? TimeFormatter.formatDuration(item.duration) : "");
    holder.state.setText((audioCache != null) ? audioCache.getStatus(item.uri).getDisplayText(context) : "");
  }
}
