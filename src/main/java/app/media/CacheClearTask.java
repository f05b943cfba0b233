/*
 * Runnable that clears Glide's disk cache for the given activity; Glide requires this call to run
 * off the main thread.
 */
package app.media;

import com.bumptech.glide.Glide;

import com.pellania.pictureextractor.MainActivity;

public class CacheClearTask implements Runnable {

    public final MainActivity activity;

    public CacheClearTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Glide.get(activity).clearDiskCache();
    }
}
