package app.media;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.MainActivity;

/**
 * Runs on the UI thread to hand the finished video to the activity and clear the in-progress
 * state.
 */
public class ResultPublisher implements Runnable
{
    public final ProgressState owner;
    public final String path;
    public final String title;
    public final boolean ready;

    public ResultPublisher(ProgressState taskOwner,
                           String resultPath, String resultTitle, boolean resultReady)
    {
        owner = taskOwner;
        path = resultPath;
        title = resultTitle;
        ready = resultReady;
    }

    @Override
    public void run()
    {
        String result = path;
        String name = title;
        boolean cached = ready;

        // Assumes a listener is set. VideoCopyTask only posts this when it is.
        MainActivityCallback listener = (MainActivityCallback) owner.listener;
        listener.activity.dismissProgressDialog();
        BitmapSaver.setFlag(listener.activity, "in_progress", false);
        VideoItem item = new VideoItem(name, "", "", "", result, -1L, true);
        item.hidden = cached;
        listener.activity.onExtractionFinished(item);
        // The extraction task is cleared only after the item has been delivered.
        MainActivity.setExtractionTask(listener.activity, null);
    }
}
