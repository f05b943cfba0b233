/*
 * Turns the fragment's items list into video rows that show title, size, duration, album and a
 * Glide thumbnail. It holds the selection state that ItemClickListener and ItemLongClickListener
 * read and change. All clickable parts of every row share the single ItemClickListener created in
 * the constructor. selectionMode only affects how rows bind, so rows must be rebound after
 * setSelectionMode for checkboxes to appear or hide. No rows show until loaded is set.
 */
package app.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.Preconditions;

import app.util.Helpers;

import app.extractor.ui.VideoListFragment;

import com.pellania.pictureextractor.R;

/**
 * Adaptador de la lista de videos con modo de seleccion.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Recibe las acciones sobre los elementos de la lista.
    public interface SelectionListener {
        /**
         * position is an adapter position from positionOf, and anchorView is the row view the menu
         * is shown against.
         */
        void showVideoMenu(View anchorView, int position);
    }

    public VideoListFragment fragment;
    public RecyclerView recyclerView;
    /**
     * Until loaded is true, the list reports zero items whatever fragment.items holds.
     */
    public boolean loaded = false;
    /**
     * ItemClickListener changes this by one on each checkbox toggle.
     */
    public int selectedCount = 0;
    public boolean selectionMode = false;
    public SelectionListener listener;
    public View.OnClickListener clickListener;

    public VideoAdapter(VideoListFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.clickListener = new ItemClickListener(this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any failure while binding a row, such as a bad position or an error building the Glide
        // request, is printed and the row keeps whatever was already set.
        try {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;
            VideoItem item = fragment.items.get(position);

            holder.titleView.setText(item.title);
            holder.sizeView.setText(item.size);
            holder.durationView.setText(item.duration);
            holder.albumView.setText(item.album);
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.checked);
                // Thumbnails are dimmed to 30% opacity in selection mode. The else branch restores
                // full opacity and hides the box, because holders are recycled between modes.
                holder.thumbnailView.setAlpha(0.3f);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.thumbnailView.setAlpha(1.0f);
            }

            ImageRequestBuilder builder = Helpers.glide(fragment).load(item.path);
            TransitionOptions transition = new DrawableTransitionOptions();
            // With cross-fade off, the new image fades in over 300 ms without fading the previous
            // drawable out.
            DrawableCrossFadeFactory crossFade = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(false).build();
            Preconditions.checkNotNull(crossFade, "Argument must not be null");
            transition.transition(crossFade);
            builder.transition(transition);
            // The play icon is the error drawable, shown when the thumbnail cannot be loaded.
            builder.error(R.drawable.ic_play_circle_outline_24dp);
            builder.into(holder.thumbnailView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView;
        switch(type) {
            // Type 0 is a video row with click and long-click listeners, and any other type
            // inflates an ad container. getItemViewType gives 0, so only video rows are created.
            case 0:
                itemView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_my_videos, viewGroup, false);
                itemView.findViewById(R.id.video_show_more).setOnClickListener(clickListener);
                itemView.findViewById(R.id.checkbox_cont).setOnClickListener(clickListener);
                itemView.findViewById(R.id.row_play_video).setOnClickListener(clickListener);
                itemView.findViewById(R.id.row_play_video).setOnLongClickListener(new ItemLongClickListener(this, itemView));
                return new VideoViewHolder(itemView);
            default:
                itemView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_ad_container, viewGroup, false);
                return new AdViewHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        if(!loaded) return 0;
        else {
            // Synchronizing on fragment.items keeps the size read consistent only with code that
            // locks the same list object.
            synchronized (fragment.items) {
                return fragment.items.size();
            }
        }
    }

    /**
     * view may be any descendant of a row. Its holder is found and its adapter position returned,
     * which RecyclerView can report as NO_POSITION (-1) while the adapter is changing. view must
     * sit in a video row of this recycler, or the cast or the null holder throws.
     */
    public static int positionOf(VideoAdapter adapter, View view) {
        VideoViewHolder holder = (VideoViewHolder) adapter.recyclerView.findContainingViewHolder(view);
        return holder.getAdapterPosition();
    }

    /**
     * Only the flag is stored; visible rows change when they are next bound.
     */
    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
    }

    /**
     * onBindViewHolder casts every holder to this type, so only type 0 rows are bound correctly.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initialisers run after super(itemView), so itemView is already set when these
         * views are looked up.
         */
        public TextView titleView
                = itemView.findViewById(R.id.video_title);

        public TextView albumView
                = itemView.findViewById(R.id.video_album);

        public TextView sizeView
                = itemView.findViewById(R.id.video_size);

        public TextView durationView
                = itemView.findViewById(R.id.video_duration);

        public ImageView thumbnailView
                = itemView.findViewById(R.id.thumbnail);

        public CheckBox checkBox = itemView.findViewById(R.id.row_checkbox);

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the ad container layout, which has no bound views.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
