/*
 * Copies the spinner's chosen extension into the rename dialog by mapping the position through
 * extensionFor; clearing the selection leaves the last extension in place.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

public class ExtensionSelectListener implements AdapterView.OnItemSelectedListener {
    public final RenameAudioDialog host;

    public ExtensionSelectListener(RenameAudioDialog host) {
        this.host = host;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        host.extension = host.extensionFor(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
