package app.media;

import c.b.a.e_2;

import com.pellania.pictureextractor.MainActivity;

/**
 * Runnable wrapper, so the single call below can be posted to another thread or queue.
 */
public class CacheClearTask implements Runnable {

    public final MainActivity activity;

    public CacheClearTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        e_2.b(activity).a();
    }
}
