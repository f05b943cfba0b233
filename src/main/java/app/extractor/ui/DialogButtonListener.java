/*
 * Routes the custom alert's OK and Cancel clicks to the dialog's listener, which is read at click
 * time.
 */
package app.extractor.ui;

import android.view.View;

import com.pellania.pictureextractor.R;

public class DialogButtonListener implements View.OnClickListener {
    public final MyAlertDialog dialog;

    public DialogButtonListener(MyAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Other view ids are ignored, and a null listener makes either button do nothing.
        if (id == R.id.alert_ok) {
            DialogListener l = dialog.listener;
            if (l != null) l.onConfirm();
        } else if (id == R.id.alert_cancel) {
            DialogListener l = dialog.listener;
            if (l != null) l.onCancel();
        }
    }
}
