/*
 * Binds a Playlist to a RecyclerView, one row per item, with each row inflated from the given
 * layout and the item's title shown in R.id.title_text. Click and long-press handlers are set once
 * per holder in onCreateViewHolder. At event time they read the holder's current adapter position,
 * so a recycled or shifted row reports the right index to the two listeners. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows no rows.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track title a row. A click on a row plays it; a long press opens the
 * activity's context menu, filled by the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View view) {
            super(view);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItemCount treats as an
     * empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Checking against getItemCount means a null playlist or a position such as -1 gives null
        // instead of reaching playlist.getItem.
        return position >= 0 && position < getItemCount() ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners go on here, not in onBindViewHolder, so each view gets them only once; a
        // rebound holder still reports its new position because the position is read when the
        // event fires.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being
                // removed; the listener gets it unchanged, and getItem turns it into null.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // The menu listener fills the activity's context menu for the same adapter
                // position a click would report.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A missing item shows an empty title, so a recycled view does not keep the previous row's
        // text.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item != null ? item.title : "");
    }
}
