/*
 * Handles every click in the capture preview dialog. Each branch casts the fragment's host to
 * SeekToggleListener and reaches the host activity through its owner field. Open builds a media
 * URI for the path and opens it. Delete hides the preview and calls the owner's deleteTempFile.
 * Share sends a one-item URI list. OK reports a flag to the host and dismisses the dialog.
 */
package app.dialog;

import android.net.Uri;
import android.view.View;

import app.extractor.ui.SeekToggleListener;
import app.extractor.ui.VideoFramesFragment;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.R;

import java.io.File;
import java.util.ArrayList;

public class PreviewClickListener implements View.OnClickListener{
    public final CapturePreviewFragment fragment;

    public PreviewClickListener(CapturePreviewFragment fragment) {
this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Without a host no branch has an owner to reach, so every click is ignored.
        if (CapturePreviewFragment.getHost(fragment) == null)
            return;
        switch (v.getId()) {
            // The open button and a tap on the image share this branch.
            case R.id.but_open_image:
            case R.id.image_preview: {
                CapturePreviewFragment.setOpened(fragment, true);
                // Throws ClassCastException if the host is any other PreviewHost.
                SeekToggleListener toggle = (SeekToggleListener) CapturePreviewFragment.getHost(fragment);
                String path = CapturePreviewFragment.getPath(fragment);
                VideoFramesFragment.getHostActivity(toggle.owner).openImage(BitmapSaver.getMediaUri(VideoFramesFragment.getHostActivity(toggle.owner), path, true));
                break;
            }
            case R.id.but_delete_image: {
                CapturePreviewFragment.setSaved(fragment, true);
                CapturePreviewFragment.showDeleted(fragment);
                SeekToggleListener toggle = (SeekToggleListener) CapturePreviewFragment.getHost(fragment);
                // The path is handed to the owner as its temp file first, because deleteTempFile
                // takes no argument.
                VideoFramesFragment.setTempFile(toggle.owner, CapturePreviewFragment.getPath(fragment));
                toggle.owner.deleteTempFile();
                break;
            }
            case R.id.but_share_image: {
                CapturePreviewFragment.setDeleted(fragment, true);
                SeekToggleListener toggle = (SeekToggleListener) CapturePreviewFragment.getHost(fragment);
                String path = CapturePreviewFragment.getPath(fragment);
                Uri uri = BitmapSaver.getMediaUri(VideoFramesFragment.getHostActivity(toggle.owner), path, true);
                // Falls back to a file URI when getMediaUri returns null.
                Uri shareUri = uri == null ? Uri.fromFile(new File(path)) : uri;
                // shareImages takes a list, so the single URI is wrapped.
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(shareUri);
                VideoFramesFragment.getHostActivity(toggle.owner).shareImages(uris);
                break;
            }
            case R.id.but_ok:
                // isBackPressed is false only when opened is false, deleted is false and saved is
                // true. For example, opened=false, deleted=false, saved=true gives false, while
                // any case with opened=true gives true.
                boolean isBackPressed = !(!CapturePreviewFragment.isOpened(fragment) && !CapturePreviewFragment.isDeleted(fragment) && CapturePreviewFragment.isSaved(fragment));
                ((SeekToggleListener) CapturePreviewFragment.getHost(fragment)).onToggleChanged(isBackPressed);
                // Dismissed only after the host has been notified.
                fragment.dismiss();
                break;
        }
    }
}
