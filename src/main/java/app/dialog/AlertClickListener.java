/*
 * Routes clicks on the progress dialog's OK and cancel buttons to the host's callback as onConfirm
 * and onCancel; with no callback set, or any other view id, a click does nothing.
 */
package app.dialog;

import android.view.View;

import com.pellania.pictureextractor.R;

public class AlertClickListener implements View.OnClickListener{
    public final ProgressDialogFragment host;

    public AlertClickListener(ProgressDialogFragment host) {
this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.alert_ok) {
            if (host.callback != null)
                host.callback.onConfirm();
        }
        else if (v.getId() == R.id.alert_cancel) {
            if (host.callback != null)
                host.callback.onCancel();

        }
    }
}
