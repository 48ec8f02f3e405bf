/*
 * Robolectric tests for the gallery tab of MainActivity. Each test stores events, opens the
 * gallery page and drives the grid through taps, checked items and the modal action mode. Cells
 * are read from the grid's adapter, so assertions see the data as it is after each action. The
 * tests cover deletion, sharing through GenericFileProvider, select-all and the hand-off to
 * DetailsActivity with its page broadcast. They also check that recreating the activity leaves the
 * same number of position receivers.
 */
package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.utils.GenericFileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    private Application app;
    /**
     * Kept as a field so a test can recreate the same activity later.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics such as DetailsActivity.selectedPosition and ImageListFragment.items can outlive
        // a single test, so they are reset before each one.
        TestData.resetStatics();
    }

    private void showGallery(int events) throws Exception {
        // Event i gets a failed count of i and a time (events - i) seconds before now. With events
        // = 3: i=1 at now-2000 ms, i=2 at now-1000 ms and i=3 at now, so the highest count is the
        // newest event.
        for (int i = 1; i <= events; i++)
            TestData.addEvent(app, i, System.currentTimeMillis() - 1000 * (events - i), null);
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Runs the main-looper tasks that the page change posted, so the gallery fragment creates
        // its views.
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.picsContainer);
        // The grid fills asynchronously, so the test waits until it has one child view per event.
        TestData.waitFor(() -> grid.getChildCount() == events);
    }

    private LoginEvent cell(int position) {
        // Reads the live adapter, so after a delete the same position can hold a different event.
        return (LoginEvent) grid.getAdapter().getItem(position);
    }

    /** Clicks an item of the action mode that checking cells started. */
    private void clickAction(int id) throws Exception {
        // Reaches private AbsListView fields to call the action-mode callback directly, without
        // showing the menu. mChoiceActionMode is only set once setItemChecked has started the
        // modal mode, so each caller checks cells first.
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callback.setAccessible(true);
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        ((ActionMode.Callback) callback.get(grid)).onActionItemClicked((ActionMode) mode.get(grid), new RoboMenuItem(id));
    }

    @Test
    public void showsOneCellPerEventNewestFirstOrTheEmptyView() throws Exception {
        showGallery(3);

        assertEquals(3, grid.getAdapter().getCount());
        // Newest first: the event with three failures, added last, is at position 0.
        assertEquals("3", cell(0).getFailed());
        assertEquals("1", cell(2).getFailed());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noImage).getVisibility());
        // The cell's image carries the event id as its transition name, which links it to the
        // details screen.
        assertEquals(String.valueOf(cell(0).getId()),
                grid.getChildAt(0).findViewById(R.id.template_pics_imageview).getTransitionName());
    }

    @Test
    public void emptyGalleryShowsTheEmptyView() throws Exception {
        showGallery(0);

        // The empty view is a sibling of the grid, so it is found through the grid's parent.
        View empty = ((View) grid.getParent()).findViewById(R.id.noImage);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void tapOpensDetailsOnThatEventAndPageChangesAreBroadcast() throws Exception {
        showGallery(3);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ViewPager pager = details.findViewById(R.id.detailsPager);
        // The pager opens at the position that was tapped.
        assertEquals(1, pager.getCurrentItem());
        // Position 1 is the event with two failures, so the attempts label ends in "2".
        assertEquals(app.getString(R.string.wrong_pin_x) + "2",
                ((TextView) ((DetailsActivity.DetailsPagerAdapter) pager.getAdapter()).getCurrentFragment()
                        .getView().findViewById(R.id.detailAttempts)).getText().toString());

        // An array lets the anonymous receiver write the result; -1 stays there if no broadcast
        // arrives.
        final int[] broadcast = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                broadcast[0] = i.getIntExtra("POSITION", -1);
            }
        }, new IntentFilter("IMAGE_NAVIGATED"));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the page updates the static selected position and also broadcasts the new
        // position.
        assertEquals(2, DetailsActivity.selectedPosition);
        assertEquals(2, broadcast[0]);
    }

    @Test
    public void recreatedGalleryLeavesOnePositionReceiver() throws Exception {
        showGallery(1);
        // Reads LocalBroadcastManager's private map from action to registered receivers, so the
        // count can be compared before and after a recreate.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, List<?>> receivers = (Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(app));
        int registered = receivers.get("IMAGE_NAVIGATED").size();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // An equal count means the destroyed fragment unregistered its receiver and the new one
        // registered exactly one.
        assertEquals(registered, receivers.get("IMAGE_NAVIGATED").size());
    }

    @Test
    public void deleteRemovesCheckedPicturesAndRowsAndReloadsTabs() throws Exception {
        showGallery(3);
        // The events are captured before the delete because cell() reads positions that the delete
        // shifts.
        LoginEvent newest = cell(0), middle = cell(1);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);

        clickAction(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(newest.getPicPath()).exists());
        assertFalse(new File(middle.getPicPath()).exists());
        assertEquals(1, TestData.readAll(app).size());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("1", cell(0).getFailed());
        // ImageListFragment.items is static, so this also shows that the list tab was reloaded
        // after the delete.
        assertEquals(2, ImageListFragment.items.size()); // a day header and one group
    }

    @Test
    public void shareSendsTheCheckedPicturesThroughTheFileProvider() throws Exception {
        // Sharing asks for storage permission because the copies are written to external storage;
        // granting it here lets the share go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showGallery(3);
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);

        // No looper idle is needed here, because the chooser is started within the click.
        clickAction(R.id.action_share);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Each URI is served by GenericFileProvider, whose authority is its class name.
            assertEquals(GenericFileProvider.class.getName(), uri.getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                // The shared copies are read back with javax.imageio and checked to be 40 by 30
                // images.
                BufferedImage image = ImageIO.read(in);
                assertEquals(40, image.getWidth());
                assertEquals(30, image.getHeight());
            }
        }
    }

    @Test
    public void shareAfterAFailedPreparationSendsOnlyTheNewSelection() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showGallery(3);
        // a folder in the way of the shared copy makes its preparation fail
        new File(Environment.getExternalStorageDirectory(), "LockscreenObserver/share/" + new File(cell(1).getPicPath()).getName()).mkdirs();
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        clickAction(R.id.action_share);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grid.setItemChecked(2, true);
        clickAction(R.id.action_share);

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single ACTION_SEND, rather than ACTION_SEND_MULTIPLE, shows that only position 2 was
        // shared and the checks from the failed attempt didn't carry over.
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void shareOfMissingPictureShowsNotFoundToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showGallery(2);
        // The row stays while its file is gone, which is what triggers the not-found toast.
        new File(cell(0).getPicPath()).delete();
        grid.setItemChecked(0, true);

        clickAction(R.id.action_share);

        assertEquals(app.getString(R.string.help_image_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
    }

    @Test
    public void selectAllChecksAllThenUnchecksAll() throws Exception {
        showGallery(3);
        grid.setItemChecked(1, true);

        // With only some cells checked, select-all checks every cell; once all are checked, the
        // same action unchecks them all.
        clickAction(R.id.action_select_all);
        assertEquals(3, grid.getCheckedItemCount());

        clickAction(R.id.action_select_all);
        assertEquals(0, grid.getCheckedItemCount());
    }
}
