/*
 * Handles the rename dialog's two buttons. Cancel hides the keyboard and dismisses through the
 * host's activity. Rename checks the name, then passes it with the extension to the host
 * fragment's renameVideo.
 */
package app.dialog;

import android.view.View;

import app.extractor.ui.ListenerHolder;
import app.extractor.ui.VideoListFragment;

import app.util.Helpers;

import com.pellania.pictureextractor.R;

public class RenameClickListener implements View.OnClickListener{
    public final RenameAudioDialog host;

    public RenameClickListener(RenameAudioDialog host) {
this.host = host;
    }

    @Override
    public void onClick(View view) {
        int id= view.getId();
        // Cancel: with the keyboard shown, it is hidden first. The pending dialog is then
        // dismissed. Without a host, nothing happens.
        if (id==R.id.cancel_renaming) {
            if (RenameAudioDialog.getHost(host) != null) {
                // Throws ClassCastException if the host is not a ListenerHolder.
                ListenerHolder holder = ((ListenerHolder) RenameAudioDialog.getHost(host));
                if (VideoListFragment.activityOf(holder.fragment).keyboardShown)
                    Helpers.hideKeyboard(VideoListFragment.activityOf(holder.fragment));
                VideoListFragment.activityOf(holder.fragment).dismissPendingDialog();
            }
        }
        if (id==R.id.rename_audio) {
            // Only an empty string is rejected; a name made of spaces passes through.
            if (host.name.isEmpty()) {
                host.showError(host.getString(R.string.empty_name));
            }
            else {
                // The dialog is not dismissed here, and with no host a valid name is dropped.
                if (RenameAudioDialog.getHost(host) != null) {
                    ((ListenerHolder) RenameAudioDialog.getHost(host)).fragment.renameVideo(host.name, host.extension);
                }
            }
        }
    }
}
