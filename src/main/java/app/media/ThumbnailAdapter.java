/*
 * Binds the strip of frame thumbnails for a VideoFramesFragment. It reads the activity's
 * thumbnails list directly, sizes each cell to the item's width, and loads the image at the item's
 * path through Glide. The first and last cells are always left without an image.
 */
package app.media;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Helpers;

import app.extractor.ui.VideoFramesFragment;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;
import com.pellania.pictureextractor.ThumbnailsView;

import java.util.HashMap;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {

    public List<ThumbnailItem> thumbs;
    public VideoFramesFragment fragment;
    public MainActivity activity;
    /**
     * Thumbnails of the strip by path. Glide does the caching, so nothing fills it here; the
     * fragment clears it whenever the strip is rebuilt or released.
     */
    public final HashMap<String, Bitmap> thumbnailCache = new HashMap<>();

    /**
     * The fragment must already be attached to a MainActivity, because getActivity() is cast right
     * away.
     */
    public ThumbnailAdapter(VideoFramesFragment fragment, ThumbnailsView view) {
        this.fragment = fragment;
        activity = (MainActivity)fragment.getActivity();
        // thumbs refers to the activity's own list, not a copy, so changes to activity.thumbnails
        // show up once the adapter is notified.
        thumbs = activity.thumbnails;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder)viewHolder;
        ThumbnailItem item = thumbs.get(position);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.thumbs_height);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.background.getLayoutParams();
        // A recycled or inflated cell already has params, so only the width is changed in place
        // and the height from the layout stays. New params get the thumbs_height dimension only
        // when none exist.
        if(params != null) params.width = item.width;
        else {
            params = new LinearLayout.LayoutParams(
                    item.width,
                    height
            );
            holder.background.setLayoutParams(params);
        }
        String uri = item.path;
        // El primer y el ultimo elemento quedan sin imagen
        if(position == 0 || position == (thumbs.size() - 1)) {
            // Clearing the bitmap matters for recycled cells, which could otherwise still show a
            // frame from another position.
            holder.image.setImageBitmap(null);
        } else {
            ImageRequestBuilder builder = Helpers.glide(fragment).load(uri);
            // The memory cache is skipped before the broken-image placeholder is added.
            builder.skipMemoryCache(true);
            builder.placeholder(R.drawable.ic_broken_image_24dp);
            builder.into(holder.image);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int item) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thumb, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return thumbs.size();
    }

    /**
     * Holds the cell's background, whose width is set on each bind, and the image view that the
     * thumbnail loads into.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout background;
        public ImageView image;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.thumb_bg);
            image = itemView.findViewById(R.id.thumb_image);
        }
    }
}
