package app.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import app.media.ImageRequestManager;
import app.media.VideoItem;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Helpers the screens call.
 */
public class Helpers {

    // The content Uri of the external picture with this _ID.
    public static Uri imageUri(long imageId) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
    }

    // The content Uri of a video row, as text.
    public static String videoUri(Context context, long videoId, boolean external) {
        Uri table = external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(table, videoId).toString();
    }

    // Hides the soft keyboard.
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Deletes a video: its MediaStore row and its file.
    public static void deleteVideo(Activity activity, VideoItem item) {
        Uri table = item.external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        activity.getContentResolver().delete(table, MediaStore.Video.Media._ID + "=?",
                new String[] {String.valueOf(item.id)});
        File file = new File(item.path);
        if (file.exists()) file.delete();
    }

    // The app's Glide entry: GeneratedAppGlideModuleImpl makes Glide build ImageRequestManagers.
    public static ImageRequestManager glide(Fragment fragment) {
        return (ImageRequestManager) Glide.with(fragment);
    }
}
