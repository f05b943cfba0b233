package com.pellania.pictureextractor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.extractor.ui.VideoFramesFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric on the sample video, going
 * through its screens as a user would, and saves each screen as PNG under target/screens/.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        AppHost.setUpHost();
        File video = AppHost.copySample("sample.mp4");
        AppHost.addVideo(video, "Sample", "Camera", AppHost.SAMPLE_DURATION_MS, 1700000000L, true);
        MainActivity activity = AppHost.startApp();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> list.getChildCount() > 0);
        screenshot(activity, root, "1-home.png");

        list.getChildAt(0).findViewById(R.id.row_play_video).performClick();
        AppHost.idle();
        AppHost.idleFor(600);
        AppHost.waitFor("the thumbnails", () -> activity.currentFragment instanceof VideoFramesFragment
                && activity.thumbnails.size() > 0 && activity.loader != null);
        // On a phone the VideoView prepares the video by itself.
        VideoView videoView = activity.findViewById(R.id.video_view);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.idleFor(500);
        screenshot(activity, root, "2-frames.png");

        activity.findViewById(R.id.advance_frame).performClick();
        AppHost.idleFor(500);
        activity.findViewById(R.id.advance_frame).performClick();
        screenshot(activity, root, "3-advanced.png");

        activity.findViewById(R.id.fab_take_snapshot).performClick();
        AppHost.waitFor("the preview", () -> activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage") != null);
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage");
        ImageView image = preview.getDialog().findViewById(R.id.image_preview);
        AppHost.waitFor("the saved picture", () -> image.getDrawable() != null);
        // Robolectric leaves a dialog's window at its narrowest; a phone gives it most of the width.
        View dialog = preview.getDialog().getWindow().getDecorView();
        dialog.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
        screenshot(activity, dialog, "4-preview.png");
        preview.getDialog().findViewById(R.id.but_ok).performClick();
        AppHost.idle();

        activity.navigateToMyImages();
        AppHost.idleFor(500);
        GridView grid = activity.findViewById(R.id.grid);
        AppHost.waitFor("the pictures", () -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)
                .findViewById(R.id.image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        screenshot(activity, root, "5-pictures.png");

        activity.onBackPressed();
        AppHost.idleFor(500);
        activity.onBackPressed();
        AppHost.idleFor(500);
        activity.navigateTo("help", "home");
        AppHost.idleFor(500);
        screenshot(activity, root, "6-help.png");
    }

    /**
     * Draws the screen as a phone shows it and saves it as PNG. Drawing lets the frames screen
     * ask for the frame at its time, so it is drawn again once no frame is being decoded and
     * the images have faded in.
     * Robolectric's software canvas cannot draw a TextureView, which a phone shows empty while
     * it has no surface: such views are left out of the picture.
     */
    static void screenshot(MainActivity activity, View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Cross-fades count from their first drawing.
        AppHost.idleFor(400);
        AppHost.waitFor("the frame", () -> activity.loader == null || !activity.loader.frameMissing);
        hideEmptyTextureViews(view, View.INVISIBLE);
        view.draw(new Canvas(bitmap));
        hideEmptyTextureViews(view, View.VISIBLE);
        SCREENS.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void hideEmptyTextureViews(View view, int visibility) {
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) view.setVisibility(visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                hideEmptyTextureViews(((ViewGroup) view).getChildAt(i), visibility);
        }
    }
}
