package com.pellania.pictureextractor;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.extractor.ui.VideoFramesFragment;

import java.io.File;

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
        ShadowLog.stream = System.out;
        AppHost.setUpHost();
        File video = AppHost.copySample("sample.mp4");
        AppHost.addVideo(video, "Sample", "Camera", AppHost.SAMPLE_DURATION_MS, 1700000000L, true);
        MainActivity activity = AppHost.startApp();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> list.getChildCount() > 0);
        AppHost.screenshot(root, new File(SCREENS, "1-home.png"));

        list.getChildAt(0).findViewById(R.id.row_play_video).performClick();
        AppHost.idle();
        AppHost.idleFor(600);
        AppHost.waitFor("the thumbnails", () -> activity.currentFragment instanceof VideoFramesFragment
                && activity.thumbnails.size() > 0 && activity.loader != null);
        AppHost.idleFor(500);
        // On a phone the VideoView prepares the video by itself.
        VideoView videoView = activity.findViewById(R.id.video_view);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.screenshot(root, new File(SCREENS, "2-frames.png"));

        activity.findViewById(R.id.advance_frame).performClick();
        AppHost.idleFor(500);
        activity.findViewById(R.id.advance_frame).performClick();
        AppHost.idleFor(500);
        AppHost.screenshot(root, new File(SCREENS, "3-advanced.png"));

        activity.findViewById(R.id.fab_take_snapshot).performClick();
        AppHost.waitFor("the preview", () -> activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage") != null);
        AppHost.idleFor(1000);
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage");
        AppHost.screenshot(preview.getDialog().getWindow().getDecorView(), new File(SCREENS, "4-preview.png"));
        preview.getDialog().findViewById(R.id.but_ok).performClick();
        AppHost.idle();

        activity.navigateToMyImages();
        AppHost.idleFor(500);
        AppHost.waitFor("the pictures", () -> activity.findViewById(R.id.grid) != null
                && ((android.widget.GridView) activity.findViewById(R.id.grid)).getChildCount() > 0);
        AppHost.idleFor(500);
        AppHost.screenshot(root, new File(SCREENS, "5-pictures.png"));

        activity.onBackPressed();
        AppHost.idleFor(500);
        activity.onBackPressed();
        AppHost.idleFor(500);
        activity.navigateTo("help", "home");
        AppHost.idleFor(500);
        AppHost.screenshot(root, new File(SCREENS, "6-help.png"));
    }
}
