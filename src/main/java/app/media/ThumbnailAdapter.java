package app.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import b.s.Q;

import app.extractor.ui.VideoFramesFragment;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;
import com.pellania.pictureextractor.ThumbnailsView;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.a_2 {

    public List<ThumbnailItem> thumbs;
    public VideoFramesFragment fragment;
    public MainActivity activity;

    public ThumbnailAdapter(VideoFramesFragment fragment, ThumbnailsView view) {
        this.fragment = fragment;
        // thumbs is the activity's own list, the same reference, so the item count follows it
        // directly.
        activity = (MainActivity)fragment.e();
        thumbs = activity.thumbnails;
    }

    @Override
    public void b(RecyclerView.x viewHolder, int position) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder)viewHolder;
        ThumbnailItem item = thumbs.get(position);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.thumbs_height);
        // This cast requires the background's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.background.getLayoutParams();
        // Existing params only get a new width. New params take item.width and the thumbs_height
        // dimension.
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
            // The image is cleared explicitly because a recycled holder may still show an earlier
            // thumbnail.
            holder.image.setImageBitmap(null);
        } else {
            ImageRequestBuilder builder = Q.a(fragment).load(uri);
            // a(true) is set on ImageRequestOptions, wrapping f first if needed, before the
            // broken-image placeholder is added.
            if (builder.a() instanceof ImageRequestOptions) {
                builder.f = ((ImageRequestOptions) builder.a()).a(true);
            } else {
                builder.f = new ImageRequestOptions().a(builder.f).a(true);
            }
            builder.placeholder(R.drawable.ic_broken_image_24dp);
            builder.a(holder.image);
        }
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int item) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thumb, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    @Override
    public int a() {
        return thumbs.size();
    }

    public class ThumbnailViewHolder extends RecyclerView.x {

        public RelativeLayout background;
        public ImageView image;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.thumb_bg);
            image = itemView.findViewById(R.id.thumb_image);
        }
    }
}
