/*
 * Robolectric test of the list tab. It stores events on two days and checks how the fragment
 * groups them into ImageListFragment.items: newest day first, each day under a date header, with
 * consecutive failures in one group. It also checks that tapping a group opens DetailsActivity on
 * that group's events, while tapping a header opens nothing.
 */
package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eldanor.lockscreenobserver.listitems.DateHeaderItem;
import com.eldanor.lockscreenobserver.listitems.ImageGroupItem;
import com.eldanor.lockscreenobserver.listitems.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ImageListFragmentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets statics such as ImageListFragment.items, which the assertions read directly.
        TestData.resetStatics();
    }

    private long at(int day, int minute) {
        // A timestamp on the given day of a fixed month at 10 o'clock plus the given minutes, so
        // the events of one day are a minute apart.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, 10, minute, 0);
        return calendar.getTimeInMillis();
    }

    private int size(ListItem item) {
        // Throws ClassCastException if the item is a date header rather than a group.
        return ((ImageGroupItem) item).getEvents().size();
    }

    @Test
    public void groupsRunsOfFailuresUnderDayHeadersAndOpensAGroup() throws Exception {
        // 10 March: 1, 2, 3 wrong PINs, then the right one; 11 March: two single wrong PINs
        int[] failed = {1, 2, 3, 0};
        // Failure counts 1, 2, 3 and then 0 on one day. The expected result below is a single
        // group of four, so the 0 closes the run instead of starting a new group.
        for (int i = 0; i < failed.length; i++)
            TestData.addEvent(app, failed[i], at(10, i), null);
        TestData.addEvent(app, 1, at(11, 0), null);
        // Two separate single failures give two groups of one each, so a count that goes back to 1
        // starts a new group.
        TestData.addEvent(app, 1, at(11, 1), null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.ListContainer);
        // Two headers and three groups make five rows.
        TestData.waitFor(() -> list.getChildCount() == 5);

        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(day.format(at(11, 0)), ((DateHeaderItem) ImageListFragment.items.get(0)).getDateText());
        assertEquals(1, size(ImageListFragment.items.get(1)));
        assertEquals(1, size(ImageListFragment.items.get(2)));
        assertEquals(day.format(at(10, 0)), ((DateHeaderItem) ImageListFragment.items.get(3)).getDateText());
        assertEquals(4, size(ImageListFragment.items.get(4)));

        // Row 4 is the group of four events; the intent marks the list as its caller.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.CALLER_LIST,
                intent.getIntExtra("com.eldanor.lockscreenobserver.LIST_ITEM_CALLER", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ViewPager pager = details.findViewById(R.id.detailsPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The details pager holds only that group's events and opens on its first one.
        assertEquals(0, pager.getCurrentItem());

        // Row 3 is a date header, so a tap on it starts no activity.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
