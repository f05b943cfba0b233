/*
 * Copies the owner's current progress into the activity's progress dialog; it does nothing when
 * the owner has no listener or no dialog is showing.
 */
package app.media;

import app.dialog.ProgressDialogFragment;

public class ProgressUpdater implements Runnable
{
    public final ProgressState owner;

    public ProgressUpdater(ProgressState taskOwner) { owner = taskOwner; }

    @Override
    public void run()
    {
        if (owner.listener != null)
        {
            int progress = owner.progress;
            ProgressDialogFragment dialog = ((MainActivityCallback) owner.listener).activity.progressDialog;
            if (dialog != null) { dialog.updateProgress(progress); }
        }
    }
}
