/*
 * Handles a tap on a grid cell, reading the position from the tag on the selection overlay, which
 * the adapter resets on every bind. A selected cell is deselected. An unselected cell is selected
 * only while another one already is; otherwise the picture opens. For example, with selectedCount
 * 0 the tap opens the image, and with 2 the cell becomes the third selection.
 */
package app.extractor.ui;

import android.view.View;

import app.util.Helpers;

public class PictureClickListener implements View.OnClickListener {

    public final PicturesFragment.PictureAdapter adapter;

    public PictureClickListener(PicturesFragment.PictureAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        PicturesFragment.ViewHolder viewHolder = (PicturesFragment.ViewHolder) v.getTag();
        int pos = (int) viewHolder.selectedLayer.getTag();
        if(adapter.fragment.selected[pos]) {
            viewHolder.selectedLayer.setVisibility(View.GONE);
            adapter.fragment.selected[pos] = false;
            adapter.fragment.selectedCount--;
            adapter.fragment.updateMenu();
        } else {
            if(adapter.fragment.selectedCount > 0) {
                viewHolder.selectedLayer.setVisibility(View.VISIBLE);
                adapter.fragment.selected[pos] = true;
                adapter.fragment.selectedCount++;
                adapter.fragment.updateMenu();
            } else {
                adapter.activity.openImage(Helpers.imageUri(
                        adapter.items.get(pos).id));
            }
        }
    }
}
