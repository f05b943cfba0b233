package app.media;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.MainActivity;

/**
 * Posted on the UI thread when the user cancels opening a video: the open is no longer in
 * progress and the activity forgets its task.
 */
public class ProgressTask implements Runnable
{
    public final ProgressState owner;

    public ProgressTask(ProgressState taskOwner) { owner = taskOwner; }

    @Override
    public void run()
    {
        BitmapSaver.setFlag(owner.activity, "in_progress", false);
        MainActivity.setExtractionTask(owner.activity, null);
    }
}
