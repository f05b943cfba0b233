/*
 * Starts or extends a selection on a long press. An unselected cell is marked, counted and
 * reflected in the menu, while an already selected one is left as is. Returning true consumes the
 * press, so no tap follows it.
 */
package app.extractor.ui;

import android.view.View;

public class PictureLongClickListener implements View.OnLongClickListener {

    public final PicturesFragment.PictureAdapter adapter;

    public PictureLongClickListener(PicturesFragment.PictureAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        PicturesFragment.ViewHolder viewHolder = (PicturesFragment.ViewHolder) v.getTag();
        int pos = (int) viewHolder.selectedLayer.getTag();
        if(!adapter.fragment.selected[pos]) {
            viewHolder.selectedLayer.setVisibility(View.VISIBLE);
            adapter.fragment.selected[pos] = true;
            adapter.fragment.selectedCount++;
            adapter.fragment.updateMenu();
        }
        return true;
    }
}
