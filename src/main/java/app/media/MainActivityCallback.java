/*
 * Progress listener that keeps a reference to the activity; the class itself declares no methods.
 */
package app.media;

import com.pellania.pictureextractor.MainActivity;

public class MainActivityCallback implements ProgressState.ProgressListener {

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
