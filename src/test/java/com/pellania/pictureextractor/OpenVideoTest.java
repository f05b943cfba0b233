/*
 * Robolectric tests of opening a video returned by another app's picker. A content provider
 * registered as com.example.documents plays the other app: it serves a copied sample file with a
 * display name and a size but no path, and its openFile blocks on the go latch. This lets a test
 * see the progress dialog while the copy waits, then either release the copy or cancel it first. A
 * MediaStore row and a file URI are also picked to check that they open the existing file without
 * copying it. The provider's static fields are reset in setUp because they outlive each test.
 */
package com.pellania.pictureextractor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.extractor.ui.VideoFramesFragment;
import app.extractor.ui.VideoListFragment;
import app.util.BitmapSaver;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a video picked in another app, its path resolved or its content copied under the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class OpenVideoTest {

    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    /** Another app's documents: a name and a size but no file path; opening one waits for go. */
    public static class DocumentsApp extends ContentProvider {
        /**
         * The file whose bytes openFile serves and whose length query reports as SIZE.
         */
        static File source;
        /**
         * Released by the test to let openFile go ahead; a new latch is made before each test.
         */
        static CountDownLatch go;
        /**
         * The thread that called openFile, recorded so the test can tell the copy has started and
         * later join it; volatile because it is written on that thread and read from the test's
         * thread.
         */
        static volatile Thread reader;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection gets the two openable columns. Any other requested column stays
            // null in the single row.
            String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // For CLIP the name is "clip.mp4", the last segment of the URI.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = uri.getLastPathSegment();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = source.length();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Records the thread before blocking, so waitForProgress can see it while the copy is
            // held.
            reader = Thread.currentThread();
            try {
                // The await result is ignored, so the file opens once go is released or after 60
                // seconds at most.
                go.await(60, TimeUnit.SECONDS);
                return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // An interrupt or a missing source file surfaces as an IllegalStateException to
                // the caller.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The authority must match the one passed to setupContentProvider, or the resolver would not
     * reach DocumentsApp.
     */
    static final Uri CLIP = Uri.parse("content://com.example.documents/document/clip.mp4");

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
        // Registers the provider before the app starts, so the app's resolver can open CLIP.
        Robolectric.setupContentProvider(DocumentsApp.class, "com.example.documents");
        DocumentsApp.source = AppHost.copySample("source.mp4");
        DocumentsApp.go = new CountDownLatch(1);
        DocumentsApp.reader = null;
    }

    /** Taps the button and answers the picker it starts, which must ask with requestCode, with uri. */
    void pick(int button, String action, int requestCode, Uri uri) {
        assertTrue(activity.findViewById(button).isShown());
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        // When a fragment starts the picker, the fragment's index is carried in the upper 16 bits
        // of the request code. Masking keeps the low 16 bits, so 0x10004 compares as 4.
        assertEquals(requestCode, picker.requestCode & 0xffff);
        // Replies on the picker's behalf with RESULT_OK and the picked URI as the result's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.idle();
    }

    void waitForFrames() throws InterruptedException {
        AppHost.waitFor("the frames screen", () -> activity.currentFragment instanceof VideoFramesFragment);
        // Lets delayed work of up to 600 ms run before waiting for the thumbnails.
        AppHost.idleFor(600);
        AppHost.waitFor("the thumbnails", () -> activity.thumbnails.size() > 0);
    }

    /** Waits for the progress dialog to show a percentage above 0 while the copy waits. */
    void waitForProgress() throws InterruptedException {
        // A non-null reader means the copy has reached openFile and is now blocked on the latch.
        AppHost.waitFor("the progress dialog", () -> DocumentsApp.reader != null
                && AppHost.dialogView(activity, "progress", R.id.left_text) != null);
        assertEquals("Loading video…", AppHost.dialogText(activity, "progress", R.id.top_text));
        // The pattern accepts 1% to 99%, so 0% and 100% both fail.
        AppHost.waitFor("a percentage", () -> AppHost.dialogText(activity, "progress", R.id.left_text).matches("[1-9][0-9]?%"));
    }

    @Test
    public void documentPickerContentIsCopiedThenTheFramesScreenOpens() throws Exception {
        activity = AppHost.startApp();
        pick(R.id.mp_from_gallery, Intent.ACTION_OPEN_DOCUMENT, 4, CLIP);
        waitForProgress();
        DocumentsApp.go.countDown();
        waitForFrames();

        // The copy goes into the app's output directory under the provider's display name; the
        // title drops the extension.
        File copy = new File(BitmapSaver.getOutputDir(activity), "clip.mp4");
        assertEquals("clip", activity.currentVideo.title);
        assertEquals(copy.getCanonicalPath(), activity.currentVideo.path);
        assertTrue(activity.currentVideo.copied);
        // Equal lengths show the whole source was copied before the frames screen opened.
        assertEquals(DocumentsApp.source.length(), copy.length());
        assertNull(AppHost.dialogView(activity, "progress", R.id.left_text));
        assertEquals("clip", activity.getTitle().toString());
    }

    @Test
    public void cancelInTheProgressDialogStopsTheCopy() throws Exception {
        activity = AppHost.startApp();
        pick(R.id.mp_from_gallery, Intent.ACTION_OPEN_DOCUMENT, 4, CLIP);
        waitForProgress();
        AppHost.dialogView(activity, "progress", R.id.alert_cancel).performClick();
        AppHost.idle();
        assertNull(AppHost.dialogView(activity, "progress", R.id.left_text));
        // Releases the blocked read after the cancel, then joins the reader so the cancelled copy
        // has finished before the leftovers are checked.
        DocumentsApp.go.countDown();
        DocumentsApp.reader.join(30000);
        AppHost.idleFor(1000);

        assertTrue(activity.currentFragment instanceof VideoListFragment);
        assertNull(activity.currentVideo);
        assertNull(MainActivity.getExtractionTask(activity));
        // An empty output directory shows that the partial copy was removed.
        assertArrayEquals(new String[0], BitmapSaver.getOutputDir(activity).list());
    }

    @Test
    public void mediaStoreAndFileUrisOpenTheirFileWithoutCopying() throws Exception {
        File video = AppHost.copySample("sample.mp4");
        Uri row = AppHost.addVideo(video, "Holidays", "Camera", AppHost.SAMPLE_DURATION_MS, 1, true);
        PackageInfo photos = new PackageInfo();
        photos.packageName = "com.google.android.apps.photos";
        photos.applicationInfo = new ApplicationInfo();
        photos.applicationInfo.packageName = photos.packageName;
        // Installed before startApp, because pick asserts that the photos button is shown.
        shadowOf(AppHost.app().getPackageManager()).installPackage(photos);
        activity = AppHost.startApp();

        // The photos button asks with ACTION_PICK and request code 3. The answer is the MediaStore
        // row, whose file is opened in place.
        pick(R.id.mp_google_photos, Intent.ACTION_PICK, 3, row);
        waitForFrames();
        assertEquals("Holidays", activity.currentVideo.title);
        assertEquals(video.getCanonicalPath(), activity.currentVideo.path);
        assertFalse(activity.currentVideo.copied);

        activity.onBackPressed();
        AppHost.waitFor("the home list", () -> activity.currentFragment instanceof VideoListFragment);
        File other = AppHost.copySample("other clip.mp4");
        // A file URI sent back to the document picker must also open in place, titled after its
        // file name without the extension.
        pick(R.id.mp_from_gallery, Intent.ACTION_OPEN_DOCUMENT, 4, Uri.fromFile(other));
        waitForFrames();
        assertEquals("other clip", activity.currentVideo.title);
        assertEquals(other.getCanonicalPath(), activity.currentVideo.path);
        assertArrayEquals(new String[0], BitmapSaver.getOutputDir(activity).list());
        // Neither the row's file nor the plain file may be deleted once the app has opened them.
        assertTrue(video.exists() && other.exists());
    }
}
