/*
 * Shows video frames in a VideoFramesPlayerView from two sources. setPosition loads the nearest
 * sync frame through MediaMetadataRetriever on an AsyncTask. It keeps one load in flight and
 * chains another when the requested position moves a thirtieth of a second or more in the
 * meantime. Loaded frames are scaled into the shared bitmap within bounds. loadFrameAt uses the
 * FrameDecoder instead and records in frameMissing whether the frame had to wait. setVideoPath
 * must run before setPosition, because the task reads retriever.
 */
package app.videoframes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import app.extractor.ui.SeekProgressListener;
import app.extractor.ui.VideoFramesFragment;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.video.VideoFramesPlayerView;

import java.io.IOException;

public class FrameView
{
    public boolean loading;
    /**
     * Set when a decoder seek returns false. The listener's onSeekChanged fires once a frame for
     * that seek is drawn.
     */
    public boolean frameMissing;
    public float pendingTime;
    public PositionListener positionListener;

    public MainActivity activity;
    public Rect bounds;
    public FrameDecoder decoder;
    public VideoFramesPlayerView playerView;
    public MediaMetadataRetriever retriever;
    public Bitmap bitmap;
    public int maxSize;
    public int progress;
    public boolean autoPlay;
    /**
     * Static, so drawing into bitmap is serialized across every FrameView instance.
     */
    public static final Object lock = new Object();
    /**
     * Starts at -1 so that the first setPosition, even at 0, is more than 1/30 s away and loads a
     * frame.
     */
    public float lastPosition;
    public long lastTimestamp;

    public FrameView(MainActivity owner)
    {
        activity = owner;
        maxSize = 320;
        bitmap = null;
        progress = 0;
        lastTimestamp = -1;
        lastPosition = -1.0f;
        autoPlay = false;
        loading = false;
        frameMissing = false;
        pendingTime = 0.0f;
        positionListener = null;
    }

    public void setPosition(float position, boolean play)
    {
        // While a load is running, only lastPosition and autoPlay are updated, and onPostExecute
        // chains a load for them.
        if (!loading)
        {
            if (!isNearTime(position, lastPosition))
            {
                FrameLoadTask task = new FrameLoadTask();
                task.execute(position, play);
            }
        }
        lastPosition = position;
        autoPlay = play;
    }

    /**
     * Raw AsyncTask: args[0] is the Float position and args[1] is the Boolean play.
     */
    public class FrameLoadTask extends AsyncTask
    {
        public float position;

        public FrameLoadTask()
        {
            position = 0.0f;
        }

        @Override
        public Object doInBackground(Object[] args)
        {
            position = (Float) args[0];
            boolean play = (Boolean) args[1];
            pendingTime = position;
            // Seconds become microseconds, so 1.5 s becomes 1,500,000. OPTION_CLOSEST_SYNC returns
            // the sync frame nearest that time.
            Object bitmap = retriever.getFrameAtTime((long) (position * 1000000.0f), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return bitmap;
        }

        @Override
        public void onPostExecute(Object data)
        {
            if (data != null)
            {
                Bitmap bitmap = (Bitmap) data;
                loading = false;
                drawFrame(bitmap);
                // drawFrame has already copied the pixels into the view's own bitmap, so the
                // loaded one can be recycled.
                bitmap.recycle();
                if (frameMissing)
                {
                    if (positionListener != null)
                    {
                        ((SeekProgressListener) positionListener).onSeekChanged(position);
                    }
                }
                // Catches up when the position moved on while this frame was loading.
                if (!isNearTime(position, lastPosition))
                {
                    new FrameLoadTask().execute(lastPosition, autoPlay);
                }
            }
            else
            {
                // No frame at this time, so the player is finished through the listener's owner.
                loading = false;
                if (positionListener != null)
                {
                    VideoFramesFragment.finishPlayer(((SeekProgressListener) positionListener).owner);
                }
            }
        }

        @Override
        public void onPreExecute()
        {
            loading = true;
        }
    }

    public final boolean isNearTime(float first, float second)
    {
        // Times closer than 1/30 s, about 0.0333, count as the same frame.
        return Math.abs(second - first) < 1/30.0f;
    }

    public boolean loadFrameAt(float time)
    {
        long ts = decoder.timeToTimestamp(time);
        // Inside the current buffer the time snaps to its frame's timestamp, so two times that
        // show the same frame return early without seeking. Outside it the raw timestamp is
        // compared.
        if (ts >= decoder.rangeStart && ts < decoder.rangeEnd)
        {
            int index = 0;
            while (index < decoder.bufferCount - 1 && ts >= decoder.currentTimestamps[index + 1])
            {
                index++;
            }
            ts = decoder.currentTimestamps[index];
        }
        if (ts == lastTimestamp) { return true; }
        lastTimestamp = ts;
        lastPosition = time;
        frameMissing = !decoder.seek(time);
        return !frameMissing;
    }

    public void attachPlayer(VideoFramesPlayerView player, int width, int height)
    {
        playerView = player;
        if (player != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player.getLayoutParams();
            int viewWidth = params.width;
            int viewHeight = params.height;
            float ratio = width / (height * 1.0f);
            int areaWidth = viewWidth;
            // The video's aspect ratio, fitted into the view and centred, with bars on the sides
            // that are left over.
            int areaHeight = (int) (viewWidth / ratio);
            // A 4:3 video of 640x480 in a 640x360 view first gets a height of 480. That exceeds
            // 360, so the area becomes 480x360, placed at an x offset of 80.
            if (areaHeight > viewHeight)
            {
                areaHeight = viewHeight;
                areaWidth = (int) (areaHeight * ratio);
            }
            int offsetX = (viewWidth - areaWidth) / 2;
            int offsetY = (viewHeight - areaHeight) / 2;
            player.setSource(this, new Rect(offsetX, offsetY,
                    areaWidth + offsetX, areaHeight + offsetY));
            player.setWillNotDraw(false);
        }
    }

    public boolean isContinuous() { return !decoder.singleFrameMode; }

    public void setVideoPath(String path)
    {
        // Releases the previous retriever before a new source replaces it.
        if (retriever != null)
        {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
    }

    public void drawFrame(Bitmap bitmap)
    {
        synchronized (lock)
        {
            // The target bitmap is created once, at the first source's size. Later frames are
            // scaled into bounds on it.
            if (this.bitmap == null)
            {
                this.bitmap = Bitmap.createBitmap(
                        bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            }
            Canvas canvas = new Canvas(this.bitmap);
            canvas.drawBitmap(bitmap, null, this.bounds, null);
        }
        // invalidate runs after the lock is released.
        playerView.invalidate();
    }

    public interface PositionListener {
        /** a frame for timeSec (seconds) is shown after a seek had to wait for it */
        void onSeekChanged(float timeSec);
    }
}
