/*
 * Runnable that, when run, reports the JNI object's current progress to its listener, if one is
 * set.
 */
package app.audio;

import com.pellania.audio.JNI;

public class ProgressRunnable implements Runnable{
    public final JNI jni;

    public ProgressRunnable(JNI jni) {
this.jni = jni;
    }

    @Override
    public void run() {
        if (JNI.getListener(jni) != null) {
            JNI.getListener(jni).onProgress(JNI.getProgress(jni));
        }
    }
};
