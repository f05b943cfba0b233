/*
 * Robolectric tests of the home list's multi-select delete and each video's popup menu: share,
 * play, rename and delete, with their dialogs and the write-permission detour. setUp stores three
 * copied sample videos, which the rows list as Alpha, Beta, Gamma. The test then waits for all
 * three rows. Helpers open a row's menu and pick an entry, tap dialog buttons and grant a pending
 * permission. Each helper idles so the next step sees the result. assertTitles checks both the
 * rows on screen and the MediaStore titles, so a change must reach the store as well as the list.
 */
package com.pellania.pictureextractor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 (select and delete) and job 4 (a video's menu), their dialogs and the write permission. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {

    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    MainActivity activity;
    RecyclerView list;
    File alpha, beta, gamma;
    Uri alphaUri, betaUri;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
        alpha = AppHost.copySample("alpha.mp4");
        beta = AppHost.copySample("beta.mp4");
        gamma = AppHost.copySample("gamma.mp4");
        // The three rows start in the order Alpha, Beta, Gamma, which assertTitles expects for an
        // untouched store.
        alphaUri = AppHost.addVideo(alpha, "Alpha", "Camera", 6000, 3, true);
        betaUri = AppHost.addVideo(beta, "Beta", "Camera", 6000, 2, true);
        AppHost.addVideo(gamma, "Gamma", "Camera", 6000, 1, true);
        activity = AppHost.startApp();
        list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the rows", () -> list.getChildCount() == 3);
    }

    /** The rows' titles once they are these, and the MediaStore's titles, newest first. */
    void assertTitles(String... titles) throws InterruptedException {
        // Waits for the rows first, since renames and deletes land after a reload; the store is
        // then read newest first by DATE_ADDED.
        AppHost.waitFor("the rows " + Arrays.toString(titles), () -> HomeListTest.titles(list).equals(Arrays.asList(titles)));
        List<String> stored = new ArrayList<>();
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.TITLE}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (c.moveToNext()) stored.add(c.getString(0));
        }
        assertEquals(Arrays.asList(titles), stored);
    }

    boolean checked(int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.row_checkbox)).isChecked();
    }

    /** Opens the row's menu with its "more" button or a long press, and picks title. */
    void choose(int row, boolean longPress, String title) {
        View view = list.getChildAt(row);
        // A long press on the play area and a tap on the "more" button must open the same popup.
        if (longPress) assertTrue(view.findViewById(R.id.row_play_video).performLongClick());
        else view.findViewById(R.id.video_show_more).performClick();
        AppHost.idle();
        // The popup is the latest one the app showed; its content is a ListView of MenuItems.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView menu = (ListView) popup.getContentView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            shown.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        // The menu must list the four entries in this order before one is picked.
        assertEquals(Arrays.asList("Share", "Play", "Rename", "Delete"), shown);
        int i = shown.indexOf(title);
        // Clicks the entry's row view at index i, as a user's tap would.
        menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
        AppHost.idle();
    }

    void click(String tag, int id) {
        AppHost.dialogView(activity, tag, id).performClick();
        AppHost.idle();
    }

    /**
     * Types the name into the dialog's field and taps the button with id rename_audio.
     */
    void rename(String name) {
        ((EditText) AppHost.dialogView(activity, "VideoName", R.id.video_name)).setText(name);
        click("VideoName", R.id.rename_audio);
    }

    void grantWrite(int code) {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Robolectric never answers permission requests, so the granted result goes to the
        // activity by hand, using the request code it asked with.
        activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
    }

    @Test
    public void multiSelectTicksRowsAndTrashDeletesThem() throws Exception {
        AppHost.tapMenu(activity, R.id.action_enable_multi_select);
        assertTrue(list.getChildAt(0).findViewById(R.id.row_checkbox).isShown());
        AppHost.tapMenu(activity, R.id.action_select_all);
        assertTrue(checked(0) && checked(1) && checked(2));
        AppHost.tapMenu(activity, R.id.action_deselect_all);
        assertFalse(checked(0) || checked(1) || checked(2));
        // The trash action stays hidden while no row is checked.
        assertFalse(HomeListTest.menuItem(activity, R.id.action_trash).isVisible());

        // A tap on the checkbox container toggles the row's box; rows 0 and 2 are Alpha and Gamma.
        list.getChildAt(0).findViewById(R.id.checkbox_cont).performClick();
        list.getChildAt(2).findViewById(R.id.checkbox_cont).performClick();
        assertTrue(checked(0) && !checked(1) && checked(2));
        AppHost.tapMenu(activity, R.id.action_trash);
        assertEquals("Delete the selected videos?", AppHost.dialogText(activity, "alert", R.id.alert_body));
        click("alert", R.id.alert_ok);
        assertNull(AppHost.dialogView(activity, "alert", R.id.alert_body));

        assertTitles("Beta");
        // Delete removes the files from disk as well as the rows; Beta's file is left alone.
        assertFalse(alpha.exists() || gamma.exists());
        assertTrue(beta.exists());
    }

    @Test
    public void videoMenuSharesPlaysRenamesAndDeletes() throws Exception {
        choose(0, false, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent arrives wrapped in a chooser, with row 0's MediaStore URI as its
        // stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(alphaUri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        choose(1, true, "Play");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(betaUri, play.getData());
        assertEquals("video/*", play.getType());

        choose(1, false, "Rename");
        // The rename dialog opens filled with the current title.
        assertEquals("Beta", AppHost.dialogText(activity, "VideoName", R.id.video_name));
        rename("Beta 2");
        assertNull(AppHost.dialogView(activity, "VideoName", R.id.video_name));
        assertTitles("Alpha", "Beta 2", "Gamma");

        choose(0, false, "Delete");
        // The single-video confirmation quotes the title.
        assertEquals("Delete \"Alpha\" ?", AppHost.dialogText(activity, "alert", R.id.alert_body));
        click("alert", R.id.alert_ok);
        assertTitles("Beta 2", "Gamma");
        assertFalse(alpha.exists());
    }

    @Test
    public void emptyNameShowsTheErrorAndCancelsKeepTheVideo() throws Exception {
        choose(0, false, "Rename");
        // An empty name keeps the dialog open and shows the error instead of renaming.
        rename("");
        assertTrue(AppHost.dialogView(activity, "VideoName", R.id.error_msg_cont).isShown());
        assertEquals("The name can't be empty.", AppHost.dialogText(activity, "VideoName", R.id.error_msg));
        click("VideoName", R.id.cancel_renaming);
        assertNull(AppHost.dialogView(activity, "VideoName", R.id.video_name));

        choose(0, false, "Delete");
        assertEquals("No", AppHost.dialogText(activity, "alert", R.id.alert_cancel));
        click("alert", R.id.alert_cancel);
        assertNull(AppHost.dialogView(activity, "alert", R.id.alert_body));
        // Cancelling must also clear the activity's dialog field, not only dismiss the dialog.
        assertNull(activity.alertDialog);
        // Gives any deferred work half a second to run, so a stray rename or delete would show up
        // in the check below.
        AppHost.idleFor(500);
        assertTitles("Alpha", "Beta", "Gamma");
        assertTrue(alpha.exists());
    }

    @Test
    public void withoutWritePermissionRenameAndDeleteResumeWhenGranted() throws Exception {
        // With the permission denied, the rename waits: the titles stay unchanged until the grant
        // with code 40 arrives.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, false, "Rename");
        rename("Renamed");
        assertTitles("Alpha", "Beta", "Gamma");
        grantWrite(40);
        assertTitles("Alpha", "Renamed", "Gamma");

        // Denied again, because grantWrite granted it for the rename; the delete then waits for
        // code 50 and leaves Alpha's file until the grant.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, false, "Delete");
        click("alert", R.id.alert_ok);
        assertTitles("Alpha", "Renamed", "Gamma");
        assertTrue(alpha.exists());
        grantWrite(50);
        assertTitles("Renamed", "Gamma");
        assertFalse(alpha.exists());
    }
}
