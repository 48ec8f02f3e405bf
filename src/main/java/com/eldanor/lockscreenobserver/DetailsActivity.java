/*
 * Shows a swipeable pager of full pictures for one list of login events. onCreate reads a position
 * and a caller from the intent, copies either the tapped group's events or every gallery event
 * into its own list, and then builds the pager with that size. Each page fragment fetches its
 * event from the activity by page index, loads the picture and starts the postponed enter
 * transition just before the first draw. Page changes go to the static selectedPosition.
 */
package com.eldanor.lockscreenobserver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.listitems.ImageGroupItem;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.utils.BitmapLoaderTask;
import com.eldanor.lockscreenobserver.utils.DetailsTransitionHelper;
import com.eldanor.lockscreenobserver.utils.LocationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the pictures of the gallery (all events, starting at the tapped one) or of the
 * tapped list group.
 */
public class DetailsActivity extends AppCompatActivity {

    public static final int CALLER_GALLERY = 1;
    public static final int CALLER_LIST = 2;

    /**
     * The page the user moved to, or -1 when no page change happened since the last reset.
     */
    public static int selectedPosition = -1;

    private final DetailsTransitionHelper transitionHelper = new DetailsTransitionHelper();
    /**
     * The events of the pages, in page order; filled once in onCreate before the adapter is built,
     * because the adapter keeps its count fixed.
     */
    private final List<LoginEvent> events = new ArrayList<>();

    /**
     * Puts selectedPosition back to -1, so a later read sees no change until the pager moves
     * again.
     */
    public static void resetSelectedPosition() {
        selectedPosition = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // For a list caller the position indexes ImageListFragment.items and must point at an
        // ImageGroupItem, or the cast fails; for any other caller it indexes GalleryFragment.items
        // and is also the first page shown.
        int position = getIntent().getIntExtra("com.eldanor.lockscreenobserver.LIST_ITEM_BO", 0);
        final int caller = getIntent().getIntExtra("com.eldanor.lockscreenobserver.LIST_ITEM_CALLER", CALLER_GALLERY);
        int startPage = 0;
        if (caller == CALLER_LIST) {
            events.addAll(((ImageGroupItem) ImageListFragment.items.get(position)).getEvents());
        } else {
            events.addAll(GalleryFragment.items);
            startPage = position;
        }

        // Example: a gallery of 12 events tapped at 4 gives 12 pages opening at page 4, while a
        // tapped group of 3 events gives 3 pages opening at page 0.
        DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(), events.size());
        ViewPager pager = (ViewPager) findViewById(R.id.detailsPager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(startPage);
        transitionHelper.setupActivityTransition(this, pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // An index into this activity's events, so for a list caller it counts within the
                // group, not the whole list.
                selectedPosition = position;
                // only the gallery grid follows the pages
                if (caller == CALLER_GALLERY)
                    transitionHelper.sendPositionBroadcast(DetailsActivity.this, position);
            }
        });
    }

    LoginEvent getEvent(int page) {
        return events.get(page);
    }

    /**
     * Each page is a new DetailsFragment that carries only its page index, so a page rebuilt from
     * saved state looks its event up again through the activity.
     */
    public static class DetailsPagerAdapter extends FragmentStatePagerAdapter {

        private final int count;
        private Fragment currentFragment;

        DetailsPagerAdapter(FragmentManager fragmentManager, int count) {
            super(fragmentManager);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("page", position);
            DetailsFragment fragment = new DetailsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this for the page it shows, so currentFragment follows swipes; it
            // stays null until the first call.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * One picture with its date, time, attempts and address; a tap on the address opens it in
     * maps.
     */
    public static class DetailsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_details, container, false);
            final LoginEvent event = ((DetailsActivity) getActivity()).getEvent(getArguments().getInt("page"));

            final ImageView image = (ImageView) view.findViewById(R.id.detailImage);
            // The event id as transition name matches the one the grid cell and a group's first
            // thumbnail get, which pairs the shared element.
            ViewCompat.setTransitionName(image, String.valueOf(event.getId()));
            new BitmapLoaderTask(getActivity(), image, BitmapLoaderTask.ImageType.OVERVIEW)
                    .execute(event.getPicPath());
            image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first makes the transition start only once, on the
                    // image's first pre-draw pass.
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                    getActivity().supportStartPostponedEnterTransition();
                    return true;
                }
            });

            ((TextView) view.findViewById(R.id.detailDate)).setText(event.getDateText() + ", " + event.getTime());
            // A failed count of "0" shows the right-PIN text; any other value follows the
            // wrong-PIN text, so "3" gives that text plus 3, and null adds nothing.
            String attempts = "0".equals(event.getFailed()) ? getString(R.string.wrong_pin_0)
                    : getString(R.string.wrong_pin_x) + (event.getFailed() != null ? event.getFailed() : "");
            ((TextView) view.findViewById(R.id.detailAttempts)).setText(attempts);

            TextView address = (TextView) view.findViewById(R.id.detailAddress);
            address.setText(event.getAddress());
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationHelper.getInstance().openInMaps(event, getActivity());
                }
            });
            return view;
        }
    }
}
