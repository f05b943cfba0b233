/*
 * Connects the delete confirmation dialog to PicturesFragment. Confirming deletes the selected
 * pictures. All three outcomes clear the activity's alertDialog reference so it no longer points
 * at the closed dialog.
 */
package app.extractor.ui;

public class DeleteConfirmListener implements DialogListener {

    public final PicturesFragment pictures;

    public DeleteConfirmListener(PicturesFragment pictures) {
        this.pictures = pictures;
    }

    @Override
    public void onConfirm() {
        pictures.deleteSelected();
        pictures.activity.alertDialog.dismiss();
        pictures.activity.alertDialog = null;
    }

    @Override
    public void onCancel() {
        pictures.activity.alertDialog.dismiss();
        pictures.activity.alertDialog = null;
    }

    @Override
    public void onDismiss() {
        pictures.activity.alertDialog = null;
    }
}
