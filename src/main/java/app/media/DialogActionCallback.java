/*
 * Listener for the activity's alert dialog. Each callback dismisses the open dialog and nulls
 * activity.alertDialog, so the field is non-null only while a dialog is showing. Confirm and
 * dismiss then also send the target's owner fragment back one step. Cancel closes the dialog
 * without navigating.
 */
package app.media;

import app.extractor.ui.ActionCallback;
import app.extractor.ui.DialogListener;
import app.extractor.ui.ExtractorCallbacks;

import com.pellania.pictureextractor.MainActivity;

/**
 * <p>Cierra el dialogo de alerta y, al confirmar o descartar,
 * hace volver atras al fragment del destino si existe.</p>
 */
public class DialogActionCallback implements DialogListener {

    public final MainActivity activity;
    public final ActionCallback target;

    public DialogActionCallback(MainActivity activity, ActionCallback target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onCancel() {
        if(activity.alertDialog != null) {
            activity.alertDialog.dismiss();
            activity.alertDialog = null;
        }
    }

    @Override
    public void onConfirm() {
        if(activity.alertDialog != null) {
            activity.alertDialog.dismiss();
            activity.alertDialog = null;
        }
        // The cast requires target to be an ExtractorCallbacks, whose owner fragment is the one
        // that navigates back.
        if(target != null)
            ((ExtractorCallbacks)target).owner.navigateBack();
    }

    @Override
    public void onDismiss() {
        if(activity.alertDialog != null) {
            activity.alertDialog.dismiss();
            activity.alertDialog = null;
        }
        if(target != null)
            ((ExtractorCallbacks)target).owner.navigateBack();
    }
}
