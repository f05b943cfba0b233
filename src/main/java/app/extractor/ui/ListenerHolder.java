/*
 * Carries the list fragment as RenameAudioDialog's host; no host methods are overridden here.
 */
package app.extractor.ui;

import app.dialog.RenameAudioDialog;

public class ListenerHolder implements RenameAudioDialog.RenameHost {
    public final VideoListFragment fragment;

    public ListenerHolder(VideoListFragment fragment) {
        this.fragment = fragment;
    }
}
