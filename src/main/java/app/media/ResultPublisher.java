/*
 * Runs on the UI thread after a video path has been resolved. It closes the progress dialog,
 * clears the stored in-progress flag, wraps the path and title in a VideoItem carrying the copied
 * flag, passes that item to the activity, and then clears the activity's extraction task.
 */
package app.media;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.MainActivity;

public class ResultPublisher implements Runnable
{
    public final ProgressState owner;
    public final String path;
    public final String title;
    public final boolean copied;

    public ResultPublisher(ProgressState taskOwner,
                           String resultPath, String resultTitle, boolean resultCopied)
    {
        owner = taskOwner;
        path = resultPath;
        title = resultTitle;
        copied = resultCopied;
    }

    @Override
    public void run()
    {
        // This cast assumes a listener is set. VideoCopyTask only posts this runnable after
        // checking that host.listener is not null.
        MainActivityCallback listener = (MainActivityCallback) owner.listener;
        listener.activity.dismissProgressDialog();
        BitmapSaver.setFlag(listener.activity, "in_progress", false);
        VideoItem item = new VideoItem(title, "", "", "", path, -1L, true);
        item.copied = copied;
        listener.activity.onExtractionFinished(item);
        MainActivity.setExtractionTask(listener.activity, null);
    }
}
