/*
 * Keeps two direct buffers, each holding bufferCount RGBA frames, along with their timestamps and
 * time ranges. seek shows a frame from the current buffer. If the time falls in the other buffer's
 * range it swaps to that buffer; otherwise it has the native decoder fill the spare buffer from
 * that time and returns false. FrameCallback records each finished decode under the shared lock
 * and replays a seek that had to wait. In continuous mode every swap immediately requests the
 * following 16 frames, while single-frame mode decodes one frame per request. The chosen frame is
 * copied into frameBitmap and pushed to the FrameView reached through ViewFrameListener.
 */
package app.videoframes;

import android.graphics.Bitmap;

import app.extractor.ui.SeekProgressListener;

import com.pellania.audio.JNI;
import com.pellania.pictureextractor.MainActivity;
import com.pellania.video.RawVideoInfo;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

// Two frame buffers: one is shown while the native decoder fills the other
public class FrameDecoder
{
    /**
     * Guards the decoding flag, the pending flags and the range fields, which FrameCallback also
     * updates from the decoder's callback.
     */
    public final Object lock = new Object();
    public JNI nativeDecoder;

    public int frameWidth;
    public int frameHeight;
    public int maxWidth;
    public IntBuffer currentPixels;
    public Bitmap frameBitmap;
    public int streamIndex = 0;
    /**
     * 16 in continuous mode and 1 in single-frame mode. The buffers are sized with 16 at
     * construction.
     */
    public int bufferCount = 16;

    public boolean singleFrameMode = false;
    public boolean decoding = false;
    public boolean pendingSeek = false;
    public boolean pendingRequest = false;
    public boolean pendingValue = false;
    public long requestedTime = 0;
    /**
     * The half-open range [rangeStart, rangeEnd) of the current buffer. resetBuffers sets both
     * ends to -1, so no timestamp falls inside.
     */
    public long rangeEnd;
    public long rangeStart;
    /**
     * The A fields hold the buffer filled while primary was current, which is the secondary
     * buffer. The B fields hold the opposite case.
     */
    public long rangeEndA;
    public long rangeEndB;
    public long rangeStartA;
    public long rangeStartB;
    public long[] currentTimestamps;
    /**
     * The last time in seconds passed to seek. FrameCallback replays it after a decode.
     */
    public float position;

    public ByteBuffer primaryBuffer;
    public ByteBuffer secondaryBuffer;
    public ByteBuffer currentBuffer;
    public ByteBuffer timestampBuffer;
    public long[] timestampsA;
    public long[] timestampsB;
    public RawVideoInfo videoInfo;

    public FrameListener listener = null;
    public JNI.ProgressListener callback = new FrameCallback(this);

    public FrameDecoder(MainActivity root, int stream, int scaleTo)
    {
        streamIndex = stream;
        maxWidth = scaleTo;
        nativeDecoder = new JNI(root);
        videoInfo = new RawVideoInfo();
        nativeDecoder.getRawVideoInfoSimple(videoInfo, streamIndex);
        int width = videoInfo.width;
        float ratio = ((float) width) / (videoInfo.height * 1.0f);
        // Width is capped at scaleTo and height follows the aspect ratio. A 1920x1080 stream with
        // scaleTo 320 gives a ratio of about 1.778, a width of 320 and a height of 180.
        frameWidth = (width >= scaleTo) ? scaleTo : width;
        frameHeight = (int) (frameWidth / ratio);
        Ratio rate = videoInfo.frameSize;
        int scale = rate.denominator;
        int step = rate.numerator;
        // 4 bytes per pixel times 16 frames, so 320x180 needs 3,686,400 bytes per buffer.
        int size = frameWidth * frameHeight * 4 * bufferCount;
        primaryBuffer = ByteBuffer.allocateDirect(size);
        secondaryBuffer = ByteBuffer.allocateDirect(size);
        // One 8-byte long per frame. The native decoder writes its timestamps here and
        // FrameCallback copies them out.
        timestampBuffer = ByteBuffer.allocateDirect(bufferCount * 8);
        timestampsA = new long[bufferCount];
        timestampsB = new long[bufferCount];
        // Leaves every range empty, so the first seek starts a decode.
        resetBuffers();

        frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    }

