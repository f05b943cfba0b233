package com.pellania.pictureextractor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.BitmapSaver;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BitmapSaver.save: the JPEG file, and its MediaStore row with the description the pictures screen looks for. */
@RunWith(RobolectricTestRunner.class)
public class BitmapSaverTest {

    Bitmap frame;
    File folder;

    @Before
    public void setUp() {
        AppHost.setUpHost();
        // A single opaque colour, so any JPEG loss shows as a small, even brightness difference.
        frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF3366CC);
        // The folder every saved picture is expected in. The second test creates a plain file at
        // this path instead.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureExtractor");
    }

    @Test
    public void savesAJpegAndRegistersIt() {
        String path = BitmapSaver.save(AppHost.app(), frame, true);
        assertEquals(folder, new File(path).getParentFile());
        assertTrue(path.endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        // FramesHost.difference is the mean brightness difference on 0 to 255, and 2 is the
        // allowance for JPEG loss. For example, a shift of 1 in every channel moves luma by
        // 299+587+114 = 1000, which gives 1000/1000 = 1.0.
        assertEquals(0, FramesHost.difference(FramesHost.pixels(frame), FramesHost.pixels(saved)), 2);
        // The row is looked up by the file path, with the same flag the save was given.
        Uri uri = BitmapSaver.getMediaUri(AppHost.app(), path, true);
        try (Cursor row = AppHost.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(path, row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            assertEquals("PictureExtractor", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
        }

        AppHost.idleFor(10);
        String unregistered = BitmapSaver.save(AppHost.app(), frame, false);
        assertTrue(new File(unregistered).exists());
        // Saved with false, the file is written but getMediaUri finds no row for its path.
        assertNull(BitmapSaver.getMediaUri(AppHost.app(), unregistered, true));
    }

    @Test
    public void givesNoPathWhenTheFolderCannotBeMade() throws Exception {
        // Makes the Pictures directory so that createNewFile can put a plain file where the folder
        // belongs, and mkdirs on that path cannot make a folder there.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertNull(BitmapSaver.save(AppHost.app(), frame, true));
        // The external images table stays empty, so a failed save leaves no row behind.
        try (Cursor rows = AppHost.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
