/*
 * Robolectric tests of the extracted pictures' grid: opening a picture, selecting, sharing and
 * deleting pictures, and the empty message. Pictures are written as small JPEG files under the
 * public Pictures/PictureExtractor folder, and each gets a MediaStore row whose description
 * decides whether the grid lists it. openPictures starts the app and opens the grid from the
 * drawer. It waits until the loading animation is gone and the cell count matches. storedPictures
 * reads every row back newest first, so a test can check which ones a delete removed.
 */
package com.pellania.pictureextractor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.extractor.ui.PicturesFragment;
import app.extractor.ui.VideoListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the extracted pictures' grid, its selection, share and delete, and the empty message. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    MainActivity activity;
    GridView grid;

    @Before
    public void setUp() {
        AppHost.setUpHost();
    }

    static File picturesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureExtractor");
    }

    /** Saves a small JPEG and adds its MediaStore row with the description. */
    static Uri addPicture(String name, long dateTaken, String description) throws Exception {
        // mkdirs is called for every picture; it does nothing once the folder exists.
        picturesDir().mkdirs();
        File file = new File(picturesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 bitmap is enough to give a real JPEG file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The description is the filter: a row described "Camera" is stored but left out of the
        // grid.
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return AppHost.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Lists the file names of all image rows, including ones the grid filters out, ordered by
     * DATE_TAKEN newest first.
     */
    static List<String> storedPictures() {
        List<String> names = new ArrayList<>();
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (c.moveToNext()) names.add(new File(c.getString(0)).getName());
        }
        return names;
    }

    /** Starts the app and opens the pictures from the drawer. */
    void openPictures(int count) throws InterruptedException {
        activity = AppHost.startApp();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_pictures, 0);
        AppHost.idle();
        assertTrue(activity.currentFragment instanceof PicturesFragment);
        assertEquals("Extracted pictures", activity.getTitle().toString());
        grid = activity.findViewById(R.id.grid);
        // Both conditions are needed: the loading animation hides once loading ends, and the cell
        // count proves the adapter is filled.
        AppHost.waitFor("the pictures", () -> activity.findViewById(R.id.loading_animation).getVisibility() == View.GONE
                && grid.getChildCount() == count);
    }

    boolean selected(int cell) {
        return grid.getChildAt(cell).findViewById(R.id.selected_layer).getVisibility() == View.VISIBLE;
    }

    @Test
    public void gridOpensSelectsSharesAndDeletesPictures() throws Exception {
        Uri first = addPicture("first.jpg", 100, "PictureExtractor");
        Uri newest = addPicture("newest.jpg", 300, "PictureExtractor");
        addPicture("middle.jpg", 200, "PictureExtractor");
        addPicture("camera.jpg", 400, "Camera");
        // The grid holds three cells, newest first: newest (300), middle (200), first (100).
        // camera.jpg is filtered out.
        openPictures(3);

        // When nothing is selected, a tap opens the picture in a viewer rather than selecting it.
        grid.getChildAt(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(newest, viewer.getData());
        assertEquals("image/*", viewer.getType());

        // A long press starts selection on cell 0; after that a plain tap on cell 2 selects it as
        // well.
        assertTrue(grid.getChildAt(0).performLongClick());
        grid.getChildAt(2).performClick();
        assertTrue(selected(0) && !selected(1) && selected(2));
        AppHost.tapMenu(activity, R.id.action_share_picture);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The chooser wraps a SEND_MULTIPLE holding the selected URIs in grid order: newest, then
        // first.
        assertEquals(Arrays.asList(newest, first), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        AppHost.tapMenu(activity, R.id.action_select_all);
        AppHost.idle();
        assertTrue(selected(0) && selected(1) && selected(2));
        AppHost.tapMenu(activity, R.id.action_deselect_all);
        AppHost.idle();
        assertFalse(selected(0) || selected(1) || selected(2));

        // After deselect all, a long press selects middle alone, so only it is deleted.
        grid.getChildAt(1).performLongClick();
        AppHost.tapMenu(activity, R.id.action_delete_pictures);
        assertEquals("Delete the selected pictures?", AppHost.dialogText(activity, "alert", R.id.alert_body));
        AppHost.dialogView(activity, "alert", R.id.alert_ok).performClick();
        AppHost.idle();
        AppHost.waitFor("the reloaded grid", () -> grid.getChildCount() == 2);
        // The filtered camera row survives the delete because it was never in the grid.
        assertEquals(Arrays.asList("camera.jpg", "newest.jpg", "first.jpg"), storedPictures());
        assertFalse(new File(picturesDir(), "middle.jpg").exists());
        // After the reload, cell 1 holds the first picture, which used to sit in cell 2.
        grid.getChildAt(1).performClick();
        assertEquals(first, shadowOf(activity).getNextStartedActivity().getData());

        activity.onBackPressed();
        AppHost.idle();
        assertTrue(activity.currentFragment instanceof VideoListFragment);
    }

    @Test
    public void withoutWritePermissionDeleteWaitsForTheGrantThenTheEmptyMessageShows() throws Exception {
        addPicture("only.jpg", 100, "PictureExtractor");
        // Denied before the app starts, so confirming the delete has to ask for the permission
        // first.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPictures(1);
        assertEquals(View.GONE, activity.findViewById(R.id.no_images).getVisibility());
        grid.getChildAt(0).performLongClick();
        AppHost.tapMenu(activity, R.id.action_delete_pictures);
        AppHost.dialogView(activity, "alert", R.id.alert_ok).performClick();
        AppHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 80 is the request code the delete asks with; nothing is deleted while the request is
        // open.
        assertEquals(80, request.requestCode);
        assertEquals(Arrays.asList("only.jpg"), storedPictures());

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the granted result is sent to the
        // activity by hand, and the pending delete then goes ahead.
        activity.onRequestPermissionsResult(80, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        View message = activity.findViewById(R.id.no_images);
        AppHost.waitFor("the empty message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("No pictures extracted yet.", ((TextView) message).getText().toString());
        assertEquals(0, grid.getChildCount());
        assertTrue(storedPictures().isEmpty());
    }
}
