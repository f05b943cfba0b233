package com.pellania.pictureextractor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import app.dialog.ProgressDialogFragment;
import app.extractor.ui.ActionCallback;
import app.extractor.ui.BaseFragment;
import app.extractor.ui.DialogListener;
import app.extractor.ui.HelpFragment;
import app.extractor.ui.MyAlertDialog;
import app.extractor.ui.PicturesFragment;
import app.extractor.ui.VideoFramesFragment;
import app.extractor.ui.VideoListFragment;
import app.media.CacheClearTask;
import app.media.DialogActionCallback;
import app.media.DialogCallbackImpl;
import app.media.HomeClickListener;
import app.media.InterstitialAdListener;
import app.media.KeyboardVisibilityListener;
import app.media.MainActivityCallback;
import app.media.ProgressState;
import app.media.SlideDrawerToggle;
import app.media.ThumbnailItem;
import app.media.VideoCopyTask;
import app.media.VideoDecoder;
import app.media.VideoItem;
import app.util.BitmapSaver;
import app.util.Helpers;
import app.videoframes.FrameView;

import com.pellania.video.RawVideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's start and hub: the drawer and toolbar, navigation between the screens, dialogs,
 * permissions, opening a video and the state of the video being browsed.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public DrawerLayout drawerLayout;
    public SlideDrawerToggle drawerToggle;
    public BaseFragment currentFragment;
    public VideoFramesFragment videoFragment;
    /** back tag of each screen, as last navigated to */
    public final HashMap<String, String> backTags = new HashMap<>();

    public MyAlertDialog alertDialog;
    public ProgressDialogFragment progressDialog;
    public DialogFragment pendingDialog;
    /** true while the soft keyboard takes screen space */
    public boolean keyboardShown = false;
    public boolean dialogShown = false;

    public ProgressState extractionTask;
    public InterstitialAd interstitialAd;

    // The video being browsed
    public VideoItem currentVideo;
    public RawVideoInfo videoInfo;
    public FrameView loader;
    public final ArrayList<ThumbnailItem> thumbnails = new ArrayList<>();
    public VideoDecoder extractor;
    public MediaExtractor mediaExtractor;
    public MediaFormat mediaFormat;
    /** true while frames come from MediaCodec, false on the native path */
    public boolean extracting = false;
    public long startTime = 0;
    public boolean wasLaunched = false;
    public boolean backgroundPending = false;
    /** true while the VideoView can play the video */
    public boolean videoPlayable = true;
    public boolean cancelled = false;
    public boolean fastDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new SlideDrawerToggle(this, this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setToolbarNavigationClickListener(new HomeClickListener(this));
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        loadInterstitialAd();

        navigateTo("home", null);
    }

    // NAVIGATION

    /**
     * Replaces the current screen with the one for tag; backTag is where its back goes.
     */
    public void navigateTo(String tag, String backTag) {
        if (currentFragment != null) {
            currentFragment.onNavigateAway(tag);
            if (currentFragment instanceof VideoFramesFragment && interstitialAd.isLoaded())
                interstitialAd.show();
        }
        BaseFragment fragment;
        // The frames screen keeps its video's state, so going back to it reuses it while a video
        // is loaded.
        if ("video".equals(tag)) fragment = videoFragment = videoInfo != null && videoFragment != null
                ? videoFragment : new VideoFramesFragment();
        else if ("pictures".equals(tag)) fragment = new PicturesFragment();
        else if ("help".equals(tag)) fragment = new HelpFragment();
        else fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putString("BACK_FRAGMENT", backTag);
        fragment.setArguments(args);
        backTags.put(tag, backTag);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag).commit();
        drawerLayout.closeDrawers();
    }

    // Goes back to a screen, which keeps its own back; no screen left closes the app.
    public void navigateToTag(String tag) {
        if (tag == null) {
            finish();
            return;
        }
        navigateTo(tag, backTags.get(tag));
    }

    public void navigateToMyImages() {
        navigateTo("pictures", currentFragment.getTag());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) navigateTo("home", null);
        else if (id == R.id.nav_pictures) navigateToMyImages();
        else if (id == R.id.nav_help) navigateTo("help", currentFragment.getTag());
        return true;
    }

    @Override
    public void onBackPressed() {
        if (keyboardShown) Helpers.hideKeyboard(this);
        if (currentFragment != null) currentFragment.navigateBack();
        else super.onBackPressed();
    }

    // The toolbar shows the back arrow, which calls the screen's navigateBack, and the drawer
    // stays closed.
    public void setBackArrowIcon() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Home-as-up is turned off again, so the next setBackArrowIcon turns it on and the toolbar
    // shows the back arrow anew: the toggle itself has no up indicator to put back.
    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    // DIALOGS

    public void showCustomAlert(String title, String body, String ok, String cancel,
                                boolean cancelable, DialogListener listener) {
        MyAlertDialog dialog = new MyAlertDialog();
        dialog.title = title;
        dialog.body = body;
        dialog.okText = ok;
        dialog.cancelText = cancel;
        dialog.listener = listener;
        dialog.setCancelable(cancelable);
        alertDialog = dialog;
        dialog.show(getSupportFragmentManager(), "alert");
    }

    // An alert with only OK; its answer makes target's screen go back, when there is one.
    public void showOkAlert(String title, String body, ActionCallback target) {
        showCustomAlert(title, body, getString(R.string.ok), "", true,
                new DialogActionCallback(this, target));
    }

    public void showDialogFragment(DialogFragment dialog, String tag) {
        pendingDialog = dialog;
        dialog.show(getSupportFragmentManager(), tag);
    }

    public void dismissPendingDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    // PERMISSIONS

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
    }

    /**
     * A granted permission resumes the action that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        switch (requestCode) {
            case 30:
                navigateTo("home", null);
                break;
            case 40:
                VideoListFragment list = (VideoListFragment) currentFragment;
                list.renameVideo(list.pendingTitle, list.pendingExtra);
                break;
            case 50:
                ((VideoListFragment) currentFragment).deleteSelected();
                break;
            case 60:
                ((VideoFramesFragment) currentFragment).takeSnapshot();
                break;
            case 80:
                ((PicturesFragment) currentFragment).deleteSelected();
                break;
            case 100:
                ((VideoFramesFragment) currentFragment).deleteTempFile();
                break;
        }
    }

    // OPENING A VIDEO

    /**
     * Resolves the Uri to a file, copying the content under a progress dialog that can cancel,
     * then opens the frames screen on it.
     */
    public void startExtraction(Uri uri) {
        ProgressState state = new ProgressState(this, new MainActivityCallback(this));
        setExtractionTask(this, state);
        progressDialog = new ProgressDialogFragment();
        progressDialog.title = getString(R.string.loading_video);
        progressDialog.negativeText = getString(R.string.cancel);
        progressDialog.max = 100;
        progressDialog.callback = new DialogCallbackImpl(this);
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager(), "progress");
        BitmapSaver.setFlag(this, "in_progress", true);
        state.task = new VideoCopyTask(state, uri);
        new Thread(state.task).start();
    }

    public void onExtractionFinished(VideoItem item) {
        currentVideo = item;
        navigateTo("video", "home");
    }

    public static ProgressState getExtractionTask(MainActivity activity) {
        return activity.extractionTask;
    }

    public static void setExtractionTask(MainActivity activity, ProgressState task) {
        activity.extractionTask = task;
    }

    // THE VIDEO BEING BROWSED

    // The thumbnails folder, ending with a separator.
    public String getThumbnailsDir() {
        File dir = new File(getCacheDir(), "thumbs");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /**
     * Builds the strip: a blank item of half the strip's width, one item per thumbnail of its
     * span in seconds, and a blank item again. Positions are in seconds from the strip's start;
     * scale is each item's span.
     */
    public void loadThumbnails(String dir, float interval, float duration) {
        thumbnails.clear();
        float half = BitmapSaver.getDisplaySize(getWindowManager().getDefaultDisplay()).x / 2.0F
                / ThumbnailsView.pixelsPerUnit * ThumbnailsView.speedFactor;
        ThumbnailItem first = new ThumbnailItem(null, half);
        first.width = (int) ThumbnailsView.scaleOffset(half);
        thumbnails.add(first);
        float position = half;
        int count = (int) Math.ceil(duration / interval);
        for (int i = 0; i < count; i++) {
            float span = Math.min(interval, duration - i * interval);
            ThumbnailItem item = new ThumbnailItem(dir + "thumb_" + i + ".jpg", span);
            item.position = position;
            item.width = (int) ThumbnailsView.scaleOffset(span);
            thumbnails.add(item);
            position += span;
        }
        ThumbnailItem last = new ThumbnailItem(null, half);
        last.position = position;
        last.width = first.width;
        thumbnails.add(last);
    }

    public void deleteThumbnails(String dir, float interval, float duration) {
        int count = (int) Math.ceil(duration / interval);
        for (int i = 0; i < count; i++) {
            new File(dir + "thumb_" + i + ".jpg").delete();
        }
        thumbnails.clear();
    }

    public void releaseExtractor() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }

    // Ends the MediaCodec path.
    public void stop() {
        extracting = false;
        releaseExtractor();
    }

    public void cancelExtraction() {
        if (extracting) {
            stop();
            cancelled = true;
        }
    }

    // Glide's disk cache is cleared off the UI thread, so reused thumbnail names load anew.
    public void startBackgroundWork() {
        new Thread(new CacheClearTask(this)).start();
    }

    public void stopVideoFragment() {
        if (currentFragment instanceof VideoFramesFragment)
            ((VideoFramesFragment) currentFragment).pausePlayback();
    }

    // VIEWS

    public void animatePress(View view) {
        view.animate().scaleX(0.9F).scaleY(0.9F).setDuration(100).start();
    }

    public void animateUnpress(View view) {
        view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100).start();
    }

    public void showViewWithFading(View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.0F).setDuration(300).start();
    }

    public void hideViewWithFading(final View view) {
        view.animate().alpha(0.0F).setDuration(300).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    // LEAVING THE APP

    public void openImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public void shareImages(ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void loadInterstitialAd() {
        interstitialAd.loadAd();
    }
}
