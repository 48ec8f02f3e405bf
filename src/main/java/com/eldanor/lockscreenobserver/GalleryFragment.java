/*
 * Shows saved login-event pictures in a multi-select grid and reloads them from the database
 * whenever the view is created or resumed. The static items list is the adapter's data, and a tap
 * sends its position and the event id, used as the transition name, to DetailsActivity. In
 * multi-choice mode the context menu deletes, shares or toggles the selection. Sharing may first
 * ask for storage permission and then resumes through the saved ActionMode. The hosting activity
 * must implement GalleryItemProvider, which is told after deletions so it can trigger a refresh.
 */
package com.eldanor.lockscreenobserver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.eldanor.lockscreenobserver.gallery.ImageAdapter;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AnalyticsEvent;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.DetailsTransitionHelper;
import com.eldanor.lockscreenobserver.utils.GenericFileProvider;
import com.eldanor.lockscreenobserver.utils.ImageManager;
import com.eldanor.lockscreenobserver.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

    /**
     * Static, so every instance of this fragment and its ImageAdapter see one list; loadImages
     * fills it by inserting each cursor row at index 0.
     */
    protected static final List<LoginEvent> items = new ArrayList<>();

    /**
     * Row count seen by the last full load, kept across instances; loadImages rebuilds items only
     * when the current count differs, so equal counts are treated as no change.
     */
    private static Integer lastCursorCount = 0;

    private GalleryItemProvider itemProvider;
    View rootView;
    DetailsTransitionHelper transitionHelper;
    View emptyView;
    private GridView gridView;
    /**
     * URIs for the current share. They are cleared when request code 1 comes back in
     * onActivityResult(int, int, Intent), or when preparing the files fails.
     */
    private ArrayList<Uri> pendingShareUris = new ArrayList<>();
    private ActionMode actionMode = null;


    /**
     * Callback the hosting activity implements; deleteImages calls it after removing pictures.
     */
    public interface GalleryItemProvider {
        void onImagesDeleted();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the activity, rather than later when
            // deleteImages calls itemProvider.
            itemProvider = (GalleryFragment.GalleryItemProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GalleryItemProvider");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // itemProvider is null from here until onAttach(Activity) runs again.
        itemProvider = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getDimension returns pixels for the current screen density, truncated to int for
        // setColumnWidth.
        int colWidth = (int) getResources().getDimension(R.dimen.galleryview_col_width);
        ImageAdapter adapter = new ImageAdapter(getActivity(), items);
        emptyView = rootView.findViewById(R.id.noImage);
        // Hidden until updateEmptyView decides from the loaded items, so it does not show before
        // the first load.
        emptyView.setVisibility(View.INVISIBLE);

        gridView = (GridView) rootView.findViewById(R.id.picsContainer);
        gridView.setColumnWidth(colWidth);

        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setSelector(R.drawable.rowselector);
        // The adapter must be set before loadImages runs, since refreshGrid casts
        // gridView.getAdapter() to ImageAdapter.
        gridView.setAdapter(adapter);

        setupGridListeners();
        logDebug("onActivityCreated");
        loadImages();
        transitionHelper = new DetailsTransitionHelper();
        // Registers a receiver tied to this grid; onDestroyView unregisters it, so the two calls
        // must stay paired.
        transitionHelper.registerPositionReceiver(getActivity(), gridView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        transitionHelper.unregisterPositionReceiver(getActivity());
    }

    @Override
    public void onResume() {
        logDebug("onResume");
        super.onResume();
        // Reloads on every resume; the row-count check in loadImages skips rebuilding when the
        // count is unchanged.
        loadImages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the share chooser started in shareSelectedImages; once it returns, the
        // prepared URIs are no longer needed.
        if (requestCode == 1) {
            if (pendingShareUris != null)
                pendingShareUris.clear();
        }
    }

    private void setupGridListeners() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent i = new Intent(getActivity(), DetailsActivity.class);
                // position indexes items, since the adapter was built over that list; the caller
                // constant tells DetailsActivity which screen opened it.
                i.putExtra("com.eldanor.lockscreenobserver.LIST_ITEM_BO", position);
                i.putExtra("com.eldanor.lockscreenobserver.LIST_ITEM_CALLER", DetailsActivity.CALLER_GALLERY);
                //start detailscontainer activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //setup return transition before starting detailscontainer activity
                    transitionHelper.setupFragmentTransition(GalleryFragment.this, gridView);
                    View imageView = v.findViewById(R.id.template_pics_imageview);
                    if (imageView != null) { //since we cannot guarantee the view to be found, we must handle this situation
                        // Pairs the thumbnail with the event id as its transition name, so the
                        // shared-element animation starts from this cell.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), Pair.create(
                                imageView, String.valueOf(items.get(position).getId())));
                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                } else {
                    startActivity(i);
                }
            }
        });


        // With CHOICE_MODE_MULTIPLE_MODAL, a long press starts an ActionMode that is driven by
        // this listener.
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context_menu, menu);
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_delete:
                        List<LoginEvent> pics = getCheckedItems();
                        // Checked items are read before the mode is finished, because finishing
                        // the mode clears the grid's checked positions.
                        deleteImages(pics);
                        mode.finish();
                        return true;
                    case R.id.action_share:
                        actionMode = mode;
                        // Without permission yet, sharing resumes in onRequestPermissionsResult(int, String[], int[]) using
                        // the saved actionMode.
                        if (PermissionHelper.requestStoragePermission(GalleryFragment.this)) {
                            shareSelectedImages(mode);
                            return true;
                        } else
                            return false;
                    case R.id.action_select_all:
                        // Toggles: if any cell is unchecked, every cell is checked; otherwise
                        // every cell is cleared. With 5 cells and 3 checked, count 3 < 5 makes
                        // state true; with 5 of 5 checked, state stays false. An empty grid gives
                        // 0 == 0 and nothing changes.
                        boolean state = false;
                        int count = 0;
                        for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
                            if (gridView.isItemChecked(i))
                                count++;
                        }
                        if (count < gridView.getAdapter().getCount())
                            state = true;

                        for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
                            gridView.setItemChecked(i, state);
                        }
                        return false;
                    case R.id.action_cancel:
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });

    }

    /**
     * Runs each checked picture through ImageManager.prepareForShare with the saved rotation. It
     * wraps the result in a FileProvider URI, using GenericFileProvider's class name as the
     * authority, and sends one or many URIs to a chooser. Pictures whose file is gone are counted
     * in missed rather than shared.
     */
    private void shareSelectedImages(ActionMode mode) {
        Intent shareIntent = null;
        int missed = 0;
        try {
            //get selected pictures
            List<LoginEvent> loginEvents = getCheckedItems();

            //get image rotation in order to fix orientation if needed
            int rotation = AppPreferences.getInstance().getPictureRotation(getActivity());

            //share operation: prepare file, get uri of file
            for (LoginEvent entry : loginEvents) {
                if (!ImageManager.getInstance().fileExists(entry.getPicPath())) {
                    missed++;
                    continue;
                }
                File origFile = new File(entry.getPicPath());
                File preparedFile = ImageManager
                        .getInstance()
                        .prepareForShare(rotation, origFile, getActivity());
                Uri uriToImage = FileProvider.getUriForFile(
                        getActivity(),
                        GenericFileProvider.class.getName(),
                        preparedFile);
                pendingShareUris.add(uriToImage);
            }
            shareIntent = new Intent();

            // More than one URI needs ACTION_SEND_MULTIPLE with an ArrayList extra; exactly one
            // uses ACTION_SEND with a single stream extra.
            if (pendingShareUris.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pendingShareUris);
            } else if (pendingShareUris.size() == 1) {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, pendingShareUris.get(0));
            } else {
                // Nothing to share. The return still passes through finally, so the not-found
                // toast below is shown; for example, 2 selected pictures that are both missing
                // give missed 2 and an empty list.
                if (mode != null)
                    mode.finish();
                return;
            }

            shareIntent.setType("image/*");
            // Request code 1 is matched in onActivityResult to empty pendingShareUris.
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), 1);

            //analytics
            ImageManager.getInstance().trackEvent(
                    getActivity(),
                    AnalyticsEvent.SHARED_IMAGE.getLabel(),
                    AnalyticsEvent.SHARED_IMAGE.getLabel());

        } catch (IOException io) {
            Log.e("FragmentGallery", "share intent: " + io.getLocalizedMessage(), io);
            pendingShareUris.clear();
        } finally {
            // Warns only when nothing could be shared: missed 1 shows the single-image text, and
            // missed 3 replaces %s in the plural text with "3". If one of three files exists, one
            // URI is shared and no toast appears.
            if (pendingShareUris.size() == 0 && missed == 1) {
                Toast.makeText(getActivity(), R.string.help_image_not_found, Toast.LENGTH_LONG).show();
            } else if (pendingShareUris.size() == 0 && missed > 1) {
                String errorMsg = String.valueOf(missed);
                errorMsg = getResources().getString(R.string.help_images_not_found).replace("%s", errorMsg);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
        // Reached only when the try block did not return, whether after starting the chooser or
        // after an IOException.
        mode.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionHelper.STORAGE_REQUEST_CODE) {
            // Received permission result for sharing photos
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                if (actionMode != null)
                    shareSelectedImages(actionMode);
            } else {
                //permission denied
                if (actionMode != null)
                    actionMode.finish();
            }
        }
    }

    private List<LoginEvent> getCheckedItems() {
        List<LoginEvent> checkedItems = new ArrayList<>();
        // The array can keep positions whose value is false after a cell is unchecked, so only
        // true entries are taken; keys are adapter positions.
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    LoginEvent item = (LoginEvent) gridView.getAdapter().getItem(checked.keyAt(i));
                    checkedItems.add(item);
                }
            }
        }
        return checkedItems;
    }

    /**
     * Removes each picture through ImageManager and logs one analytics event for the whole batch,
     * then asks the activity to refresh.
     */
    private void deleteImages(List<LoginEvent> deleteItems) {
        for (int i = 0; i < deleteItems.size(); i++) {
            LoginEvent item = deleteItems.get(i);
            ImageManager.getInstance().removePicture(item, getActivity());
        }

        //analytics
        ImageManager.getInstance().trackEvent(getActivity(),
                AnalyticsEvent.DELETE_IMAGE.getLabel(),
                AnalyticsEvent.DELETE_IMAGE.getLabel());
        itemProvider.onImagesDeleted();//notify activity for refreshing
    }

    /**
     * Call after items changes, so the adapter redraws and the empty view matches the new size.
     */
    protected void refreshGrid() {
        ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads all rows and rebuilds items only when the row count differs from lastCursorCount. On
     * an empty table the first call finds 0 == 0, returns early and just shows the empty view.
     */
    protected void loadImages() {
        LoginEventDao dao = null;
        Cursor c = null;
        try {
            dao = new LoginEventDao(getActivity());
            dao.openReadable();
            c = dao.queryAll();
            if (c.getCount() == lastCursorCount) { //if no new item, skip loading
                logDebug("refreshFragment, lastCursorCount: " + lastCursorCount);
                updateEmptyView();
                return;
            }
            lastCursorCount = c.getCount();
            items.clear();
            while (c.moveToNext()) {
                LoginEvent bo = new LoginEvent(c);
                // Inserting at 0 reverses cursor order, so the last row returned appears first in
                // the grid.
                items.add(0, bo);
            }
        } catch (SQLException sql) {
            // On a database error the cursor and dao are still closed in finally, and refreshGrid
            // still runs with whatever items holds.
            Log.w(this.getClass().getSimpleName(), sql.getLocalizedMessage(), sql);
        } finally {
            if (c != null)
                c.close();
            if (dao != null)
                dao.close();
        }
        refreshGrid();
    }

    /**
     * Receives debug messages but writes nothing, so the calls above have no effect.
     */
    private void logDebug(String message) {
    }
}
