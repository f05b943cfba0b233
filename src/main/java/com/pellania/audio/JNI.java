/*
 * Bridges a native library to the app. Each start method records a task type, the buffers it needs
 * and a listener, then runs a JniTask whose background step calls the matching native function
 * with the arguments in that order. Progress goes through updateJniWorkProgress, which posts a
 * runnable to the UI thread and hands back the stop flag. The finished string goes to
 * handleResult, which reports an error if a stop was requested and a result otherwise. argbToJpg
 * and saveExtractedFrame turn the stored pixel buffers into JPEG thumbnails or a saved frame, and
 * the delete and release methods drop those buffers afterwards.
 */
package com.pellania.audio;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.audio.ProgressRunnable;
import app.util.BitmapSaver;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.video.RawVideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class JNI {

	static {
		// Loads the native library once, when the class is initialised, so every native method
		// below is bound before its first use.
		System.loadLibrary("native");
	}

	/**
	 * Static, so every JNI instance shares one stop flag; it is cleared before each task starts
	 * and after a stopped task is reported.
	 */
	public static boolean stopRequested = false;

	// Progress delivery
	public ProgressListener listener;

	/**
	 * Last percent received, written before the progress runnable is posted.
	 */
	public int progress = 0;
	public String outputDir = null;

	/**
	 * The bitmap and pixel array are reused across thumbnail writes; both are allocated on the
	 * first argbToJpg call made while the bitmap is null.
	 */
	public Bitmap thumbnail = null;
	public int[] pixels;
	public String framePath = null;
	public ByteBuffer pixelBuffer;
	public ByteBuffer frameBuffer;

	public Runnable progressRunnable = new ProgressRunnable(this);

	public MainActivity activity;


	// AsyncTask mechanics
	public volatile int lastResultCode;
	/**
	 * Must be set before execute, because both doInBackground and handleResult switch on it.
	 */
	public int taskType = 0; // 0 is getRawSamplesJni, 1 is getVideoFramesJni, 2 is prepareForEdition(Jni or Jni2), 3 is getFrameGains, 5 is extractVideoFrame, 6 is extractThumbnailsJni

	public class JniTask extends AsyncTask {

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the background step, so a stop left over from an
			// earlier task does not end this one at once.
			clearStopFlag();
		}

		@Override
		public Object doInBackground(Object[] params) {
			String result = "";
			// Each params index must match the order the start method passes to execute; values
			// arrive boxed and the casts unbox them, so a time given as an Integer instead of a
			// Long fails its cast.
			switch (taskType) {
				case 0:
					lastResultCode = getRawSamplesJni((ByteBuffer) params[0], (int) params[1], (int) params[2], (int) params[3]);
					result = String.valueOf(lastResultCode);
					break;
				case 1:
					long l = getVideoFramesJni((ByteBuffer) params[0], (ByteBuffer) params[1], (int) params[2], (int) params[3], (int) params[4], (long) params[5]);
					// Only negative values are kept as the error code; a non-negative value is
					// just returned as text.
					if (l < 0) {
						lastResultCode = (int) l;
					}
					result = String.valueOf(l);
					break;
				case 2:
					// params[3] picks the variant: 0 calls prepareForEditionJni and any other
					// value calls prepareForEditionJni2; it is not passed on to either.
					if ((int) params[3] == 0) {
						result = prepareForEditionJni((ByteBuffer) params[0], (String) params[1], (String) params[2], (int) params[4], (int) params[5]);
					} else {
						result = prepareForEditionJni2((ByteBuffer) params[0], (String) params[1], (String) params[2], (int) params[4], (int) params[5]);
					}
					break;
				case 3:
					// The return value is dropped, so this case hands an empty string to
					// handleResult.
					getFrameGainsJni((ByteBuffer) params[0], (int) params[1]);
					break;
				case 5:
					extractVideoFrameJni((ByteBuffer) params[0], (long) params[1], (int) params[2], (boolean) params[3]);
					break;
				case 6:
					result = extractThumbnailsJni((ByteBuffer) params[0], (String) params[1], (int) params[2], (int) params[3]);
					break;
			}
			return result;
		}

		@Override
		public void onPostExecute(Object result) {
			// Runs on the UI thread with the string from doInBackground.
			handleResult((String) result);
		}

	}

	public final void handleResult(String result) {
		// This is a place where we deliver result to the client
		// TASK WAS STOPPED
		if (stopRequested) {
			// A stopped task reports its result string through onError, then resets the flag and
			// calls stopItJni with false.
			if (listener != null) {
				listener.onError(result);
			}
			stopRequested = false;
			stopItJni(false);
			return;
		}
		// TASK FINISHED
		if (listener != null) {
			switch (taskType) {
				// Frame extraction leaves the result empty, so it reports framePath instead, which
				// saveExtractedFrame sets.
				case 5:
					listener.onResult(framePath);
					break;
				default:
					listener.onResult(result);
					break;
			}
		}
	}

	public final void clearStopFlag() {
		stopRequested = false;
	}


	public JNI(MainActivity activity) {
		this.activity = activity;
	}

	// Writes the ARGB pixel buffer as a numbered JPEG thumbnail into the output directory
	public void argbToJpg(int i, int w, int h) {
		// The first call fixes the size; later calls reuse the bitmap, so w and h must match until
		// deleteThumbnails clears it.
		if (thumbnail == null) {
			thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			pixels = new int[w * h];
		}
		// asIntBuffer starts at the current position, so rewinding makes the reads begin at the
		// start, one ARGB pixel per int, in the buffer's byte order.
		pixelBuffer.position(0);
		IntBuffer ib = pixelBuffer.asIntBuffer();
		ib.get(pixels);
		thumbnail.setPixels(pixels, 0, w, 0, 0, w, h);
		// outputDir is joined without a separator, so it must end with one: "/out/" and i of 3
		// give "/out/thumb_3.jpg".
		String path = outputDir + "thumb_" + i + ".jpg";
		try {
			File out = new File(path);
			FileOutputStream fos = new FileOutputStream(out);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// Write errors are only printed; the method returns normally either way.
			e.printStackTrace();
		}
	}

	// Converts the frame buffer into a bitmap and stores it, remembering the saved path
	public void saveExtractedFrame(int w, int h) {
		// A fresh bitmap is made on each call and recycled once BitmapSaver has used it.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] pix = new int[w * h];
		frameBuffer.position(0);
		IntBuffer ib = frameBuffer.asIntBuffer();
		ib.get(pix);
		b.setPixels(pix, 0, w, 0, 0, w, h);
		framePath = BitmapSaver.save(activity, b, true);

		b.recycle(); // no need for this one any longer
	}

	public boolean updateJniWorkProgress(int percent) {
		if (listener != null) {
			// Progress is stored and posted only when a listener is set, but the stop flag is
			// returned in every case so the caller can end its work.
			progress = percent;
			activity.runOnUiThread(progressRunnable);
		}
		return stopRequested;
	}

	public native void getRawVideoInfoSimple(RawVideoInfo info, int track);
	public native void getRawVideoInfoComplex(RawVideoInfo info, String path, ByteBuffer buffer, int bufferSize, int duration, int numDevices, float times);
	public static native void seekVideoFrame(long time, int track);
	public static native long getKeyFramePts(int frameIndex, int track, float toSeek);
	public native void extractVideoFrameJni(ByteBuffer buffer, long time, int track, boolean preview);

	public native static int setAudioVideoSources(String[] paths, int[] types);
	public native static int releaseAudioVideoResources(int sources, boolean mux);

	public final native String extractThumbnailsJni(ByteBuffer buffer, String path, int nThumbs, int maxSize);
	public final native long getVideoFramesJni(ByteBuffer inBuf, ByteBuffer outBuf, int nDevices, int loopIndex, int totalCount, long time);

	public final native int getRawSamplesJni(ByteBuffer data, int sampleRate, int channelCount, int encoding);


	public final native String prepareForEditionJni(ByteBuffer infos, String path, String tag, int formatCode, int compression);

	public final native String prepareForEditionJni2(ByteBuffer infos, String path, String tag, int formatCode, int compression);

	public final native int getFrameGainsJni(ByteBuffer data, int highestSample);

	public static native void stopItJni(boolean stopDecoders);

	// EXTRACT VIDEO FRAME
	public void startVideoFrame(ByteBuffer dstBuffer, long timeMs, int stream, boolean preview, ProgressListener listener) {
		// frameBuffer is kept so saveExtractedFrame reads the same buffer that is passed to the
		// native call.
		taskType = 5;
		frameBuffer = dstBuffer;

		this.listener = listener;
		new JniTask().execute(dstBuffer, timeMs, stream, preview);
	}

	public void startThumbnails(ByteBuffer buffer, String inputPath, String path, int nThumbs, int maxWidth, ProgressListener listener) {
		// pixelBuffer and outputDir are kept for argbToJpg; inputPath goes to the native call as
		// its path and maxWidth as its maxSize.
		taskType = 6;
		pixelBuffer = buffer;
		outputDir = path;

		this.listener = listener;
		new JniTask().execute(buffer, inputPath, nThumbs, maxWidth);
	}

	public void startVideoFrames(ByteBuffer vqBuffer, ByteBuffer frameBuffer, int nDevices, int loopIndex, int totalCount, long time, ProgressListener listener) {
		taskType = 1;

		this.listener = listener;
		// Negative returns land in lastResultCode; the listener gets the returned number as text.
		new JniTask().execute(vqBuffer, frameBuffer, nDevices, loopIndex, totalCount, time);

	}

	public void deleteFrameBuffer() {
		// Needs a non-null frameBuffer, as set by startVideoFrame; clear only resets position and
		// limit, and dropping the reference lets the buffer be collected.
		frameBuffer.clear();
		frameBuffer = null;
	}

	public void deleteThumbnails() {
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
		pixelBuffer = null;
	}

	// Drops the thumbnail bitmap and buffer once the thumbnails are written
	public void releaseThumbnail() {
		deleteThumbnails();
	}

	// Drops the frame buffer once the extracted frame is saved
	public void releaseFrameBuffer() {
		deleteFrameBuffer();
	}

	// Ends a thumbnail extraction: same as releaseThumbnail
	public void release() {
		deleteThumbnails();
	}

	/**
	 * Static accessors that give outside code the listener and last progress of a given instance.
	 */
	public static ProgressListener getListener(JNI jni) {
		return jni.listener;
	}

	public static int getProgress(JNI jni) {
		return jni.progress;
	}

	// COLLECT PROGRESS CALLBACK INFO
	public interface ProgressListener {
		public void onProgress(int percentProgress);

		public void onResult(String resultString);

		public void onError(String errorString);
	}

}
