/*
 * Robolectric tests of the app's navigation: the help screen opened from the drawer, the back key
 * on the home list, and the back key and toolbar arrow on the frames screen. Each test starts from
 * one sample video in the MediaStore and waits until the home list shows its single row. Small
 * helpers fire a drawer item, tap the toolbar's arrow or press back, and each then drains the main
 * looper so the fragment change has happened before the assertions run. The frames test holds the
 * AsyncTask executor so it can press back while the extraction is still pending.
 */
package com.pellania.pictureextractor;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.extractor.ui.HelpFragment;
import app.extractor.ui.PicturesFragment;
import app.extractor.ui.VideoFramesFragment;
import app.extractor.ui.VideoListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11 (help) and job 12 (the drawer, the toolbar's back arrow and the back key). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @After
    public void closeApp() {
        // Closes the app after each test so the next one starts from a fresh host.
        AppHost.closeApp();
    }

    MainActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
        File video = AppHost.copySample("sample.mp4");
        // One video, so the home list must settle at exactly one row before any test begins.
        AppHost.addVideo(video, "Sample", "Camera", AppHost.SAMPLE_DURATION_MS, 1, true);
        activity = AppHost.startApp();
        list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> list.getChildCount() == 1);
    }

    /**
     * Fires the item through the navigation menu's listener without opening the drawer, then idles
     * so the resulting fragment change is complete.
     */
    void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppHost.idle();
    }

    /** Taps the toolbar's back arrow, which must be shown. */
    void toolbarArrow() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View arrow = null;
        // The toolbar's navigation button is an ImageButton child; if several exist, the last one
        // found is tapped.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) arrow = toolbar.getChildAt(i);
        assertTrue("the back arrow", arrow != null && arrow.isShown());
        arrow.performClick();
        AppHost.idle();
    }

    void back() {
        // Calls onBackPressed directly rather than sending a key event, so the activity's own back
        // handling is what gets tested.
        activity.onBackPressed();
        AppHost.idle();
    }

    void openVideo() throws InterruptedException {
        // Looks the list up again, because after a return home the list may be a new view and the
        // field would point at the old one.
        list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.row_play_video).performClick();
        AppHost.idle();
        assertTrue(activity.currentFragment instanceof VideoFramesFragment);
    }

    boolean progressShown() {
        return activity.findViewById(R.id.progress_circle_cont).getVisibility() == View.VISIBLE;
    }

    @Test
    public void helpFromTheDrawerOpensThePolicyPageAndGoesBack() throws Exception {
        drawer(R.id.nav_help);
        assertTrue(activity.currentFragment instanceof HelpFragment);
        assertEquals("Help", activity.getTitle().toString());
        // While help is shown, the drawer is locked closed; the end of the test checks it is
        // unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(activity.findViewById(R.id.nav_view)));
        TextView policy = activity.findViewById(R.id.privacy_policy);
        assertEquals("Privacy policy", policy.getText().toString());
        // Exactly one underline span must cover the text up to its last character, so the whole
        // label is underlined.
        UnderlineSpan[] spans = ((Spanned) policy.getText()).getSpans(0, policy.length(), UnderlineSpan.class);
        assertEquals(1, spans.length);
        assertEquals(policy.length(), ((Spanned) policy.getText()).getSpanEnd(spans[0]));

        policy.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.policy-host.example/policies/picture_extractor.php?hl=en", browser.getDataString());

        // The arrow must lead home from help and give the drawer back.
        toolbarArrow();
        assertTrue(activity.currentFragment instanceof VideoListFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(activity.findViewById(R.id.nav_view)));
    }

    @Test
    public void backHidesTheKeyboardLeavesMultiSelectThenClosesTheApp() throws Exception {
        AppHost.tapMenu(activity, R.id.action_enable_multi_select);
        assertTrue(list.getChildAt(0).findViewById(R.id.row_checkbox).isShown());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag is set by hand so the activity's back handling treats the keyboard as open.
        keyboard.showSoftInput(list, 0);
        activity.keyboardShown = true;

        // The first back must both hide the keyboard and leave multi-select, without closing the
        // activity.
        back();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(list.getChildAt(0).findViewById(R.id.row_checkbox).isShown());
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesScreenBackCancelsTheWorkOrGoesHomeAndReleases() throws Exception {
        // The strip's extraction (an AsyncTask) is held until the back key was pressed.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable goes into held instead of running, so the progress circle stays
        // up for as long as the test needs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        openVideo();
        AppHost.idleFor(600);
        AppHost.waitFor("the progress circle", () -> progressShown() && !held.isEmpty());
        Fragment loading = activity.currentFragment;
        back();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Back during loading must leave the same fragment in the container; the screen waits for
        // the pending work instead of leaving at once.
        assertSame(loading, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Restores normal execution, then runs the held work on its own thread so the main looper
        // stays free to process the deferred return home.
        new Thread(() -> held.forEach(Runnable::run)).start();
        AppHost.waitFor("the home list", () -> activity.currentFragment instanceof VideoListFragment);
        assertNull(activity.videoInfo);

        openVideo();
        AppHost.idleFor(600);
        AppHost.waitFor("the thumbnails", () -> activity.thumbnails.size() > 0 && !progressShown());
        VideoFramesFragment frames = (VideoFramesFragment) activity.currentFragment;
        // On a phone the VideoView prepares the video by itself.
        shadowOf((VideoView) activity.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.tapMenu(activity, R.id.action_extracted_pictures);
        assertTrue(activity.currentFragment instanceof PicturesFragment);
        // Coming back from the pictures must restore the same frames fragment instance and the
        // video's title.
        toolbarArrow();
        assertSame(frames, activity.currentFragment);
        assertEquals("Sample", activity.getTitle().toString());

        // Leaving the frames screen must clear the video and its loader; the interstitial ad is
        // expected to be loaded by then.
        back();
        assertTrue(activity.currentFragment instanceof VideoListFragment);
        assertNull(activity.videoInfo);
        assertNull(activity.loader);
        assertTrue(activity.interstitialAd.isLoaded());
    }
}
