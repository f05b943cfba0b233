/*
 * Receives the native decoder's callbacks for one FrameDecoder. When a decode finishes, it copies
 * the new timestamps out of the shared direct buffer, records the filled buffer's range and clears
 * the decoding flag, all under the decoder's lock. Outside the lock it then runs the follow-ups: a
 * single-frame correction, a queued mode change and a queued seek. Progress reports are drawn on
 * the frame view only while a seek is waiting.
 */
package app.videoframes;

import com.pellania.audio.JNI;

public class FrameCallback implements JNI.ProgressListener
{
    public final FrameDecoder decoder;

    public FrameCallback(FrameDecoder owner)
    {
        decoder = owner;
    }

    // The result is the timestamp at which the decoded range ends
    @Override
    public void onResult(String result)
    {
        long timestamp = Long.parseLong(result);
        boolean seekPending;

        boolean reDecode;
        synchronized (decoder.lock)
        {
            // The ranges are keyed by the buffer that was current when the decode started. With
            // primary showing, requestDecode filled secondary, so its timestamps go to timestampsB
            // and its range goes to the A fields. swapBuffers and seek read the same pairing.
            if (decoder.currentBuffer == decoder.primaryBuffer)
            {
                decoder.timestampBuffer.asLongBuffer().get(decoder.timestampsB);
                decoder.rangeStartA = decoder.requestedTime;
                decoder.rangeEndA = timestamp;
            }
            else
            {
                decoder.timestampBuffer.asLongBuffer().get(decoder.timestampsA);
                decoder.rangeStartB = decoder.requestedTime;
                decoder.rangeEndB = timestamp;
            }
            decoder.decoding = false;
            seekPending = decoder.pendingSeek;
            // pendingSeek is cleared here, so the seeks below are not refused by seek's own
            // pending check.
            decoder.pendingSeek = false;

            // Every follow-up below runs only when the decode ended at a timestamp other than the
            // one requested.
            reDecode = decoder.requestedTime != timestamp;
        }

        if (reDecode)
        {
            if (decoder.singleFrameMode)
            {
                // Smallest time that maps onto the requested timestamp
                float savedPosition = decoder.position;
                float time = decoder.timestampToTime(decoder.requestedTime);
                // If time is so large that adding epsilon leaves it unchanged, epsilon is doubled,
                // so the loop still moves forward.
                float epsilon = 0.00001f;
                long ts = decoder.timeToTimestamp(time);
                while (ts < decoder.requestedTime)
                {
                    float next = time + epsilon;
                    if (next == time)
                    {
                        epsilon = epsilon * 2.0f;
                    }
                    ts = decoder.timeToTimestamp(next);
                    time = next;
                }
                // Seeking overwrites position, so the user's position is restored afterwards for
                // the queued seek below.
                decoder.seek(time);
                decoder.position = savedPosition;
            }
            // A mode change queued during decoding is applied now, before a queued seek.
            // setSingleFrameMode seeks itself when the size changes.
            if (decoder.pendingRequest)
            {
                decoder.pendingRequest = false;
                decoder.setSingleFrameMode(decoder.pendingValue);
            }
            if (seekPending) { decoder.seek(decoder.position); }
        }
    }

    @Override
    public void onProgress(int time) {
        // Progress is drawn only while a seek is waiting for its frame.
        if (decoder.pendingSeek)
        {
            FrameView view = ((ViewFrameListener) decoder.listener).view;
            view.progress = time;
            if (view.playerView != null) { view.playerView.invalidate(); }
        }
    }

    @Override
    public void onError(String data) { }
}
