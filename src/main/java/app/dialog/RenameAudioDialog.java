/*
 * Dialog asking for a name and, optionally, an audio extension, then handing both to the host. The
 * caller sets the flags, labels and host before showing. onCreateDialog builds the view and
 * attaches NameTextWatcher and ExtensionSelectListener, which copy the typed text into name and
 * the chosen extension into extension. RenameClickListener reads those two fields when a button is
 * pressed, and showError reports problems back into the same view.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;

import java.util.Locale;

public class RenameAudioDialog extends AppCompatDialogFragment {
    /**
     * Marker type with no methods; RenameClickListener casts it to ListenerHolder to reach the
     * fragment.
     */
    public interface RenameHost {};
    /**
     * showExtension false hides both extension views; otherwise useSpinner picks a selectable
     * spinner over fixed text.
     */
    public boolean useSpinner=true, showExtension=true;
    /**
     * extension starts as "m4a", the same value extensionFor gives for position 0, so it is
     * consistent before the spinner reports a selection. It is still passed to renameVideo when
     * the extension is hidden.
     */
    public String okLabel = "Ok",  extension= "m4a", name="";
    public View dialogView=null;
    public RenameHost host=null;

    /**
     * Static form of extensionFor, with the same mapping.
     */
    public static String extensionAt(RenameAudioDialog dialog, int position) {
        return dialog.extensionFor(position);
    }

    public static RenameHost getHost(RenameAudioDialog dialog) {
        return dialog.host;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dialogView stays null until onCreateDialog runs. After that, focus, the OK label and the
        // current name are re-applied here.
        if (dialogView != null) {
            dialogView.findViewById(R.id.video_name_cont).requestFocus();
            ((Button) dialogView.findViewById(R.id.rename_audio)).setText(okLabel);
            ((EditText) dialogView.findViewById(R.id.video_name)).setText(name);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = ((MainActivity) getActivity()).getLayoutInflater();
        dialogView = inflater.inflate(R.layout.diag_audio_name, null);
        ((EditText) dialogView.findViewById(R.id.video_name)).addTextChangedListener(new NameTextWatcher(this));
        if (showExtension) {
            if (useSpinner) {
                Spinner spinner = dialogView.findViewById(R.id.spinner_extension);
                spinner.setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.tv_extension).setVisibility(View.GONE);
                // The listener is set before setSelection(0), so the initial selection also goes
                // through extensionFor.
                spinner.setOnItemSelectedListener(new ExtensionSelectListener(this));
                spinner.setSelection(0);
            } else {
                TextView extensionText = dialogView.findViewById(R.id.tv_extension);
                extensionText.setVisibility(View.VISIBLE);
                // For example, extension "mp3" is shown as ".mp3".
                extensionText.setText(String.format(Locale.US, ".%s", extension));
                dialogView.findViewById(R.id.spinner_extension).setVisibility(View.GONE);
            }
        } else {
            dialogView.findViewById(R.id.spinner_extension).setVisibility(View.GONE);
            dialogView.findViewById(R.id.tv_extension).setVisibility(View.GONE);
        }
        RenameClickListener listener= new RenameClickListener(this);
        dialogView.findViewById(R.id.cancel_renaming).setOnClickListener(listener);
        dialogView.findViewById(R.id.rename_audio).setOnClickListener(listener);
        ((Button) dialogView.findViewById(R.id.rename_audio)).setText(okLabel);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog d =dialogBuilder.create();
        return d;
    }

    /**
     * Maps spinner positions: 0 gives "m4a", 1 gives "mp3", and any other value, such as 2 or -1,
     * falls back to "m4a".
     */
    public final String extensionFor(int position) {
        return position == 0 ? "m4a" : position == 1 ? "mp3" : "m4a";
    }

    public void showError(String msg) {
        // An empty message hides the error area and any other text shows it. dialogView must
        // already be set by onCreateDialog.
        if (msg.isEmpty())
            dialogView.findViewById(R.id.error_msg_cont).setVisibility(View.GONE);
        else {
            ((TextView)dialogView.findViewById(R.id.error_msg)).setText(msg);
            dialogView.findViewById(R.id.error_msg_cont).setVisibility(View.VISIBLE);
        }

    }
}
