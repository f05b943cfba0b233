/*
 * Lists the device's videos from the external and internal media tables and lets the user search,
 * share, play, rename and delete them, or pick a video from another app for extraction. Two cursor
 * loaders are started together: id 1 reads the external table and id 2 the internal one. Each
 * result is merged into the shared items list with external rows ahead of internal ones, and once
 * both have reported the adapter is refreshed and the loaders are destroyed. Searches, deletes and
 * renames all go through reloadItems, which empties the list and restarts both loaders. Popup menu
 * actions act on selectedPosition, and each picker result hands a single Uri to the activity's
 * startExtraction.
 */
package app.extractor.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.MyLinearLayoutManager;
import com.pellania.pictureextractor.R;

import app.dialog.RenameAudioDialog;
import app.media.VideoAdapter;
import app.media.VideoItem;
import app.util.BitmapSaver;
import app.util.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.pellania.pictureextractor.R.id.action_delete_video;
import static com.pellania.pictureextractor.R.id.action_deselect_all;
import static com.pellania.pictureextractor.R.id.action_enable_multi_select;
import static com.pellania.pictureextractor.R.id.action_play_video;
import static com.pellania.pictureextractor.R.id.action_rename_video;
import static com.pellania.pictureextractor.R.id.action_search;
import static com.pellania.pictureextractor.R.id.action_select_all;
import static com.pellania.pictureextractor.R.id.action_share_video;
import static com.pellania.pictureextractor.R.id.action_trash;
import static com.pellania.pictureextractor.R.id.mp_from_gallery;
import static com.pellania.pictureextractor.R.id.mp_google_photos;
import static com.pellania.pictureextractor.R.id.mp_google_photos_container;
import static com.pellania.pictureextractor.R.id.my_list_view;

/**
 * Acts as the loader callback for both media queries and as the click listener for the row popup
 * menu. The fields below are shared by the loader callbacks, the menu handlers and the adapter,
 * which receives this fragment.
 */
public class VideoListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener {

