/*
 * Shows a dialog built from a custom layout. Its title, body, OK and cancel parts come from public
 * fields the caller sets before showing it, and an empty field hides its part. onCreateDialog
 * inflates the view and wires both buttons to one DialogButtonListener. onActivityCreated applies
 * the texts again, and onDismiss passes the close on to the optional DialogListener.
 */
package app.extractor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;

public class MyAlertDialog extends AppCompatDialogFragment {

    public View dialogView;
    /**
     * Optional; while it is null, a dismissal is not reported to anyone.
     */
    public DialogListener listener = null;

    /**
     * An empty text hides the matching button, so with both empty the dialog shows no buttons.
     */
    public String okText = "";
    public String cancelText = "";
    /**
     * Title and body are checked with length(), so any CharSequence, including styled text, can be
     * shown.
     */
    public CharSequence title = "";
    public CharSequence body = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateDialog made the view. It sets the texts again and shows any part whose
        // text is now non-empty; it never hides a part.
        if(title.length() > 0) {
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
            dialogView.findViewById(R.id.alert_title).setVisibility(View.VISIBLE);
        }
        if(body.length() > 0) {
            ((TextView) dialogView.findViewById(R.id.alert_body)).setText(body);
            dialogView.findViewById(R.id.alert_body).setVisibility(View.VISIBLE);
        }
        if(!okText.isEmpty()) {
            ((Button) dialogView.findViewById(R.id.alert_ok)).setText(okText);
            dialogView.findViewById(R.id.alert_ok).setVisibility(View.VISIBLE);
        }
        if(!cancelText.isEmpty()) {
            ((Button) dialogView.findViewById(R.id.alert_cancel)).setText(cancelText);
            dialogView.findViewById(R.id.alert_cancel).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires the dialog to be hosted by MainActivity. The layout is inflated
        // without a parent because the builder attaches it through setView.
        dialogView = ((MainActivity) getActivity()).getLayoutInflater().inflate(R.layout.fr_my_alert_dialog, null);

        DialogButtonListener buttonListener = new DialogButtonListener(this);

        if (title.length() > 0) {
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
        } else {
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        }
        if (body.length() > 0) {
            ((TextView) dialogView.findViewById(R.id.alert_body)).setText(body);
        } else {
            dialogView.findViewById(R.id.alert_body).setVisibility(View.GONE);
        }
        if (!okText.isEmpty()) {
            // The click listener is attached only when the button has text, so a hidden button has
            // none.
            dialogView.findViewById(R.id.alert_ok).setOnClickListener(buttonListener);
        } else {
            dialogView.findViewById(R.id.alert_ok).setVisibility(View.GONE);
        }
        if (!cancelText.isEmpty()) {
            dialogView.findViewById(R.id.alert_cancel).setOnClickListener(buttonListener);
        } else {
            dialogView.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Being cancelable lets the user close the dialog with the back action, and that close
        // still reaches onDismiss below.
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs after the fragment's own dismissal handling. Listeners such as
        // DeleteConfirmListener use it to drop their reference to the dialog.
        super.onDismiss(dialog);
        if(listener != null) {
            listener.onDismiss();
        }
    }
}
