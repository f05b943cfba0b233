/*
 * Runs off the UI thread to turn a video Uri into a path and a title, then posts a ResultPublisher
 * to the UI thread if the host has a listener. When the host can map the Uri to a file path, the
 * title comes from a MediaStore lookup by that path. Otherwise the content is streamed into the
 * output folder, in a file named from the provider's display name and an extension taken from the
 * MIME type or the name. While the input stream opens, a PollingTask thread runs with this task,
 * which is why loading and progress are fields.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.util.BitmapSaver;

import java.io.File;
import java.io.InputStream;

// Resolves a video Uri to a local path, copying the content to the output folder when the Uri has no file path
public class VideoCopyTask implements Runnable
{
    public final ProgressState host;
    public final Uri uri;
    public String title;
    public int progress;
    /**
     * True only while openInputStream is running. PollingTask is given this object.
     */
    public boolean loading;

    public boolean copied;

    public VideoCopyTask(ProgressState sender, Uri fileUri)
    {
        host = sender;
        uri = fileUri;
        title = "";
        progress = 0;
        loading = false;
        copied = false;
    }

    @Override
    public void run()
    {
        // A null path means the Uri has no file path, so the content must be copied.
        String path = host.getPathFromUri(uri);
        String name = null;
        if (path == null)
        {
            try
            {
                ContentResolver contentResolver = host.activity.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = mime.getExtensionFromMimeType(contentResolver.getType(uri));
                // Stays -1 when the provider returns no cursor or reading it fails.
                long fileLength = -1;
                title = "video";
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                try
                {
                    if (cursor != null)
                    {
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.moveToFirst();
                        long length = cursor.getLong(sizeIndex);
                        name = cursor.getString(nameIndex);
                        title = BitmapSaver.sanitizeName("/" + name);
                        cursor.close();
                        fileLength = length;
                    }
                }
                catch (Exception ex)
                {
                    // name keeps anything read before the failure, so it can still supply an
                    // extension below.
                    title = "video";
                    ex.printStackTrace();
                    if (cursor != null) { cursor.close(); }
                }
                // Second source for the extension: the host's own MIME mapping, used when
                // MimeTypeMap does not know the type.
                if (ext == null)
                {
                    String type = contentResolver.getType(uri);
                    ext = host.extensionForMime(type);
                }
                // Last source: the text after the final dot of the display name, so "clip.mp4"
                // gives "mp4". With no name, or a name without a dot, the task returns without
                // publishing anything.
                if (ext == null)
                {
                    if (name == null || name.length() <= 0)
                    {
                        return;
                    }
                    int lastDotIndex = name.lastIndexOf(".");
                    if (lastDotIndex == -1)
                    {
                        return;
                    }
                    ext = name.substring(lastDotIndex + 1);
                }
                loading = true;
                progress = 0;
                // Size is counted in units of ten million bytes, clamped to 1..5, then scaled by
                // 1000 for PollingTask. For example, 25,000,000 bytes gives 2.5 and so 2500. An
                // unknown length of -1 is clamped up to 1, which gives 1000.
                float size = (float) fileLength / 10000000.0f;
                if (size < 1.0f)
                {
                    size = 1.0f;
                }
                else if (size > 5.0f)
                {
                    size = 5.0f;
                }
                PollingTask task = new PollingTask(this, (int) (size * 1000.0f));
                new Thread(task).start();
                InputStream iStream = contentResolver.openInputStream(uri);
                loading = false;
                // Cancellation is checked before the output file is created and again after the
                // copy. A cancelled task publishes nothing. copyStream closes the stream.
                if (host.cancelled) { if (iStream != null) { iStream.close(); } return; }
                File dir = BitmapSaver.getOutputDir(host.activity);
                String fileName = title + "." + ext;
                File out = new File(dir, fileName);
                // fileLength is passed on even when it is -1 because the size was unknown.
                host.copyStream(iStream, out, fileLength);
                if (host.cancelled) { return; }
                if (iStream != null) { iStream.close(); }
                path = out.getPath();
                // Marks the path as a copy made here. ResultPublisher stores it as the item's
                // copied flag.
                copied = true;
            }
            catch (Exception e)
            {
                // After any failure path is still null, and a result is still published below with
                // that null path.
                e.printStackTrace();
            }
        }
        else
        {
            // The path is known, so only a title is needed. It is the MediaStore video title of
            // the row whose DATA column equals the path.
            Context context = host.activity;
            String[] projection = {MediaStore.Video.Media.TITLE};
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Video.Media.DATA + "=?",
                new String[] {path}, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                name = cursor.getString(index);
                cursor.close();
            }
            else if (cursor != null)
            {
                cursor.close();
            }
            title = name;
            // Without a matching row or title, the title is derived from the path itself.
            if (title == null) { title = BitmapSaver.sanitizeName(path); }
        }
        if (path != null) { path = host.resolvePath(path); }
        if (host.listener != null)
        {
            // ResultPublisher touches the activity's dialog and views, so it is posted to the UI
            // thread.
            host.activity.runOnUiThread(new ResultPublisher(host, path, title, copied));
        }
    }
}
