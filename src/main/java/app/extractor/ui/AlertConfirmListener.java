package app.extractor.ui;

/**
 * Confirms the deletion of a single item.
 */
public class AlertConfirmListener implements DialogListener {
    public final VideoListFragment fragment;

    public AlertConfirmListener(VideoListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public final int position;

    @Override
    public void onConfirm() {
        // Marked checked first so that deleteSelected includes it; the position must still be a
        // valid index.
        fragment.items.get(position).checked = true;
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
        // The activity's dialog reference is dropped after cancel.
        VideoListFragment.activityOf(fragment).alertDialog.dismiss();
        VideoListFragment.activityOf(fragment).alertDialog = null;
    }

    @Override
    public void onDismiss() {
    }
}
