/*
 * Backs a RecyclerView with a Playlist. The row count and the items come from the playlist, and a
 * null playlist counts as empty. setPlaylist swaps the list and redraws every row. Listeners are
 * attached once per holder in onCreateViewHolder and read the holder's current position when they
 * fire, so recycled rows report their present index. onBindViewHolder sets only the text and the
 * activated mark.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title, the current track's row is marked
 * (activated), a tap selects the track and a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder>
{
    public interface TrackSelectListener
    {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        RowHolder(View row)
        {
            super(row);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * The root of this layout must be a TextView, because onBindViewHolder casts itemView to one.
     */
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated mark to the new list's current track.
        notifyDataSetChanged();
    }

    /** The track at a row, or null. */
    public Object getItem(int position)
    {
        // Null for a null playlist or for a position that the playlist rejects.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at creation time. During an adapter
                // update it can be RecyclerView.NO_POSITION (-1), and that value is passed on as
                // it is.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position the same way as the click listener, so the menu is built for
                // the row's present index.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItem returns Object, so the cast assumes the playlist holds AudioItems.
        AudioItem item = (AudioItem)getItem(position);
        ((TextView)holder.itemView).setText(item != null ? item.title : null);
        // playlist is non-null here because rows are bound only when getItemCount is above 0. The
        // mark is set on every bind, so a recycled row loses an old one.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
