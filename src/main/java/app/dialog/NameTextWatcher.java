/*
 * Keeps the rename dialog's name field equal to the name box's full text after each change; the
 * other two callbacks do nothing.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

public class NameTextWatcher implements TextWatcher {
    public final RenameAudioDialog host;

    public NameTextWatcher(RenameAudioDialog host) {
        this.host = host;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Copies the whole text, not only the changed span.
        host.name = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
