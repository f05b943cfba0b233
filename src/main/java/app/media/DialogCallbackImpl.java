/*
 * Listener for the activity's progress dialog. Cancelling marks the activity's current
 * ProgressState as cancelled, posts a ProgressTask for that state to the UI thread when a task is
 * still attached, and then dismisses the dialog. A plain dismissal only drops the activity's
 * reference to the dialog.
 */
package app.media;

import app.extractor.ui.DialogListener;

import com.pellania.pictureextractor.MainActivity;

/**
 * <p>Al cancelar se marca la tarea en curso como cancelada y se cierra el dialogo de progreso.</p>
 */
public class DialogCallbackImpl implements DialogListener {

    public final MainActivity activity;

    public DialogCallbackImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        if(activity.progressDialog != null)
            activity.progressDialog = null;
    }

    @Override
    public void onCancel() {
        if(MainActivity.getExtractionTask(activity) != null) {
            ProgressState state = MainActivity.getExtractionTask(activity);
            state.cancelled = true;
            if(state.task != null) {
                state.activity.runOnUiThread(new ProgressTask(state));
                // task is cleared right after posting, so a second cancel on the same state does
                // not post another ProgressTask.
                state.task = null;
            }
        }
        if(activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    @Override
    public void onConfirm() {}
}
