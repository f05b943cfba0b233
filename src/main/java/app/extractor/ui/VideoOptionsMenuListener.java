/*
 * Shows a video's options popup: it records the selected position, inflates the options menu,
 * routes item clicks to the fragment and, through PopupDismissListener, re-enables list scrolling
 * on dismiss.
 */
package app.extractor.ui;

import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import app.media.VideoAdapter;

import com.pellania.pictureextractor.R;

import java.lang.reflect.Field;

public class VideoOptionsMenuListener implements VideoAdapter.SelectionListener {
    public final VideoListFragment fragment;

    public VideoOptionsMenuListener(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void showVideoMenu(View anchorView, final int position) {
        // The position is saved first, so the fragment's item handler can tell which video was
        // chosen.
        VideoListFragment.setSelectedPosition(fragment, position);
        PopupMenu popup = new PopupMenu(VideoListFragment.activityOf(fragment), anchorView, Gravity.NO_GRAVITY);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_videos_options, popup.getMenu());
        popup.setOnMenuItemClickListener(fragment);
        popup.setOnDismissListener(new PopupDismissListener(this));
        // Reflection reaches PopupMenu's private mPopup helper to force the menu icons to show;
        // any failure is printed and the popup is still shown.
        try {
            Field mField = popup.getClass().getDeclaredField("mPopup");
            mField.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mField.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.show();
    }
}
