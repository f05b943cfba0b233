/*
 * Shows a grid of the media-store images tagged with a fixed description and lets the user select,
 * delete or share them. Loading starts in onActivityCreated with loader 1. onLoadFinished fills
 * items, sizes the selected flags to match and then destroys the loader, while reloadItems and
 * resetItems start it again. The items list is shared by reference with PictureAdapter. The click
 * listeners change selected and selectedCount directly and then call updateMenu, which keeps the
 * action bar in step with the selection.
 */
package app.extractor.ui;

import android.Manifest;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.media.ImageRequestBuilder;
import app.media.TimedEntry;
import app.util.Helpers;
import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>This class defines pictures fragment behaviour.</p>
 * It will show a picture grid with all the saved pictures.
 */
public class PicturesFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the projection for external images.
     * It returns the ID of the image and its file path.
     */
    public static final String[] EXTERNAL_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
    };

    /**
     * This is the projection for internal images.
     * It returns the ID of the image and its file path.
     */
    public static final String[] INTERNAL_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA
    };

    // Main UI components
    public MainActivity activity;
    public View rootView;
    public PictureAdapter adapter;
    /**
     * Null until onCreateOptionsMenu runs; until then, updateMenu changes nothing.
     */
    public Menu menu = null;

    // All view items in a list
    public final ArrayList<TimedEntry> items = new ArrayList<>();

    // Keeps track of the number of selected items
    public int selectedCount = 0;

    // Array to know which items are selected
    public boolean[] selected = null;

    // Keeps track of the number of times loading has finished
    public int loadCount = 0;

    /**
     * This will store the query to apply.
     */
    public String query = "";

    /**
     * This will hold the query that has been applied.
     */
    public String appliedQuery = "";

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load data once again
        if(loadCount == 1) {
            // This runs only when exactly one load has finished. Coming back to this screen then
            // discards the list and queries the store again.
            items.clear();
            // A value that differs from query gets reloadItems past its early return; with query
            // "" the check compares "" with "-1".
            appliedQuery = "-1";
            loadCount = 0;
            reloadItems();
        }
    }

    @Override
    public void navigateBack() {
        // Returns to the screen whose tag was stored in the BACK_FRAGMENT argument.
        activity.navigateToTag(getBackFragment());
    }

    /**
     * This method will delete the selected pictures.
     */
    public void deleteSelected() {
        if (activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            for(int i = 0; i < selected.length; i++) {
                if(selected[i]) {
                    TimedEntry item = items.get(i);
                    String fileUri = item.name.substring(7);
                    // external false selects the internal store. The row is deleted by _ID.
                    Uri mediaUri = !item.external ?
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI :
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // Delete from Media Store Content Resolver
                    activity.getContentResolver().delete(mediaUri,
                            MediaStore.Images.Media._ID + "=" + item.id,
                            null);
                    // Delete file from local storage
                    File file = new File(fileUri);
                    // The media-store row and the file are removed separately, and a file that is
                    // already gone is skipped.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // Reloading drops the deleted rows from the grid and rebuilds selected at the new
            // length.
            resetItems();
        } else {
            // Without write permission nothing is deleted in this call; the permission is
            // requested instead.
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    80);
        }
    }

    /**
     * Deselect all the items.
     */
    public final void deselect() {
        // Clears every flag, so selected must already exist. The adapter is told to redraw so the
        // overlays disappear.
        for(int i = 0; i < selected.length; i++) selected[i] = false;
        selectedCount = 0;
        updateMenu();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unload all the items and reload them again.
     */
    public void resetItems() {
        // Load data once again
        items.clear();
        // Makes the next reloadItems run even if query has not changed.
        appliedQuery = "-1";
        loadCount = 0;
        reloadItems();
    }

    /**
     * This will reload the pictures.
     */
    public final void reloadItems() {
        // Skips the reload when this query was already applied. Callers that must reload set
        // appliedQuery to a different value first.
        if(query.equals(appliedQuery)) return;
        appliedQuery = query;
        // The selection is cleared while selected still has its old length, before items empties
        // and the new load resizes it.
        deselect();
        // Locked on items, the same lock onLoadFinished holds while merging results.
        synchronized (items) {
            items.clear();
        }
        loadCount = 0;
        // restartLoader drops any earlier loader 1 and its data and runs a new query, which ends
        // in onLoadFinished.
        activity.getSupportLoaderManager().restartLoader(1, null, this);
    }

    /**
     * This method will update the menu.
     */
    public final void updateMenu() {
        if(menu != null) {
            // Check if all the items are selected
            if(selected != null && selectedCount > 0 && selectedCount == selected.length) {
                menu.findItem(R.id.action_select_all).setVisible(false);
                menu.findItem(R.id.action_deselect_all).setVisible(true);
                menu.findItem(R.id.action_delete_pictures).setVisible(true);
                menu.findItem(R.id.action_share_picture).setVisible(true);
            } else if(selectedCount > 0) {
                menu.findItem(R.id.action_share_picture).setVisible(true);
                menu.findItem(R.id.action_select_all).setVisible(true);
                menu.findItem(R.id.action_deselect_all).setVisible(true);
                menu.findItem(R.id.action_delete_pictures).setVisible(true);
            } else {
                menu.findItem(R.id.action_select_all).setVisible(false);
                menu.findItem(R.id.action_deselect_all).setVisible(false);
                menu.findItem(R.id.action_delete_pictures).setVisible(false);
                menu.findItem(R.id.action_share_picture).setVisible(false);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri uri;
        String[] projection;
        String selection;
        String[] selectionArgs;
        String sortOrder;
        // Because we have different loaders...
        if(i == 2) {
            // Loader id 2 reads the internal store; any other id, including the 1 used in this
            // class, reads the external store.
            uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            projection = INTERNAL_PROJECTION;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = EXTERNAL_PROJECTION;
        }
        // The argument has no wildcard, so LIKE keeps only rows whose DESCRIPTION matches that
        // text as a whole.
        selection = "(DESCRIPTION LIKE ?)";
        ArrayList<String> tempArgs = new ArrayList<>();
        tempArgs.add("PictureExtractor");
        selectionArgs = tempArgs.toArray(new String[0]);
        sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        return new CursorLoader(activity,
                uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // The options menu is requested before inflating, so onCreateOptionsMenu will be called
        // for this fragment.
        return inflater.inflate(R.layout.fr_pictures, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so later selection changes can toggle its items; updateMenu then sets
        // them for the current selection.
        this.menu = menu;
        inflater.inflate(R.menu.action_bar_pictures, menu);
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_select_all:
                // Marks every item, and the count equals the array length, which puts updateMenu
                // in its all-selected state.
                for(int i = 0; i < selected.length; i++) selected[i] = true;
                selectedCount = selected.length;
                updateMenu();
                adapter.notifyDataSetChanged();
                break;
            case R.id.action_deselect_all:
                deselect();
                break;
            case R.id.action_delete_pictures:
                // Deletion waits for the user: DeleteConfirmListener calls deleteSelected only on
                // confirm.
                String body = getResources()
                        .getString(R.string.delete_selected_images);
                activity.showCustomAlert("", body,
                        activity.getString(R.string.yes),
                        activity.getString(R.string.no), true,
                        new DeleteConfirmListener(this));
                break;
            case R.id.action_share_picture:
                // Share an image
                ArrayList<Uri> selectedImages = new ArrayList<>();
                // Collects a content URI for each selected position, in grid order, from the
                // item's media-store id.
                for(int i = 0; i < selected.length; i++) {
                    if(selected[i]) {
                        selectedImages.add(Helpers.imageUri(items.get(i).id));
                    }
                }
                activity.shareImages(selectedImages);
                break;
        }
        // Returns true for every item id, including ones not handled above.
        return true;
    }

    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor data) {
        synchronized (items) {
            // Counted inside the lock; the code after the lock treats the first completed load as
            // the one that finishes setup.
            loadCount++;
            ArrayList<TimedEntry> newItems = new ArrayList<>();
            // Should the results be put before the current ones, or appended?
            boolean resetList = loader.getId() == 1;
            while (data.moveToNext()) {
                long id = data.getLong(
                        data.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String filesUri = "file://" + data.getString(
                        data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                TimedEntry newItem = new TimedEntry(filesUri, id);
                newItems.add(newItem);
            }
            // For loader 1 the new rows go in front: with items [C] and results [A, B], the list
            // becomes [A, B, C]. Other loaders append at the end.
            if(resetList) {
                if(items.isEmpty()) {
                    items.addAll(newItems);
                } else {
                    newItems.addAll(items);
                    items.clear();
                    items.addAll(newItems);
                }
            } else {
                items.addAll(newItems);
            }
        }
        // Setup runs only on the first finished load. selected is sized to the final list so its
        // positions match the adapter's.
        if(loadCount == 1) {
            selected = new boolean[items.size()];
            rootView.findViewById(R.id.loading_animation).setVisibility(View.GONE);
            if(items.size() == 0) {
                rootView.findViewById(R.id.no_images).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.no_images).setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            // Destroying loader 1 stops further deliveries, so reloadItems must restart it to
            // query again.
            activity.getSupportLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity and rootView must be set before the adapter is built, since the adapter, its
        // listeners and onLoadFinished read them.
        activity = (MainActivity) getActivity();
        rootView = getView();

        // Toolbar text
        activity.currentFragment = this;
        activity.setTitle(R.string.extracted_images);
        activity.setBackArrowIcon();

        GridView grid = rootView.findViewById(R.id.grid);
        adapter = new PictureAdapter(this, activity);
        // initLoader below reuses loader 1 if it still exists; otherwise it creates one through
        // onCreateLoader.
        grid.setAdapter(adapter);

        // Load data
        activity.getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * Stored as each grid cell's tag. The selectedLayer's own tag carries the position last bound
     * to that cell.
     */
    static class ViewHolder {
        public android.widget.ImageView selectedLayer;
        public android.widget.ImageView image;

        public ViewHolder() {}
    }


    /**
     * Feeds the grid from the fragment's items and recycles views through ViewHolder. Each cell
     * gets its touch, click and long-click listeners once, when first inflated.
     */
    static class PictureAdapter extends BaseAdapter {

        public PicturesFragment fragment;
        public LayoutInflater inflater;
        public ArrayList<TimedEntry> items;
        public MainActivity activity;

        public PictureAdapter(PicturesFragment fragment, MainActivity activity) {
            this.fragment = fragment;
            this.activity = activity;
            this.inflater = LayoutInflater.from(
                    activity.getApplicationContext());
            // This is the same list object as the fragment's, so changes made there show here
            // after notifyDataSetChanged.
            items = fragment.items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_picture, parent, false);

                holder = new ViewHolder();
                holder.selectedLayer = convertView.findViewById(R.id.selected_layer);
                holder.image = convertView.findViewById(R.id.image);

                // Listeners are added only on inflation. A recycled view keeps them, and they find
                // the current position through the overlay tag set below.
                convertView.setOnTouchListener(new PressTouchListener2(this));
                convertView.setOnClickListener(new PictureClickListener(this));
                convertView.setOnLongClickListener(new PictureLongClickListener(this));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {

                // Reset on every bind so the listeners act on the position now shown, not the one
                // the recycled view held before.
                holder.selectedLayer.setTag(pos);
                // selected is null until the first load finishes, so every overlay stays hidden
                // until then.
                if(fragment.selected != null && fragment.selected[pos]) {
                    holder.selectedLayer.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedLayer.setVisibility(View.GONE);
                }

                // Loads the picture into the grid item
                ImageRequestBuilder<Drawable> imgReq = Helpers.glide(fragment).load(
                        items.get(pos).name
                );
                imgReq.placeholder(R.drawable.ic_broken_image_24dp);
                imgReq.into(holder.image);
            } catch (Exception e) {
                // A failing cell is logged and still returned, so one bad row does not break the
                // grid.
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
