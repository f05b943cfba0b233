package com.pellania.pictureextractor;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start command and the tests: the MediaStore stand-in holding the
 * sample video, the storage permissions, the activity, and waiting for the app's threads.
 */
public final class AppHost {

    /** The sample video: 6 s, 160x120, 5 frames per second. */
    public static final long SAMPLE_DURATION_MS = 6000;

    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the MediaStore stand-in and grants read and write storage. */
    public static void setUpHost() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Copies the sample video to the phone's Movies folder under name. */
    public static File copySample(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = AppHost.class.getResourceAsStream("/sample.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Adds a video row to the external (or internal) table and returns its Uri. */
    public static Uri addVideo(File file, String title, String album, long durationMs, long dateAdded, boolean external) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        return app().getContentResolver().insert(external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.INTERNAL_CONTENT_URI, values);
    }

    private static ActivityController<MainActivity> controller;

    public static MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Ends the app after a test: its window goes, so that a result its threads post late (a
     * loader's, say) lays out nothing while the next test's host is set up.
     */
    public static void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock move on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
            idleFor(10);
        }
    }

    /** Taps the toolbar's menu item, which must be shown, and runs what it posts. */
    public static void tapMenu(MainActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible())
            throw new AssertionError("menu item not shown: " + activity.getResources().getResourceEntryName(id));
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** The view id of the dialog shown under tag, or null when no such dialog shows. */
    public static View dialogView(MainActivity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return null;
        return dialog.getDialog().findViewById(id);
    }

    /** The text of the TextView id in the dialog shown under tag. */
    public static String dialogText(MainActivity activity, String tag, int id) {
        return ((TextView) dialogView(activity, tag, id)).getText().toString();
    }
}
