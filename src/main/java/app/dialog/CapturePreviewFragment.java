/*
 * Dialog that shows one captured image, loaded from path, with buttons to open, share or delete it
 * and an OK button. The caller sets path and host before showing. onActivityCreated wires every
 * button and the image to one PreviewClickListener and starts the image load. The saved, deleted
 * and opened flags are plain state that the listener reads and writes through the static
 * accessors, and showDeleted swaps the preview for a deleted notice.
 */
package app.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.util.Helpers;

import app.media.ImageRequestBuilder;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.util.Preconditions;

import com.pellania.pictureextractor.R;

public class CapturePreviewFragment extends AppCompatDialogFragment {
    /**
     * The owner implements this callback. PreviewClickListener casts it to SeekToggleListener and
     * calls onToggleChanged when OK is pressed.
     */
    public interface PreviewHost{
        void onToggleChanged(boolean isFrame);
    }
    /**
     * While host is null, PreviewClickListener ignores every click.
     */
    public PreviewHost host=null;
    /**
     * Image file path. It is loaded into the preview and used to build the open and share URIs, so
     * it must be set before the view is created.
     */
    public String path=null;
    public boolean saved=false;
    public boolean deleted=false;
    public boolean opened=false;

    public static PreviewHost getHost(CapturePreviewFragment fragment) {
        return fragment.host;
    }

    public static boolean isDeleted(CapturePreviewFragment fragment) {
        return fragment.deleted;
    }

    public static String getPath(CapturePreviewFragment fragment) {
        return fragment.path;
    }

    public static boolean isOpened(CapturePreviewFragment fragment) {
        return fragment.opened;
    }

    public static boolean isSaved(CapturePreviewFragment fragment) {
        return fragment.saved;
    }

    /**
     * Each setter returns the value it stored, so a call can be used as an expression.
     */
    public static boolean setDeleted(CapturePreviewFragment fragment, boolean deleted) {
        fragment.deleted = deleted;
        return deleted;
    }

    public static boolean setOpened(CapturePreviewFragment fragment, boolean opened) {
        fragment.opened = opened;
        return opened;
    }

    public static boolean setSaved(CapturePreviewFragment fragment, boolean saved) {
        fragment.saved = saved;
        return saved;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.diag_capture_previewer,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView returns the view built by onCreateView, which runs before this callback.
        final View view=getView();
        final PreviewClickListener listener=new PreviewClickListener(this);
        final ImageView img=view.findViewById(R.id.image_preview);
        img.setOnClickListener(listener);
        view.findViewById(R.id.but_ok).setOnClickListener(listener);
        view.findViewById(R.id.but_open_image).setOnClickListener(listener);
        view.findViewById(R.id.but_share_image).setOnClickListener(listener);
        view.findViewById(R.id.but_delete_image).setOnClickListener(listener);
        view.findViewById(R.id.image_preview).setOnClickListener(listener);
        ImageRequestBuilder<Drawable> request = Helpers.glide(this).load(path);
        TransitionOptions transition = new DrawableTransitionOptions();
        // A 300 ms fade. With cross-fade disabled, the placeholder is not faded out while the
        // image fades in.
        DrawableCrossFadeFactory crossFade = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(false).build();
        // Throws NullPointerException with this message if build returned null.
        Preconditions.checkNotNull(crossFade, "Argument must not be null");
        transition.transition(crossFade);
        request.transition(transition);
        request.into(img);
    }
    /**
     * Needs the view to exist. Calling it before onCreateView or after the view is destroyed
     * throws a NullPointerException on view.
     */
    public static void showDeleted(CapturePreviewFragment fragment){
    View view=fragment.getView();
        view.findViewById(R.id.preview).setVisibility(View.GONE);
        view.findViewById(R.id.buttons_container).setVisibility(View.GONE);
        view.findViewById(R.id.text_image_deleted).setVisibility(View.VISIBLE);
    }
}
