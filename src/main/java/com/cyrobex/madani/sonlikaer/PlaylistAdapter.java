/*
 * Binds a Playlist to recycled rows. Each row shows one item's title and description, and the row
 * at the playlist's current index is activated and set in bold. Click and context-menu listeners
 * are attached once per holder in onCreateViewHolder and read the holder's position only when the
 * event fires, so a recycled row reports the position it shows now. setPlaylist swaps the data and
 * rebinds every row.
 */
package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description; the current track
 * is marked. A click plays a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	/**
	 * May be null; getItemCount then reports 0, so onBindViewHolder is never reached with a null
	 * playlist.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No per-item changes are known, so all rows rebind, which also moves the current-track
		// marking.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.playlist_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = holder.getAdapterPosition();
				// NO_POSITION comes back when the row was removed, or the data changed and layout
				// has not caught up; such events are dropped rather than passed on as -1.
				if (position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					contextMenuListener.populateContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = this.playlist.getItem(position);
		// A null item gives empty title and description text.
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		boolean current = position == this.playlist.currentIndex();
		// Set on every bind, in both directions, so a recycled row that showed the former current
		// track loses its marking.
		holder.itemView.setActivated(current);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			this.title = itemView.findViewById(R.id.item_title);
			this.description = itemView.findViewById(R.id.item_description);
		}
	}
}