    // Shows the frame at the given time in seconds; returns false while that frame still has to be decoded
    public boolean seek(float time)
    {
        position = time;
        long timestamp = timeToTimestamp(time);
        int index = 0;
        int[] pixels;
        synchronized (lock)
        {
            // While a seek waits, later calls are refused. position has still been updated, so the
            // replay uses the newest time.
            if (pendingSeek) { return false; }
            boolean isInRange = timestamp >= rangeStart && timestamp < rangeEnd;
            if (!isInRange)
            {
                // The spare buffer is busy being filled, so the seek is queued for FrameCallback
                // to replay.
                if (decoding)
                {
                    pendingSeek = true;
                    return false;
                }
                else
                {
                    // These locals shadow the fields and hold the range of the spare buffer, not
                    // the current one.
                    long rangeStart;
                    long rangeEnd;
                    if (currentBuffer == primaryBuffer)
                    {
                        rangeStart = rangeStartA;
                        rangeEnd = rangeEndA;
                    }
                    else
                    {
                        rangeStart = rangeStartB;
                        rangeEnd = rangeEndB;
                    }
                    isInRange = timestamp >= rangeStart && timestamp < rangeEnd;
                    if (!isInRange)
                    {
                        long absolute = timeToTimestamp(position);
                        // The target is neither shown nor buffered, so the native decoder seeks to
                        // it and decoding starts there into the spare buffer.
                        JNI.seekVideoFrame(absolute, streamIndex);
                        requestDecode(absolute);
                        pendingSeek = true;
                        return false;
                    }
                    swapBuffers();
                    // The next decode starts at the last timestamp of the buffer that is now
                    // shown, so playback can run ahead.
                    if (!singleFrameMode) { requestDecode(currentTimestamps[bufferCount - 1]); }
                }
            }
            // Picks the last frame whose timestamp is at or below the target. With timestamps 0,
            // 40, 80 and a target of 50, index becomes 1.
            while (index < bufferCount - 1 && timestamp >= currentTimestamps[index + 1])
            {
                index++;
            }
            // Converts the frame index into an int offset into the buffer, since each frame takes
            // width times height ints.
            index = frameWidth * frameHeight * index;
        }
        pixels = new int[frameWidth * frameHeight];
        currentPixels.position(index);
        currentPixels.get(pixels);
        frameBitmap.setPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        if (listener != null)
        {
            Bitmap frame = frameBitmap;
            ViewFrameListener view = (ViewFrameListener) listener;
            // frameMissing means an earlier seek returned false. The listener is told once that
            // the frame is finally shown.
            if (view.view.frameMissing)
            {
                if (view.view.positionListener != null)
                {
                    ((SeekProgressListener) view.view.positionListener).onSeekChanged(time);
                }
            }
            view.view.frameMissing = false;
            if (view.view.bitmap == null) { view.view.bitmap = frame; }
            view.view.playerView.invalidate();
        }
        return true;
    }

    public float timestampToTime(long timestamp)
    {
        // Seconds are timestamp times numerator over denominator. With a frameSize of 1/90000,
        // timestamp 180000 gives 2.0 seconds.
        return videoInfo.frameSize.numerator / ((videoInfo.frameSize.denominator * 1.0f)) * timestamp;
    }

    public long timeToTimestamp(float time)
    {
        // The inverse conversion, truncated toward zero by the cast to long.
        return (long) (videoInfo.frameSize.denominator / ((videoInfo.frameSize.numerator * 1.0f)) * time);
    }

    public final void swapBuffers()
    {
        // The other buffer becomes current, along with its timestamps and the range recorded for
        // it.
        if (currentBuffer == primaryBuffer)
        {
            currentBuffer = secondaryBuffer;
            currentTimestamps = timestampsB;
            rangeStart = rangeStartA;
            rangeEnd = rangeEndA;
        }
        else
        {
            currentBuffer = primaryBuffer;
            currentTimestamps = timestampsA;
            rangeStart = rangeStartB;
            rangeEnd = rangeEndB;
        }
        currentPixels = currentBuffer.asIntBuffer();
    }

    /**
     * Callers hold lock. The decode writes into the buffer that is not current, so the shown
     * frames stay valid until swapBuffers.
     */
    public final void requestDecode(long timestamp)
    {
        decoding = true;
        requestedTime = timestamp;
        ByteBuffer buffer = (currentBuffer == primaryBuffer) ? secondaryBuffer : primaryBuffer;
        System.currentTimeMillis();
        nativeDecoder.startVideoFrames(buffer, timestampBuffer, streamIndex,
                bufferCount, maxWidth, timestamp, callback);
    }

    public void setSingleFrameMode(boolean enabled)
    {
        boolean sizeChanged;
        synchronized (lock)
        {
            // While decoding, the change is queued and FrameCallback applies it when the decode
            // ends.
            if (decoding)
            {
                pendingRequest = true;
                pendingValue = enabled;
                sizeChanged = false;
            }
            else
            {
                if (enabled != singleFrameMode)
                {
                    if (enabled)
                    {
                        singleFrameMode = true;
                        bufferCount = 1;
                        // The 16-frame ranges are cleared too: with one frame per decode, seek
                        // would show only the first frame of such a range for any time inside it.
                        resetBuffers();
                    }
                    else
                    {
                        singleFrameMode = false;
                        bufferCount = 16;
                        resetBuffers();
                    }
                    sizeChanged = true;
                }
                else { sizeChanged = false; }
            }
        }
        // This seek runs after the lock is released. With the ranges cleared, it starts a decode
        // at the current position.
        if (sizeChanged) { seek(position); }
    }

    /**
     * seek casts any listener it is given to ViewFrameListener.
     */
    public interface FrameListener { }

    public final void resetBuffers()
    {
        currentTimestamps = timestampsA;
        currentBuffer = primaryBuffer;
        // Start and end are both -1, so every seek misses until a decode is recorded.
        rangeEndB = rangeEndA = rangeEnd = rangeStartB = rangeStartA = rangeStart = -1;
        currentPixels = currentBuffer.asIntBuffer();
    }
}
