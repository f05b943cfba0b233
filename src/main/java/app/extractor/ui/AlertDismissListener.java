/*
 * Handles the delete-confirmation dialog's buttons: confirming deletes the list's checked items,
 * while cancel or dismissal drops the activity's reference to the dialog.
 */
package app.extractor.ui;

public class AlertDismissListener implements DialogListener {
    public final VideoListFragment fragment;

    public AlertDismissListener(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
        // Cancel dismisses first, because the reference is cleared right after.
        VideoListFragment.activityOf(fragment).alertDialog.dismiss();
        VideoListFragment.activityOf(fragment).alertDialog = null;
    }

    @Override
    public void onDismiss() {
        VideoListFragment.activityOf(fragment).alertDialog = null;
    }
}
