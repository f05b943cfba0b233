package app.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pellania.pictureextractor.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * State and steps of opening a video: VideoCopyTask runs them on its own thread, the listener
 * gets the progress on the UI thread, and cancelled stops the copy.
 */
public class ProgressState
{
    public interface ProgressListener {
    }

    public final MainActivity activity;
    public final ProgressListener listener;
    public int progress = 0;
    public volatile boolean cancelled = false;
    public VideoCopyTask task = null;

    public ProgressState(MainActivity activity, ProgressListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    public void onProgress(int progress)
    {
        this.progress = progress;
        if (listener != null) { activity.runOnUiThread(new ProgressUpdater(this)); }
    }

    /**
     * The file behind a file Uri, or the MediaStore DATA path of a content Uri; null when the
     * Uri has no file path, so the content must be copied.
     */
    public String getPathFromUri(Uri uri)
    {
        if ("file".equals(uri.getScheme())) { return uri.getPath(); }
        String path = null;
        try
        {
            Cursor cursor = activity.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst()) { path = cursor.getString(0); }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Providers without a DATA column: the content is copied instead.
            path = null;
        }
        if (path != null && !new File(path).exists()) { path = null; }
        return path;
    }

    // "video/mp4" gives "mp4"; null when the type names no subtype.
    public String extensionForMime(String type)
    {
        if (type == null || type.indexOf('/') < 0) { return null; }
        return type.substring(type.indexOf('/') + 1);
    }

    /**
     * Copies in to out, reporting the percentage when the length is known; a cancel stops the
     * copy and removes the partial file. Both streams are closed, whatever the end.
     */
    public void copyStream(InputStream in, File out, long length) throws IOException
    {
        FileOutputStream os = new FileOutputStream(out);
        byte[] buffer = new byte[65536];
        long copied = 0;
        int read;
        try
        {
            while (!cancelled && (read = in.read(buffer)) > 0)
            {
                os.write(buffer, 0, read);
                copied += read;
                if (length > 0) { onProgress((int) (copied * 100 / length)); }
            }
        }
        finally
        {
            os.close();
            in.close();
        }
        if (cancelled) { out.delete(); }
    }

    // The canonical form of the path, or the path itself when it cannot be resolved.
    public String resolvePath(String path)
    {
        try
        {
            return new File(path).getCanonicalPath();
        }
        catch (IOException e)
        {
            return path;
        }
    }
}
