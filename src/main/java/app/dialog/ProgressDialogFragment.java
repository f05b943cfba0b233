/*
 * Dialog showing a progress bar with a percent label, an optional title and up to two buttons. The
 * caller sets the public fields before showing. onCreateDialog inflates the layout, hides empty
 * parts and attaches an AlertClickListener to the visible buttons. onActivityCreated then applies
 * the labels, max and text visibility. After that, updateProgress moves the bar, and button clicks
 * and dismissal go to callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.extractor.ui.DialogListener;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;

import java.util.Locale;

/**
 * Dialog with optional title and button labels. A null or empty label hides that view when
 * onCreateDialog builds it.
 */
public class ProgressDialogFragment extends AppCompatDialogFragment {
    /**
     * Receives confirm, cancel and dismiss events; while null, all three are dropped.
     */
    public DialogListener callback = null;
    /**
     * Read only while the dialog is created: it sets the bar mode in onCreateDialog and hides the
     * percent text in onActivityCreated, so changing it later has no effect.
     */
    public boolean indeterminate = false;
    /**
     * Applied to the bar only in onActivityCreated. Later progress values are measured against it:
     * with max 200, progress 100 fills half the bar while the text reads "100%".
     */
    public int max = 0;
    public String title = "", positiveText = "", negativeText = "";
    /**
     * The inflated layout, kept so onActivityCreated can look up views in it.
     */
    public View view;
    public TextView messageText = null;
    public ProgressBar progressBar = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-applies labels on the view kept by onCreateDialog; it must run first or view is null.
        if (title!=null && !title.isEmpty())
            ((TextView)view.findViewById(R.id.top_text)).setText(title);
        if (positiveText!=null && !positiveText.isEmpty())
            ((Button)view.findViewById(R.id.alert_ok)).setText(positiveText);
        if (negativeText!=null && !negativeText.isEmpty())
            ((Button)view.findViewById(R.id.alert_cancel)).setText(negativeText);
        if (progressBar != null)
            progressBar.setMax(max);
        if (indeterminate) {
            if (messageText != null)
                messageText.setVisibility(View.GONE);
        }
        else
            if (messageText != null)
                messageText.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException if the dialog is hosted by any activity other than
        // MainActivity.
        LayoutInflater inflater=((MainActivity) getActivity()).getLayoutInflater();
        // Null root, because the AlertDialog supplies the parent once setView is applied.
        view = inflater.inflate(R.layout.fr_my_progress_dialog, null);
        messageText=view.findViewById(R.id.left_text);
        progressBar=view.findViewById(R.id.bar);
        progressBar.setIndeterminate(indeterminate);
        AlertClickListener listener=new AlertClickListener(this);

        if (title!=null && !title.isEmpty())
            ((TextView)view.findViewById(R.id.top_text)).setText(title);
        else
            view.findViewById(R.id.top_text).setVisibility(View.GONE);
        // A hidden button gets no listener, so only buttons with a label can fire callbacks.
        if (positiveText!=null && !positiveText.isEmpty())
            view.findViewById(R.id.alert_ok).setOnClickListener(listener);
        else
            view.findViewById(R.id.alert_ok).setVisibility(View.GONE);
        if (negativeText!=null && !negativeText.isEmpty())
            view.findViewById(R.id.alert_cancel).setOnClickListener(listener);
        else
            view.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        AlertDialog d = dialogBuilder.create();
        return d;
    }

    public void updateProgress(int progress) {
        // For example, progress 42 becomes "42%". Locale.US keeps ASCII digits. Must run after
        // onCreateDialog has set messageText and progressBar.
        String progressAsString = String.format(Locale.US, "%d%%", progress);
        messageText.setText(progressAsString);
        progressBar.setProgress(progress);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback runs after the fragment's own dismiss handling.
        super.onDismiss(dialog);
        if (callback != null)
            callback.onDismiss();
    }
}
