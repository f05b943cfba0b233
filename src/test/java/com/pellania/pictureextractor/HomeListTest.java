/*
 * Robolectric tests that seed the media content provider with video rows, start MainActivity and
 * check what the home list shows: row order, formatted size and duration, the empty message, the
 * permission gate and search filtering. Each test adds its rows with addRow before
 * AppHost.startApp, so the activity's first load already sees them. Loading runs asynchronously,
 * so list state is checked through AppHost.waitFor rather than right after startup. The text,
 * titles and menuItem helpers read the views under test.
 */
package com.pellania.pictureextractor;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.extractor.ui.VideoListFragment;
import mediastore.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (the home list) with its empty message and missing read permission, and job 2 (search). */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    /**
     * JUnit runs this after every test, including a failing one, pairing it with setUpHost in
     * setUp.
     */
    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    @Before
    public void setUp() {
        AppHost.setUpHost();
    }

    /** Adds a row for the file, with the size the list shows. */
    static void addRow(File file, String title, String album, long size, long durationMs, long dateAdded, boolean external) {
        // addVideo takes no size, so the size is written by a second update on the uri that
        // addVideo returns.
        Uri uri = AppHost.addVideo(file, title, album, durationMs, dateAdded, external);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.SIZE, size);
        AppHost.app().getContentResolver().update(uri, values, null, null);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The titles of the rows shown, top down. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are counted, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.video_title));
        return titles;
    }

    static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void homeListsExternalThenInternalVideosNewestFirst() throws Exception {
        File video = AppHost.copySample("sample.mp4");
        // 1536 * 1024 bytes shows as 1.5 MB, and 65000 ms shows as 00:01:05.
        addRow(video, "Old", "Camera", 1536 * 1024, 65000, 100, true);
        // This internal row has the largest dateAdded (300), yet it is expected last, after both
        // external rows. 3725000 ms is 1 h 2 min 5 s.
        addRow(video, "Ringtone", "System", 512, 3725000, 300, false);
        // This row has dateAdded 200 against 100 for Old, so it leads the external rows. 1024^3
        // bytes shows as 1.0 GB.
        addRow(video, "New", "Trips", 1024L * 1024 * 1024, 6000, 200, true);
        MainActivity activity = AppHost.startApp();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the rows", () -> list.getChildCount() == 3);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.video_title) + "|" + text(row, R.id.video_album) + "|"
                    + text(row, R.id.video_size) + "|" + text(row, R.id.video_duration));
        }
        assertEquals(Arrays.asList("New|Trips|1.0 GB|00:00:06", "Old|Camera|1.5 MB|00:01:05",
                "Ringtone|System|512 bytes|01:02:05"), rows);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
        // The thumbnail is awaited on its own, since the rows can be counted before their images
        // are set.
        AppHost.waitFor("a thumbnail", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
    }

    /** The MediaStore stand-in whose internal volume gives no cursor, once the test lets it answer. */
    public static class NoInternalCursor extends MediaStoreProvider {
        /**
         * The field is static because Robolectric constructs the provider instance, and the test
         * can only reach it through this shared latch.
         */
        static CountDownLatch answer;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The first path segment names the volume. Every volume other than internal is
            // answered by the normal provider.
            if (!uri.getPathSegments().get(0).equals("internal"))
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            try {
                // The return value of await is ignored, so after a 30 s timeout the query still
                // returns null.
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    @Test
    public void aVolumeWithNoCursorArrivingLastStillShowsTheList() throws Exception {
        NoInternalCursor.answer = new CountDownLatch(1);
        // A fresh latch is set before the provider is registered under the media authority,
        // replacing the default provider for this test only.
        Robolectric.setupContentProvider(NoInternalCursor.class, "media");
        addRow(AppHost.copySample("sample.mp4"), "Sample", "Camera", 100, 6000, 1, true);
        MainActivity activity = AppHost.startApp();
        VideoListFragment home = (VideoListFragment) activity.currentFragment;
        // The internal query is still blocked here, so the external volume's single row is loaded
        // first and the null internal answer comes last.
        AppHost.waitFor("the external rows", () -> home.loadedCount == 1);
        // Releasing the latch lets the internal query return its null cursor.
        NoInternalCursor.answer.countDown();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> titles(list).equals(Arrays.asList("Sample")));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void emptyListShowsTheMessage() throws Exception {
        // No rows are added, so the load finds nothing.
        MainActivity activity = AppHost.startApp();
        View message = activity.findViewById(R.id.loading_no_video);
        AppHost.waitFor("the message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("No videos found.", ((TextView) message).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progress).getVisibility());
        // With no rows, the multi-select action is expected to stay hidden.
        assertFalse(menuItem(activity, R.id.action_enable_multi_select).isVisible());
    }

    @Test
    public void withoutReadPermissionOnlyTheOpenButtonShowsAndAsksAgain() throws Exception {
        addRow(AppHost.copySample("sample.mp4"), "Sample", "Camera", 100, 6000, 1, true);
        // Permission is denied before startApp, so the activity's first check fails.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = AppHost.startApp();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // The same request code is expected from the button's request and is passed back to
        // onRequestPermissionsResult below.
        assertEquals(30, first.requestCode);
        assertFalse(activity.findViewById(R.id.my_list_view).isShown());
        assertFalse(activity.findViewById(R.id.mp_from_gallery).isShown());
        assertFalse(menuItem(activity, R.id.action_search).isVisible());
        View button = activity.findViewById(R.id.but_open_video);
        assertTrue(button.isShown());

        button.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A different request object proves that the click made a new request rather than leaving
        // the startup one in place.
        assertNotSame(first, again);
        assertEquals(30, again.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(again.requestedPermissions));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the test grants the
        // permission and then calls the callback directly with that code.
        activity.onRequestPermissionsResult(30, again.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // This runs the main-thread work queued by the callback before the list is polled.
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> titles(list).equals(Arrays.asList("Sample")));
        assertFalse(activity.findViewById(R.id.but_open_video).isShown());
    }

    @Test
    public void searchFiltersByTitleOrAlbumAndCollapsingClearsIt() throws Exception {
        File video = AppHost.copySample("sample.mp4");
        addRow(video, "Cat walk", "Pets", 100, 6000, 3, true);
        addRow(video, "Beach", "Catalina", 100, 6000, 2, true);
        addRow(video, "Dog run", "Pets", 100, 6000, 1, true);
        MainActivity activity = AppHost.startApp();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the rows", () -> list.getChildCount() == 3);

        AppHost.tapMenu(activity, R.id.action_search);
        MenuItem search = menuItem(activity, R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        SearchView field = (SearchView) search.getActionView();
        // CAT matches "Cat walk" by title and "Beach" by its album Catalina, ignoring case.
        // Passing false only changes the text and does not submit. The two rows keep their
        // newest-first order (dateAdded 3 then 2).
        field.setQuery("CAT", false);
        AppHost.waitFor("the rows with cat", () -> titles(list).equals(Arrays.asList("Cat walk", "Beach")));
        // The match is on "Dog run" by title alone; the album Pets does not contain dog.
        field.setQuery("dog", false);
        AppHost.waitFor("the rows with dog", () -> titles(list).equals(Arrays.asList("Dog run")));

        // Collapsing the search view is expected both to bring back all three rows and to empty
        // the query.
        search.collapseActionView();
        AppHost.waitFor("all rows", () -> titles(list).equals(Arrays.asList("Cat walk", "Beach", "Dog run")));
        assertEquals("", field.getQuery().toString());
    }
}
