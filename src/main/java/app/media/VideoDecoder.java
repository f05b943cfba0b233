/*
 * Wraps a MediaCodec video decoder that is polled with zero timeouts. drain moves each input index
 * the codec frees into one queue and each decoded output index into another, saving each output's
 * BufferInfo by index. queueInput fills one free input buffer from the extractor. peekOutput and
 * releaseOutput read or hand back the oldest decoded frame, and both drain first. The constructor
 * starts the codec, so it must already be configured, as create does.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * <p>Envoltorio de MediaCodec que decodifica video usando colas
 * de indices de buffers de entrada y de salida.</p>
 */
public class VideoDecoder {

    public MediaCodec codec;
    public Queue<Integer> freeInputIndices;
    public Queue<Integer> pendingOutputIndices;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public MediaCodec.BufferInfo[] outputInfos;
    public Handler handler;
    /**
     * One CryptoInfo is shared by all instances and refilled from the extractor before each
     * encrypted sample is queued.
     */
    public static MediaCodec.CryptoInfo cryptoInfo;

    static {
        cryptoInfo = new MediaCodec.CryptoInfo();
    }

    public VideoDecoder(MediaCodec codec) {
        this.codec = codec;

        // start must come before getInputBuffers and getOutputBuffers, because those arrays are
        // only valid once the codec is running.
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        outputInfos = new MediaCodec.BufferInfo[outputBuffers.length];

        freeInputIndices = new ArrayDeque<>(
                outputBuffers.length);
        pendingOutputIndices = new ArrayDeque<>(
                inputBuffers.length);
    }

    public static VideoDecoder create(MediaFormat format, Surface surface) throws IOException {
        MediaCodec codec = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        // A format whose mime lacks "video/" gives a null decoder instead of an exception. The
        // mime key must be present, or contains throws on null.
        if(mime.contains("video/")) {
            codec = MediaCodec.createDecoderByType(mime);
            try {
                codec.configure(format, surface, null, 0);
            } catch (RuntimeException e) {
                // The codec is released on a configure failure so it is not leaked before the
                // exception is rethrown.
                codec.release();
                throw e;
            }
        }
        return (codec != null) ? new VideoDecoder(codec) : null;
    }

    public void release() {
        // Any failure from stop or release is logged and swallowed; a failed stop still releases.
        try {
            codec.stop();
            codec.release();
            codec = null;
            handler = null;
        } catch (Exception e) {
            e.printStackTrace();
            // If stop throws, codec is still set and is released here.
            if (codec != null) codec.release();
        }
    }

    /**
     * Recoge los buffers de entrada libres y los de salida ya decodificados
     */
    public final void drain() {
        while (true) {
            // A timeout of 0 polls without waiting, so the loop collects every input index the
            // codec has free at that moment.
            int index = codec.dequeueInputBuffer(0);
            if(index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            freeInputIndices.add(index);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            switch(index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return;
                // Format changes need no action, since only buffer indices and infos are tracked.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    // A new output buffer array voids earlier indices, so the infos array and the
                    // pending queue are reset.
                    outputBuffers = codec.getOutputBuffers();
                    outputInfos = new MediaCodec.BufferInfo[outputBuffers.length];
                    pendingOutputIndices.clear();
                    break;
                default:
                    if(index < 0)
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    // The info object is stored by index, and a fresh one is made for the next
                    // dequeue so stored entries are not overwritten.
                    outputInfos[index] = info;
                    pendingOutputIndices.add(index);
                    info = new MediaCodec.BufferInfo();
                    break;
            }
        }
    }

    /**
     * Envia un buffer si hay alguno libre
     */
    public boolean queueInput(MediaExtractor extractor, boolean crypted, long pts, int flags) {
        boolean isBuffer = false;
        if(freeInputIndices.isEmpty() == false) {
            // Only drain fills this queue, so peekOutput, releaseOutput or flush must run before
            // input can be queued.
            int index = freeInputIndices.remove();
            int size = extractor.readSampleData(inputBuffers[index], 0);
            // A read of 0 or -1 means the extractor has no sample left, so an empty buffer flagged
            // end-of-stream is queued instead.
            if(size <= 0) {
                size = 0;
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            if(crypted == false) codec.queueInputBuffer(index, 0, size, pts, flags);
            else {
                extractor.getSampleCryptoInfo(cryptoInfo);
                codec.queueSecureInputBuffer(index, 0, cryptoInfo, pts, flags);
            }
            isBuffer = true;
        }
        return isBuffer;
    }

    /**
     * Copia la informacion del siguiente frame sin consumirlo
     */
    public boolean peekOutput(MediaCodec.BufferInfo info) {
        drain();
        boolean isFrame = false;
        if(pendingOutputIndices.isEmpty() == false) {
            // peek leaves the index queued, so the same frame is reported until releaseOutput
            // removes it.
            int index = pendingOutputIndices.peek();
            MediaCodec.BufferInfo source = outputInfos[index];
            info.set(source.offset, source.size, source.presentationTimeUs, source.flags);
            isFrame = true;
        }
        return isFrame;
    }

    /**
     * Hay que indicar si se muestra el frame
     */
    public boolean releaseOutput(boolean frame) {
        drain();
        if(pendingOutputIndices.isEmpty() == false) {
            int index = pendingOutputIndices.remove();
            // true renders the buffer to the configured surface, and false just returns it to the
            // codec.
            codec.releaseOutputBuffer(index, frame);
            return true;
        }
        return false;
    }

    /**
     * Vacia el codec y las colas de indices
     */
    public void flush() {
        // After codec.flush every index handed out earlier is void, so both queues are emptied
        // before drain refills them.
        codec.flush();
        freeInputIndices.clear();
        pendingOutputIndices.clear();
        drain();
    }
}
