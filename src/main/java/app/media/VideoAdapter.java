package app.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.s.Q;

import app.extractor.ui.VideoListFragment;

import com.pellania.pictureextractor.R;

/**
 * Adaptador de la lista de videos con modo de seleccion.
 */
public class VideoAdapter extends RecyclerView.a_2<RecyclerView.x> {

    // Recibe las acciones sobre los elementos de la lista.
    public interface SelectionListener {
    }

    public VideoListFragment fragment;
    public RecyclerView recyclerView;
    /**
     * Until loaded is true, the list reports zero items whatever fragment.videos holds.
     */
    public boolean loaded = false;
    /**
     * Kept up to date by ItemClickListener; setSelectionMode does not reset it.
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
    public void b(RecyclerView.x viewHolder, int position) {
        // Any failure while binding, such as a wrong holder type or a missing item, is logged and
        // the row is left as it was.
        try {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;
            VideoItem item = fragment.videos.get(position);

            holder.titleView.setText(item.title);
            holder.sizeView.setText(item.size);
            holder.durationView.setText(item.duration);
            holder.albumView.setText(item.album);
            // Both branches set visibility and alpha because holders are recycled. In selection
            // mode the thumbnail is dimmed to 30%.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.checked);
                holder.thumbnailView.setAlpha(0.3f);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.thumbnailView.setAlpha(1.0f);
            }

            // The thumbnail loads with a 300 ms cross-fade.
            ImageRequestBuilder builder = Q.a(fragment).load(item.path);
            c.b.a.q transition = new c.b.a.c.d.c.c_2();
            c.b.a.g.b.a_2 crossFade = new c.b.a.g.b.a_2(300, false);
            Q.a(crossFade, "Argument must not be null");
            transition.a = crossFade;
            builder.transition(transition);
            // The play icon goes through c(...) on ImageRequestOptions, wrapping f first when
            // needed, as placeholder() does.
            if (builder.a() instanceof ImageRequestOptions) {
                builder.f = ((ImageRequestOptions) builder.a()).c(R.drawable.ic_play_circle_outline_24dp);
            } else {
                builder.f = new ImageRequestOptions().a(builder.f).c(R.drawable.ic_play_circle_outline_24dp);
            }
            builder.a(holder.thumbnailView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.x b(ViewGroup viewGroup, int type) {
        View itemView;
        switch(type) {
            // Type 0 is a video row with click and long-click listeners, and any other type
            // inflates an ad container. b(int) always returns 0, so only video rows are created.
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
    public int b(int position) {
        return 0;
    }

    @Override
    public int a() {
        if(!loaded) return 0;
        else {
            synchronized (fragment.videos) {
                return fragment.videos.size();
            }
        }
    }

    /**
     * The holder is cast to VideoViewHolder, so only views belonging to video rows may be passed.
     */
    public static int positionOf(VideoAdapter adapter, View view) {
        VideoViewHolder holder = (VideoViewHolder) adapter.recyclerView.f(view);
        return holder.c();
    }

    /**
     * Only the flag changes; rows show the new mode when they are next bound.
     */
    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
    }

    private class VideoViewHolder extends RecyclerView.x {

        /**
         * Field initialisers run after super(itemView), so b_4 is already assigned when these
         * views are looked up.
         */
        public TextView titleView
                = b_4.findViewById(R.id.video_title);

        public TextView albumView
                = b_4.findViewById(R.id.video_album);

        public TextView sizeView
                = b_4.findViewById(R.id.video_size);

        public TextView durationView
                = b_4.findViewById(R.id.video_duration);

        public ImageView thumbnailView
                = b_4.findViewById(R.id.thumbnail);

        public CheckBox checkBox = b_4.findViewById(R.id.row_checkbox);

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdViewHolder extends RecyclerView.x {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