    public MainActivity activity;
    public RecyclerView recyclerView;
    /**
     * Backing list for the adapter, in display order; loading, deleting and renaming lock on it
     * while they change it.
     */
    public final ArrayList<VideoItem> items;
    public VideoAdapter adapter;
    public View rootView;
    /**
     * True while rows are selectable; the menu entries and the back key behave differently in this
     * mode.
     */
    public boolean multiSelectMode;
    /**
     * Counts loader results since the last start; the list is finalized when it reaches 2, one
     * result for each table.
     */
    public int loadedCount;
    /**
     * Options menu, null until onCreateOptionsMenu runs and reset to null in onActivityCreated;
     * updateMenu does nothing while it is null.
     */
    public Menu menu;
    /**
     * Current search text; onCreateLoader rewrites this field into a LIKE pattern with %
     * wildcards.
     */
    public String query;
    /**
     * Query the last reload was started with; reloadItems skips reloading when query equals it,
     * and "-1" is written here to force the next reload.
     */
    public String appliedQuery;
    /**
     * Index in items of the row the popup actions and renameVideo act on.
     */
    public int selectedPosition = 0;
    /**
     * Columns read by onLoadFinished for external rows; ARTIST is queried but not read there.
     */
    public static final String[] EXTERNAL_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATA
    };
    /**
     * Same columns as the external projection, used by loader 2.
     */
    public static final String[] INTERNAL_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATA
    };
    /**
     * Rename arguments kept while write permission is requested with code 40.
     */
    public String pendingTitle = null;
    public String pendingExtra = null;
    /**
     * When true, reloadItems stops the list's scroll and posts a ReloadRunnable instead of
     * reloading at once.
     */
    public boolean reloadPending;

    /**
     * Starts with an empty list, no search and selection mode off; the activity, views and adapter
     * are only set in onActivityCreated.
     */
    public VideoListFragment() {
        multiSelectMode = false;
        loadedCount = 0;
        menu = null;
        query = "";
        appliedQuery = "";
        items = new ArrayList<>();
        pendingTitle = null;
        pendingExtra = null;
        reloadPending = false;
    }

    /**
     * Back key handling in three cases: with nothing listed it goes to the back fragment's tag, in
     * selection mode it leaves the mode and unchecks every row, and otherwise it finishes the
     * activity.
     */
    @Override
    public void navigateBack() {
        if (items.size() == 0)
            activity.navigateToTag(getBackFragment());
        else {
            if (multiSelectMode) {
                exitMultiSelect();
                clearSelection();
                // 0 because clearSelection has just unchecked every row.
                updateMenu(0);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Closes any open alert first. Without write permission it only requests it with code 50, and
     * nothing is deleted in this call.
     */
    public void deleteSelected() {
        if (activity.alertDialog != null) {
            activity.alertDialog.dismiss();
            activity.alertDialog = null;
        }

        if (!activity.hasPermission(WRITE_EXTERNAL_STORAGE))
            activity.requestPermission(WRITE_EXTERNAL_STORAGE, 50);
        else
            deleteChecked();
    }

    /**
     * Deletes the media row of every checked item, then empties the list and forces a reload, so
     * the list is rebuilt from the media tables rather than edited in place.
     */
    public final void deleteChecked() {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                VideoItem item = items.get(i);
                if (item.checked)
                    Helpers.deleteVideo(activity, item);
            }
            // Cleared while still holding the same lock that onLoadFinished takes.
            items.clear();
        }

        // "-1" differs from the current query unless the user searched for "-1" itself, so the
        // equality check in reloadItems lets the reload through.
        appliedQuery = "-1";
        reloadItems();
    }

    /**
     * Unchecks every non-null row and resets the adapter's count, so the rows and the menu agree
     * that nothing is selected.
     */
    public final void clearSelection() {
        for (VideoItem item : items) {
            if (item instanceof VideoItem)
                item.checked = false;
        }

        adapter.selectedCount = 0;
        refreshItems();
    }

    /**
     * Leaves selection mode in both the fragment and the adapter; checked flags are left as they
     * are, so callers clear them separately, as navigateBack does.
     */
    public final void exitMultiSelect() {
        multiSelectMode = false;
        adapter.selectionMode = false;
        refreshItems();
    }

    /**
     * Counts the non-null entries, since instanceof is false only for null; updateMenu compares
     * this total with the selected count.
     */
    public final int countItems() {
        int c = 0;
        for (VideoItem item : items) {
            if (item instanceof VideoItem)
                c++;
        }

        return c;
    }

    /**
     * Copies the list, empties it and notifies a full change, then restores the same items and
     * notifies a change over all positions. Callers use it after changing checked flags or the
     * selection mode, so the rows are bound again. Example: with 12 items the adapter first sees
     * none, then a change over positions 0 to 11.
     */
    public final void refreshItems() {
        ArrayList<VideoItem> list = new ArrayList<>(items);
        items.clear();
        adapter.notifyDataSetChanged();
        items.addAll(list);
        adapter.notifyItemRangeChanged(0, items.size());
    }

    public final void reloadItems() {
        if (reloadPending) {
            // Deferred case: the scroll is stopped and ReloadRunnable is posted to the list's
            // message queue, and this call returns without touching the items.
            recyclerView.stopScroll();
            recyclerView.post(new ReloadRunnable(this));
            return;
        }

        // Nothing to do when the same query is already loaded or loading.
        if (query.equals(appliedQuery))
            return;

        appliedQuery = query;

        synchronized (items) {
            items.clear();
        }

        // Resetting loaded and loadedCount makes onLoadFinished wait for both fresh results before
        // finalizing.
        adapter.loaded = false;
        loadedCount = 0;

        // restartLoader replaces any existing loader with that id and builds a new one through
        // onCreateLoader, which reads the query field.
        activity.getSupportLoaderManager().restartLoader(1, null, this);
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    /**
     * Builds the row URI from the item's id. The item's external flag chooses between the external
     * and internal table.
     */
    public Uri videoUri(int position) {
        VideoItem item = items.get(position);
        Uri contentUri = item.external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        return Uri.withAppendedPath(contentUri, String.valueOf(item.id));
    }

    /**
     * selectedCount is the caller's selected count. It equals countItems() when everything is
     * selected, and 0 means nothing is selected yet.
     */
    public final void updateMenu(int selectedCount) {
        // May be called before the menu is inflated, so a null menu is skipped.
        if (menu == null)
            return;

        // In selection mode the enable entry stays hidden, and the other entries depend on the
        // count passed in.
        if (multiSelectMode) {
            menu.findItem(action_enable_multi_select).setVisible(false);

            // An empty list also ends selection mode, because exitMultiSelect is called here.
            if (countItems() == 0) {
                menu.findItem(action_enable_multi_select).setVisible(false);
                menu.findItem(action_trash).setVisible(false);
                menu.findItem(action_select_all).setVisible(false);
                menu.findItem(action_deselect_all).setVisible(false);
                exitMultiSelect();
            } else if (selectedCount > 0) {
                if (selectedCount == countItems()) { //all selected
                    menu.findItem(action_trash).setVisible(true);
                    menu.findItem(action_select_all).setVisible(false);
                    menu.findItem(action_deselect_all).setVisible(true);
                } else {
                    menu.findItem(action_trash).setVisible(true);
                    menu.findItem(action_select_all).setVisible(true);
                    menu.findItem(action_deselect_all).setVisible(false);
                }
            } else {
                menu.findItem(action_trash).setVisible(false);
                menu.findItem(action_select_all).setVisible(true);
                menu.findItem(action_deselect_all).setVisible(false);
            }
        } else {
            // Outside selection mode only the enable entry can show, and only when the list has
            // rows.
            menu.findItem(action_enable_multi_select).setVisible(items.size() > 0);
            menu.findItem(action_trash).setVisible(false);
            menu.findItem(action_select_all).setVisible(false);
            menu.findItem(action_deselect_all).setVisible(false);
        }

        // Below Jelly Bean search is always visible; from Jelly Bean on it needs read storage
        // permission.
        menu.findItem(action_search).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? activity.hasPermission(READ_EXTERNAL_STORAGE) : true);
    }

    /**
     * Switches between the list screen (list, loading panel and both picker buttons) and the
     * single open button that is shown when read permission is missing.
     */
    public final void setListVisible(boolean visible) {
        if (visible) {
            rootView.findViewById(my_list_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.mp_google_photos).setVisibility(View.VISIBLE);
            rootView.findViewById(mp_from_gallery).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.but_open_video).setVisibility(View.GONE);
        } else {
            rootView.findViewById(my_list_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            rootView.findViewById(R.id.mp_google_photos).setVisibility(View.GONE);
            rootView.findViewById(mp_from_gallery).setVisibility(View.GONE);

            rootView.findViewById(R.id.but_open_video).setVisibility(View.VISIBLE);
            // The open button's listener is set each time the list is hidden.
            rootView.findViewById(R.id.but_open_video).setOnClickListener(new ActionClickListener(this));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri;
        String[] projection;

        // Loader 2 queries the internal table; any other id, in practice 1, queries the external
        // table.
        if (id == 2) { //Internal
            contentUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            projection = INTERNAL_PROJECTION;
        } else { //External
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = EXTERNAL_PROJECTION;
        }

        String WHERE_CLAUSE = null;
        ArrayList<String> WHERE_CLAUSE_ARGS = new ArrayList<>();

        // Example: a query of "Cat" becomes "%cat%", so rows whose title or album contains it
        // match. The wrapped value is stored back in the query field, so each later call to
        // onCreateLoader and each check in reloadItems sees the wrapped form.
        if (query != null && query.length() > 0) {
            query = "%" + query.toLowerCase() + "%";

            // The same pattern is bound once for each placeholder, so the search text is passed as
            // an argument rather than built into the SQL.
            WHERE_CLAUSE = "((TITLE LIKE ?) OR (ALBUM LIKE ?))";
            WHERE_CLAUSE_ARGS.add(query);
            WHERE_CLAUSE_ARGS.add(query);
        }

        // Newest additions come first within each table.
        final String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

        String[] WHERE_CLAUSE_ARGS_ARRAY;
        // Selection arguments are passed only together with a WHERE clause; without a search both
        // are null and every row is returned.
        WHERE_CLAUSE_ARGS_ARRAY = WHERE_CLAUSE == null ? null : WHERE_CLAUSE_ARGS.toArray(new String[WHERE_CLAUSE_ARGS.size()]);

        return new CursorLoader(activity,
                contentUri,
                projection,
                WHERE_CLAUSE,
                WHERE_CLAUSE_ARGS_ARRAY,
                sortOrder);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Every action uses the row at selectedPosition.
        switch (item.getItemId()) {
            case action_share_video: {
                // Sharing sends the row's content URI with a generic video type through a chooser
                // titled with share_with.
                Uri videoUri = videoUri(selectedPosition);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("video/*");
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_with)));
                break;
            }
            case action_play_video: {
                Uri videoUri = videoUri(selectedPosition);
                Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
                intent.setDataAndType(videoUri, "video/*");
                activity.startActivity(intent);
                break;
            }
            case action_rename_video: {
                final int position = selectedPosition;
                String title = items.get(position).title;
                VideoItem item0 = items.get(position);
                String p = item0.path.substring("file://".length());
                String ext = p.substring(p.lastIndexOf(".") + 1);

                RenameAudioDialog dialog = new RenameAudioDialog();
                dialog.setCancelable(true);
                dialog.showExtension = false;
                dialog.name = title;
                dialog.okLabel = getString(R.string.rename);
                // ext is never null here; the spinner is used only when the path ends with a dot
                // and the extension is empty.
                if (ext != null && !ext.isEmpty()) {
                    dialog.useSpinner = false;
                    dialog.extension = ext;
                } else {
                    dialog.useSpinner = true;
                }
                // The dialog gets the fragment wrapped in a ListenerHolder as its host and is
                // shown under the tag "VideoName".
                dialog.host = new ListenerHolder(this);
                activity.showDialogFragment(dialog, "VideoName");
                break;
            }
            case action_delete_video: {
                final int position = selectedPosition;
                String name;
                // Chooses the closing question mark: the escaped character when the localized
                // idioma string is "arabic", otherwise "?".
                if (activity.getString(R.string.idioma).equals("arabic"))
                    name = "\u061f";
                else
                    name = "?";

                String title = this.activity.getString(R.string.start_interrogation);
                String message;
                // A start_interrogation value of "a" means no leading text; any other value is put
                // before the cd_delete text. Example for a row titled Holiday: the cd_delete text,
                // then " \"Holiday\" ?".
                if (title.equals("a")) {
                    message = this.activity.getString(R.string.cd_delete) + " \"" + items.get(position).title + "\" " + name;
                } else {
                    message = title + activity.getString(R.string.cd_delete) + " \"" + items.get(position).title + "\" " + name;
                }
                // The row index is copied into position now, so the confirm listener keeps it even
                // if selectedPosition changes while the alert is open.
                activity.showCustomAlert("", message, activity.getString(R.string.yes), activity.getString(R.string.no), true, new AlertConfirmListener(this, position));
                break;
            }
            default:
                break;
        }

        // The click is reported as handled for every item, including unknown ids.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu; the view is only inflated here and wired up later in
        // onActivityCreated.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fr_main, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the items and drops both loaders, so neither stays registered with the activity's
        // loader manager once the view is gone.
        items.clear();
        activity.getSupportLoaderManager().destroyLoader(1);
        activity.getSupportLoaderManager().destroyLoader(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Turning on selection mode starts with nothing checked, hence 0.
        if (itemId == R.id.action_enable_multi_select) {
            multiSelectMode = true;
            adapter.setSelectionMode(true);
            refreshItems();
            updateMenu(0);

        } else if (itemId == R.id.action_select_all) {
            // When the keyboard is shown, it is hidden before each of these menu
            // actions.
            if (activity.keyboardShown)
                Helpers.hideKeyboard(activity);

            // Checks every non-null row and counts them, so the adapter's selectedCount matches
            // countItems and updateMenu takes the all selected branch.
            int count = 0;
            for (VideoItem item1 : items) {
                if (item1 instanceof VideoItem) {
                    item1.checked = true;
                    count++;
                }
            }

            adapter.selectedCount = count;
            refreshItems();
            updateMenu(countItems());
        } else if (itemId == R.id.action_deselect_all) {
            if (activity.keyboardShown)
                Helpers.hideKeyboard(activity);

            clearSelection();
            updateMenu(0);
        } else if (itemId == R.id.action_trash) {
            if (activity.keyboardShown)
                Helpers.hideKeyboard(activity);

            // No rows are deleted here; the alert receives an AlertDismissListener for the user's
            // answer.
            String question = getResources().getString(R.string.delete_selected_videos);
            activity.showCustomAlert("", question, activity.getString(R.string.yes), activity.getString(R.string.no), true, new AlertDismissListener(this));
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so updateMenu can change visibility later; until it is set updateMenu returns at
        // once.
        this.menu = menu;

        inflater.inflate(R.menu.action_bar_my_videos, menu);
        MenuItem searchItem = menu.findItem(action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Listeners are attached only when the search entry has a SearchView as its action view.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new QueryTextListener(this));
            searchItem.setOnMenuItemClickListener(new MenuItemClickListener(this, searchView));
            searchItem.setOnActionExpandListener(new ActionExpandListener(this, searchView));
        }

        // Sets the starting visibility as if nothing were selected.
        updateMenu(0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor still counts toward the two results, so one failed query does not keep the
        // list from being finalized.
        if (cursor == null) {
            loadedCount++;
        } else synchronized (items) {
            loadedCount++;
            ArrayList<VideoItem> dummy = new ArrayList<>();

            String title, album, data, str_size, str_date, path;
            long id, sizeBytes, durationMillis;
            // Loader id 1 is the external query, so every row of this cursor gets the same flag.
            boolean external = loader.getId() == 1;

            // Rows are gathered in a local list first, so the merge below can put them before or
            // after what items already holds.
            while (cursor.moveToNext()) {
                title = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));

                album = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)));
                if (album == null) album = "";

                data = (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                // Rows without a file path are skipped entirely.
                if (data != null) {
                    path = data;
                } else continue;

                // videoUri appends the id to the content URI, and renameVideo matches it against
                // "_id".
                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                sizeBytes = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                str_size = formatSize(sizeBytes);

                durationMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                // A stored duration of 0 makes formatDuration read the length from the file
                // itself.
                str_date = formatDuration(durationMillis, id, external);

                dummy.add(new VideoItem(title, str_size, str_date, album, path, id, external));
            }

            // External rows always end up first: if the internal result arrived first, the
            // external rows are put in front of it, while internal rows are appended. Example:
            // internal [c] then external [a, b] gives [a, b, c].
            if (external) {
                if (items.isEmpty()) {
                    items.addAll(dummy);
                } else {
                    dummy.addAll(items);
                    items.clear();
                    items.addAll(dummy);
                }
            } else { //Internal
                items.addAll(dummy);
            }
        }

        // Runs only once both tables have reported since the last start.
        if (loadedCount == 2) {
            adapter.loaded = true;
            // With no rows the loading panel stays visible but shows the no-video message instead
            // of the progress bar.
            if (items.size() == 0) {
                RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
                loadingPanel.setVisibility(View.VISIBLE);
                View progressBarImages = loadingPanel.findViewById(R.id.loading_progress);
                progressBarImages.setVisibility(View.GONE);

                View msgNoImages = loadingPanel.findViewById(R.id.loading_no_video);
                msgNoImages.setVisibility(View.VISIBLE);
            } else {
                if (rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE)
                    rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }

            refreshItems();
            updateMenu(0);

            // The rebuilt list starts with a zero selected count.
            adapter.selectedCount = 0;

            // Both loaders are destroyed once their data is copied; reloadItems creates them again
            // with restartLoader.
            activity.getSupportLoaderManager().destroyLoader(2);
            activity.getSupportLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Click handler for the two picker buttons and the open button; each picker uses its own
     * request code, which onActivityResult matches.
     */
    public void handleClick(View v) {
        switch (v.getId()) {
            case R.id.mp_google_photos:
                Intent googlePhotosIntent = new Intent();
                googlePhotosIntent.setAction(Intent.ACTION_PICK);
                googlePhotosIntent.setType("video/*");
                // Targets the Google Photos package with request code 3 and single selection.
                googlePhotosIntent.setPackage("com.google.android.apps.photos");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    googlePhotosIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                try {
                    startActivityForResult(googlePhotosIntent, 3);
                } catch (Exception e) {
                    // If the package-only intent fails to start, the picker activity is named
                    // directly; if that also fails a toast is shown.
                    try {
                        googlePhotosIntent.setComponent(
                                new ComponentName(
                                        "com.google.android.apps.photos",
                                        "com.google.android.apps.photos.picker.external.ExternalPickerActivity"
                                )
                        );
                        startActivityForResult(googlePhotosIntent, 3);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        activity.showToast(R.string.something_went_wrong);
                    }
                }

                break;
            case R.id.mp_from_gallery:

                // From KitKat the document picker is used with request code 4; older versions use
                // ACTION_PICK with request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent filePickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    filePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    filePickerIntent.setType("video/*");
                    try {
                        startActivityForResult(filePickerIntent, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.showToast(R.string.something_went_wrong);
                    }
                } else {
                    Intent galleryIntent = new Intent();
                    galleryIntent.setType("video/*");
                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            galleryIntent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(galleryIntent, 1);
                        } else {
                            galleryIntent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(galleryIntent, 1);
                        }
                    } catch (Exception e) {
                        activity.showToast(R.string.something_went_wrong);
                    }
                }
                break;
            case R.id.but_open_video:
                // Requests read storage permission with code 30; below Jelly Bean the click does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    activity.requestPermission(READ_EXTERNAL_STORAGE, 30);

                break;
            default:
                break;
        }
    }

    /**
     * Sets up the activity, views, adapter and listeners; rootView and activity are first assigned
     * here, and the other methods rely on them.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        rootView = getView();
        activity = ((MainActivity) getActivity());
        // Registers this fragment as the activity's current one.
        activity.currentFragment = this;

        activity.setTitle(R.string.app_name);

        activity.unlockDrawer();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Replaces the drawer's menu with the home menu.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.menu_home);

        recyclerView = rootView.findViewById(my_list_view);
        recyclerView.addOnScrollListener(new ScrollStateListener(this));
        adapter = new VideoAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        // One click listener and one touch listener instance are shared by both picker buttons.
        final ActionClickListenerB actionClickListenerB = new ActionClickListenerB(this);
        rootView.findViewById(mp_google_photos).setOnClickListener(actionClickListenerB);
        rootView.findViewById(mp_from_gallery).setOnClickListener(actionClickListenerB);
        final PressTouchListenerB pressTouchListenerB = new PressTouchListenerB(this);
        rootView.findViewById(mp_google_photos).setOnTouchListener(pressTouchListenerB);
        rootView.findViewById(mp_from_gallery).setOnTouchListener(pressTouchListenerB);

        //Google Photos
        PackageManager pm = this.activity.getPackageManager();
        // Google Photos counts as installed when its package info can be read; otherwise its whole
        // container is hidden.
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.google.android.apps.photos", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (app_installed) {
            PackageManager packageManager = activity.getPackageManager();
            Drawable appIcon = null;
            try {
                appIcon = packageManager.getApplicationIcon("com.google.android.apps.photos");

                FloatingActionButton fab_google_photos = rootView.findViewById(mp_google_photos);
                fab_google_photos.setImageDrawable(appIcon);
                rootView.findViewById(mp_google_photos).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // If the icon can't be loaded only the button is hidden, not its container.
                rootView.findViewById(mp_google_photos).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(mp_google_photos_container).setVisibility(View.GONE);
        }

        recyclerView.setLayoutManager(new MyLinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        // Starts each view with an unloaded adapter, a zero result count, no menu, no current
        // video and an empty search.
        adapter.listener = new VideoOptionsMenuListener(this);
        adapter.loaded = false;
        loadedCount = 0;
        activity.dialogShown = false;
        menu = null;
        activity.currentVideo = null;
        query = "";

        // The loading panel shows progress until onLoadFinished swaps in either the list or the
        // no-video message.
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_no_video).setVisibility(View.GONE);

        items.clear();

        // Below Jelly Bean read access counts as granted; otherwise a missing permission is
        // requested with code 30 and the open button is shown instead of the list.
        boolean externalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? activity.hasPermission(READ_EXTERNAL_STORAGE) : true;
        if (!externalStorageGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.requestPermission(READ_EXTERNAL_STORAGE, 30);

        setListVisible(externalStorageGranted);

        if (externalStorageGranted) {
            // initLoader, unlike restartLoader, reuses an existing loader with the same id.
            activity.getSupportLoaderManager().initLoader(1, null, this);
            activity.getSupportLoaderManager().initLoader(2, null, this);
        }

        // Releases the activity's extractor and clears the "in_progress" flag whenever this list
        // is set up.
        activity.releaseExtractor();
        BitmapSaver.setFlag(activity, "in_progress", false);

        // RefreshRunnable is posted to run later on the view's message queue.
        rootView.post(new RefreshRunnable(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only successful results are handled; canceled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Request code 4 is the document picker; only the first picked Uri is passed on.
            if (requestCode == 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (resultData.getClipData() != null) {
                        ClipData mClipData = resultData.getClipData();
                        ArrayList<Uri> mArrayUri = new ArrayList<>();
                        for (int i = 0; i < mClipData.getItemCount(); i++) {
                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();
                            mArrayUri.add(uri);
                        }
                        activity.startExtraction(mArrayUri.get(0));
                    } else if (resultData.getData() != null) {
                        Uri uri = resultData.getData();
                        ArrayList<Uri> mArrayUri = new ArrayList<>();
                        mArrayUri.add(uri);
                        activity.startExtraction(mArrayUri.get(0));
                    }
                }
            } else if (requestCode == 3) {
                // Request code 3 is Google Photos. The result may come as ClipData, as a data Uri,
                // or, failing both, as a "data" string extra of file paths separated by '|', each
                // turned into a file Uri; in every case only the first Uri starts the extraction.
                if (resultData != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (resultData.getClipData() != null) {
                            ClipData mClipData = resultData.getClipData();
                            ArrayList<Uri> mArrayUri = new ArrayList<>();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                Uri uri = item.getUri();
                                mArrayUri.add(uri);
                            }
                            activity.startExtraction(mArrayUri.get(0));
                        } else if (resultData.getData() != null) {
                            Uri uri = resultData.getData();
                            ArrayList<Uri> mArrayUri = new ArrayList<>();
                            mArrayUri.add(uri);
                            activity.startExtraction(mArrayUri.get(0));
                        } else {
                            String tmpUrlString = resultData.getStringExtra("data");
                            String[] listExtraData = tmpUrlString.split("\\|");
                            ArrayList<Uri> mArrayUri = new ArrayList<>();
                            for (String extraData : listExtraData) {
                                File tempFile = new File(extraData);
                                Uri uri = android.net.Uri.fromFile(tempFile);
                                mArrayUri.add(uri);
                            }
                            activity.startExtraction(mArrayUri.get(0));
                        }
                    } else {
                        // Before Jelly Bean MR2 the data Uri is used, falling back to the first
                        // clip item from Jelly Bean on.
                        Uri uri = resultData.getData();
                        if (uri == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ClipData clip = resultData.getClipData();
                                if (clip != null && clip.getItemCount() > 0)
                                    uri = clip.getItemAt(0).getUri();
                            }
                        }
                        // Nothing is started when no Uri was found.
                        if (uri != null) {
                            activity.startExtraction(uri);
                        }
                    }
                }
            } else if (requestCode == 1) {
                // Request code 1 is the older gallery pick, handled like request 3, except that
                // before Jelly Bean MR2 the data Uri is passed on directly.
                if (resultData != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (resultData.getClipData() != null) {
                            ClipData mClipData = resultData.getClipData();
                            ArrayList<Uri> mArrayUri = new ArrayList<>();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                Uri uri = item.getUri();
                                mArrayUri.add(uri);
                            }
                            activity.startExtraction(mArrayUri.get(0));
                        } else if (resultData.getData() != null) {
                            Uri uri = resultData.getData();
                            activity.startExtraction(uri);
                        } else {
                            String tmpUrlString = resultData.getStringExtra("data");
                            String[] listExtraData = tmpUrlString.split("\\|");
                            ArrayList<Uri> mArrayUri = new ArrayList<>();
                            for (String extraData : listExtraData) {
                                File tempFile = new File(extraData);
                                Uri uri = android.net.Uri.fromFile(tempFile);
                                mArrayUri.add(uri);
                            }
                            activity.startExtraction(mArrayUri.get(0));
                        }
                    } else {
                        Uri uri = resultData.getData();
                        activity.startExtraction(uri);
                    }
                }
            }
        }
    }

    /**
     * Entry point for search text; reloadItems skips the reload when the text equals the applied
     * query.
     */
    public void setQuery(CharSequence query1) {
        query = query1.toString();
        reloadItems();
    }

    /**
     * Uses powers of 1024 with one decimal in US format. Examples: 1023 gives "1023 bytes", 1536
     * gives "1.5 KB", and 5,242,880 gives "5.0 MB".
     */
    public final String formatSize(long sizeBytes) {
        String sizeText;

        if (sizeBytes < 1024) {
            sizeText = sizeBytes + " bytes";
        } else if (sizeBytes < 1024 * 1024) {
            sizeText = String.format(Locale.US, "%.1f KB", (float) sizeBytes / 1024);
        } else if (sizeBytes < 1024 * 1024 * 1024) {
            sizeText = String.format(Locale.US, "%.1f MB", (float) sizeBytes / (1024 * 1024));
        } else {
            sizeText = String.format(Locale.US, "%.1f GB", (float) sizeBytes / (1024 * 1024 * 1024));
        }

        return sizeText;
    }

    /**
     * Formats milliseconds as hours, minutes and seconds with two digits each; minutes and seconds
     * are the remainders left after whole hours and whole minutes. Example: 3,725,000 ms is 1
     * hour, 62 minus 60 minutes and 3725 minus 3720 seconds, giving "01:02:05".
     */
    public final String formatDuration(long durationMillis, long videoId, boolean external) {
        // A zero duration from the media table is read from the file's metadata instead; any
        // failure, including a missing value that parseInt rejects, gives "-".
        if (durationMillis == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                try {
                    Uri uri = Uri.parse(Helpers.videoUri(activity, videoId, external));
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(activity, uri);

                    durationMillis = Integer.parseInt(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "-";
                }
            } else {
                // Below Gingerbread MR1 the retriever is not used and "-" is returned.
                return "-";
            }
        }

        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(durationMillis),
                TimeUnit.MILLISECONDS.toMinutes(durationMillis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis)),
                TimeUnit.MILLISECONDS.toSeconds(durationMillis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis))
        );
    }

    /**
     * Applies a new title to the row at selectedPosition after hiding the keyboard and dismissing
     * the pending dialog.
     */
    public void renameVideo(String name, String extraName) {
        if (activity.keyboardShown)
            Helpers.hideKeyboard(activity);
        activity.dismissPendingDialog();

        // Without write permission the arguments are kept in pendingTitle and pendingExtra and
        // permission is requested with code 40; the title is not changed in this call.
        if (!activity.hasPermission(WRITE_EXTERNAL_STORAGE)) {
            pendingTitle = name;
            pendingExtra = extraName;
            this.activity.requestPermission(WRITE_EXTERNAL_STORAGE, 40);
        } else {
            synchronized (items) {
                VideoItem item = items.get(selectedPosition);
                Context context = this.activity;
                ContentValues values = new ContentValues();
                values.put("title", name);
                // Updates the title column of the row whose _id matches, in the external table;
                // the list is then cleared and reloaded with the forced "-1" so the new title
                // shows.
                context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, "_id=" + item.id, null);

                items.clear();
            }
            appliedQuery = "-1";
            reloadItems();
        }
    }

    /**
     * Static helpers that give other classes the fragment's activity, reload, menu update and
     * field setters.
     */
    public static MainActivity activityOf(VideoListFragment f) {
        return f.activity;
    }

    public static void reloadOf(VideoListFragment f) {
        f.reloadItems();
    }

    public static void updateMenuOf(VideoListFragment f, int selectedCount) {
        f.updateMenu(selectedCount);
    }

    /**
     * Returns the value it stores, so the call can be used inside an expression.
     */
    public static boolean setReloadPending(VideoListFragment f, boolean reloadPending) {
        f.reloadPending = reloadPending;
        return reloadPending;
    }

    public static int setSelectedPosition(VideoListFragment f, int selectedPosition) {
        f.selectedPosition = selectedPosition;
        return selectedPosition;
    }
}
