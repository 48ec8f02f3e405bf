/*
 * Builds a flat list of date headers and picture groups from the login-event table and shows it in
 * a ListView. loadItems walks the cursor once and groups consecutive events by their failed count
 * and day. It prepends each new group, so later rows end up on top, and inserts headers between
 * days. Tapping a group opens DetailsActivity with its list position, using the first thumbnail as
 * a shared element where supported.
 */
package com.eldanor.lockscreenobserver;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldanor.lockscreenobserver.listitems.DateHeaderItem;
import com.eldanor.lockscreenobserver.listitems.ImageGroupItem;
import com.eldanor.lockscreenobserver.listitems.ListItem;
import com.eldanor.lockscreenobserver.listitems.ListItemAdapter;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.DetailsTransitionHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageListFragment extends Fragment {

    /**
     * Static and shared with ListItemAdapter; holds DateHeaderItem and ImageGroupItem entries in
     * display order.
     */
    protected static final List<ListItem> items = new ArrayList<>();

    /**
     * Separate from GalleryFragment's counter; loadItems skips rebuilding while the row count
     * equals this value.
     */
    private static Integer lastCursorCount = 0;

    View rootView;
    DetailsTransitionHelper transitionHelper;
    View emptyView;
    ListView listView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListItemAdapter adapter = new ListItemAdapter(getActivity(), items);
        emptyView = rootView.findViewById(R.id.noImage);
        emptyView.setVisibility(View.INVISIBLE);

        listView = (ListView) rootView.findViewById(R.id.ListContainer);
        listView.setAdapter(adapter);

        setupListListeners();
        loadItems();
        transitionHelper = new DetailsTransitionHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupListListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ListItem item = items.get(position);
                // Headers are not openable; only group rows start DetailsActivity, and the
                // position passed counts headers too.
                if (item instanceof DateHeaderItem)
                    return;

                Intent i = new Intent(getActivity(), DetailsActivity.class);
                i.putExtra("com.eldanor.lockscreenobserver.LIST_ITEM_BO", position);
                i.putExtra("com.eldanor.lockscreenobserver.LIST_ITEM_CALLER", DetailsActivity.CALLER_LIST);
                //start detailscontainer activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View imageView = null;
                    // Uses the first child of the thumbnail row as the shared element, with the
                    // transition name already set on that view.
                    LinearLayout container = (LinearLayout) v.findViewById(R.id.thumbContainer);
                    if (container != null) {
                        imageView = container.getChildAt(0);
                    }
                    if (imageView != null) {//since we cannot guarantee the view to be found, we must handle this situation
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), Pair.create(
                                imageView, imageView.getTransitionName()));
                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                } else {
                    startActivity(i);
                }
            }
        });
    }

    protected void refreshList() {
        ListItemAdapter adapter = (ListItemAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Uses the same row-count shortcut as GalleryFragment; when the count has changed, items is
     * rebuilt from scratch.
     */
    protected void loadItems() {
        LoginEventDao dao = null;
        Cursor c = null;
        try {
            dao = new LoginEventDao(getActivity());
            dao.openReadable();
            c = dao.queryAll();
            if (c.getCount() == lastCursorCount) { //if no new item, skip loading
                updateEmptyView();
                return;
            }
            // -1 marks that there is no previous row; neither side of the grouping test can then
            // let the first row join, so it always starts a new group.
            int failedCount = -1;
            String nextDayEvent = null;
            lastCursorCount = c.getCount();
            items.clear();
            ImageGroupItem group = null;

            while (c.moveToNext()) {
                LoginEvent bo = new LoginEvent(c);
                // getFailed returns text; a non-numeric value throws NumberFormatException, which
                // is caught below like a database error.
                int currentFailed = Integer.parseInt(bo.getFailed());
                String currentDateTime = bo.getDateText();

                //if this item's failed count continues the previous item's sequence, it may belong to the
                //previous group; otherwise we start a new group
                if ((currentFailed > failedCount && failedCount > 0) || (currentFailed == 0 && failedCount != 0)) {
                    //if lastItem & current are part of same day (consecutive), we continue adding items to previous group
                    if ((nextDayEvent != null) && (nextDayEvent.compareTo(currentDateTime) == 0)) {
                        //find previous group
                        if (group == null) {
                            for (ListItem item : items) {
                                if (item instanceof ImageGroupItem) {
                                    group = (ImageGroupItem) item;
                                    break;
                                }
                            }
                        }
                    } else {
                        group = new ImageGroupItem(getActivity());
                        items.add(0, group);
                    }
                } else {
                    group = new ImageGroupItem(getActivity());
                    items.add(0, group);
                }

                // A row joins the current group only if its date text equals the previous row's
                // and either its failed count rises from a positive previous count or it drops to
                // 0 from a non-zero one. Any other row gets a new group at index 0. Example:
                // failed 1, 2, 0 on one day share one group, and a following 1 starts a new group
                // because the previous count is 0.
                group.addEvent(bo);

                //insert a date header for the previous day if the new item has a new day
                if ((nextDayEvent != null) && (nextDayEvent.compareTo(currentDateTime) != 0)) {
                    DateHeaderItem header = new DateHeaderItem(nextDayEvent);
                    // Index 1 is just below the group added at 0 for the new day, so the previous
                    // day's header sits above that day's groups. Example: a row on day A, then one
                    // on day B, gives [B group, A header, A group] before the final header.
                    items.add(1, header);
                }

                //if last item of db, insert date separator
                if (c.getPosition() == (c.getCount() - 1)) {
                    //if theres a date header item with the same date (day), we remove it since another
                    //most recent event with same date no need for this
                    for (ListItem item : items) {
                        if (item instanceof DateHeaderItem) {
                            if (((DateHeaderItem) item).getDateText().equalsIgnoreCase(bo.getDateText())) {
                                items.remove(item);
                                break;
                            }
                        }
                    }
                    // The newest day's header goes at index 0, since headers are otherwise added
                    // only for the day before a change. With a single row, the list ends as
                    // [header, group].
                    DateHeaderItem header = new DateHeaderItem(bo.getDateText());
                    items.add(0, header);
                }

                // Carries the previous row's values into the next iteration's grouping and header
                // checks.
                failedCount = currentFailed;
                nextDayEvent = currentDateTime;
            }

        } catch (Exception e) {
            // Any exception, including a parse failure, is only logged; refreshList still runs
            // with whatever items holds.
            Log.w(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } finally {
            if (c != null)
                c.close();
            if (dao != null)
                dao.close();
        }
        refreshList();
    }
}
