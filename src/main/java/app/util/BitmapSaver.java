package app.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves frames as pictures and holds the app's file, preference and size helpers.
 */
public class BitmapSaver {

    /**
     * Saves the bitmap as a JPEG in the pictures folder and returns its path, or null when it
     * cannot be written. With register, the picture is added to the MediaStore with the
     * description the pictures screen queries.
     */
    public static String save(Context context, Bitmap bitmap, boolean register) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "PictureExtractor");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        File out = new File(dir, "IMG_" + now + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (register) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, out.getPath());
            values.put(MediaStore.Images.Media.TITLE, out.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, out.getName());
            values.put(MediaStore.Images.Media.DESCRIPTION, "PictureExtractor");
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return out.getPath();
    }

    /**
     * The content Uri of the picture stored at path, or null when the MediaStore has no row for
     * it.
     */
    public static Uri getMediaUri(Context context, String path, boolean external) {
        Uri table = external ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(table,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[] {path}, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            cursor.close();
        }
        return uri;
    }

    // The file name without folder and extension, with characters unfit for a title replaced.
    public static String sanitizeName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        return name.replaceAll("[^\\w\\- ]", "_");
    }

    // The app's own folder, ending with a separator.
    public static String getAppFolder(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    // Where videos without a file path are copied.
    public static File getOutputDir(Context context) {
        File dir = new File(getAppFolder(context), "videos");
        dir.mkdirs();
        return dir;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void setFlag(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void savePreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
