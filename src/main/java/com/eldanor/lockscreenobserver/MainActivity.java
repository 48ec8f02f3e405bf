/*
 * Hosts three pages (overview, gallery, image list) in a ViewPager tied to a TabLayout, shows an
 * optional banner ad, and coordinates data refreshes. onCreate builds the pager, tabs and ad
 * views, starts a background widget refresh, registers with the application and counts launches.
 * Fragments report themselves through onAttachFragment into fields, which onResume and
 * onImagesDeleted then use to refresh or reload their data. The static adHidden flag is shared by
 * every instance in the process: hideAd sets it and onDestroy clears it. Ads are requested only
 * once the stored launch count reaches 5.
 */
package com.eldanor.lockscreenobserver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.ImageManager;
import com.eldanor.lockscreenobserver.utils.PermissionHelper;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithCounter;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithPhoto;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener, GalleryFragment.GalleryItemProvider {

    /**
     * Static, so a dismissed ad stays dismissed for any new instance until onDestroy resets it;
     * because onDestroy also runs on a configuration change such as rotation, the ad is requested
     * again afterwards.
     */
    private static boolean adHidden = false;
    private AdView adView;
    private View adContainer, closeAdButton;
    /**
     * Holds the primary fragment that onResume uses for screen tracking.
     */
    TabsPagerAdapter pagerAdapter;
    ViewPager pager;
    /**
     * These three are null until onAttachFragment sees a fragment of the matching type, and each
     * refresh path checks for null and isAdded() before use.
     */
    private GalleryFragment galleryFragment;
    private ImageListFragment listFragment;
    private OverviewFragment overviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // create the three tabs...
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter must be set before setupWithViewPager, since the tabs take their titles from
        // the adapter's getPageTitle.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        // The ad listener in loadAd uses these views, so they must be looked up before loadAd
        // runs.
        adContainer = findViewById(R.id.adContainer);
        adView = (AdView) findViewById(R.id.adView);
        closeAdButton = findViewById(R.id.btnCloseAd);
        // loadAd reads the launch count before it is incremented below, so a stored count of 4
        // skips the ad and is raised to 5, and the ad is first requested on the next onCreate.
        loadAd();

        // refresh widgets...
        startWidgetRefreshThread();

        // register this screen with the application
        if(getApplication() != null && getApplication() instanceof GlobalApplication) {
            ((GlobalApplication) getApplication()).registerMainActivity(this);
        }

        // increment the number of app launches
        if(savedInstanceState == null)
            AppPreferences.getInstance().incrementLaunchCount(this);
    }

    // start a thread to refresh widgets...
    private void startWidgetRefreshThread() {
        // The refresh runs off the UI thread, and nothing waits for it or joins it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshWidgets();
            }
        }).start();
    }

    /**
     * Dismisses the notification kept in preferences, then updates both widget types.
     */
    private void refreshWidgets() {
        AppPreferences.getInstance().dismissNotification(this);
        WidgetProviderWithPhoto.refresh(this);
        WidgetProviderWithCounter.refresh(this);
    }

    /**
     * Static so the pager adapter can use it without an activity instance; any fragment type other
     * than the three known ones gives "?".
     */
    public static String getFragmentTitle(Fragment f, Context c) {
        String result = "?";
        if (f instanceof OverviewFragment) {
            result = c.getText(R.string.screen_overview).toString();
        } else if (f instanceof GalleryFragment) {
            result = c.getText(R.string.screen_gallery).toString();
        } else if (f instanceof ImageListFragment) {
            result = c.getText(R.string.screen_list).toString();
        }
        return result;
    }


    @Override
    protected void onResume() {
        // Only the hidden flag and a non-null view are checked, so resume is called even if no ad
        // has loaded yet.
        if (isAdVisible())
            adView.resume();

        // The current fragment stays null until the adapter's setPrimaryItem() has recorded one. In that case
        // no screen is tracked here, and the adapter tracks it instead.
        if (pagerAdapter.getCurrentFragment() != null)
            ImageManager.getInstance().trackScreen(this, getFragmentTitle(pagerAdapter.getCurrentFragment(), this));

        // force a refresh of the data sets when one was requested
        if (AppPreferences.getInstance().isForceRefreshEnabled(this)) {
            // refreshDataSet catches its own exceptions, so the flag is always cleared
            // afterwards. Only fragments already registered through onAttachFragment(Fragment) are refreshed.
            refreshDataSet();
            AppPreferences.getInstance().setForceRefreshEnabled(false, this);
        }

        // The superclass call comes after the tracking and refresh steps rather than first.
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onCreate already refreshes on first start, so this covers returning to an activity that
        // was stopped but not recreated.
        startWidgetRefreshThread();
    }

    @Override
    public void onPause() {

        if (isAdVisible())
            adView.pause();

        // isFinishing separates a real close from simply going to the background, so the
        // last-visit time and deletion of shared files happen only on close.
        if (isFinishing()) {
            AppPreferences.getInstance().updateLastVisit(getBaseContext());

            // delete shared images only when we are closing the app.
            if (PermissionHelper.hasStoragePermission(this))
                ImageManager.getInstance().deleteSharedFiles();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is detached from its parent and emptied before destroy.
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);

            adView.removeAllViews();
            adView.destroy();
        }

        // Clearing the static flag lets the next created instance load an ad again.
        adHidden = false;
        super.onDestroy();
    }

    /**
     * True when the view exists and the user has not dismissed it; whether an ad has actually
     * loaded is not checked.
     */
    private boolean isAdVisible() {
        return adView != null && !adHidden;
    }

    private void loadAd() {

        // Dismissed earlier in this process, so no request is made.
        if (adHidden)
            return;

        // Below five recorded launches no listener is attached and no request is sent.
        if (AppPreferences.getInstance().getLaunchCount(this) < 5)
            return;

        // Failure hides the container and close button; success shows both and slides them in.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.setVisibility(View.GONE);
                closeAdButton.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                ImageManager.getInstance().trackAdClicked(MainActivity.this);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
                closeAdButton.setVisibility(View.VISIBLE);

                // The same Animation instance is started on both views so they move together.
                Animation slideInFromBottom = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_from_bottom);
                adContainer.startAnimation(slideInFromBottom);
                closeAdButton.startAnimation(slideInFromBottom);
            }
        });

        // Network extras passing the same hex colour string for the background, top background and
        // border.
        Bundle extras = new Bundle();
        extras.putString("color_bg", "FFFFFF");
        extras.putString("color_bg_top", "FFFFFF");
        extras.putString("color_border", "FFFFFF");
        AdMobExtras admobExtras = new AdMobExtras(extras);

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(admobExtras).build();
        trackEvent("load Ad");
        adView.loadAd(adRequest);
    }

    /**
     * Sets the shared flag so loadAd, onResume and onPause skip the ad from now until onDestroy,
     * then animates it away and records the dismissal.
     */
    @SuppressWarnings("unused")
    public void hideAd(View view) {
        adHidden = true;
        animateAdOut();
        ImageManager.getInstance().trackAdCancelled(this);
    }

    private void trackEvent(String s) {
    }

    /**
     * The views are set to GONE straight away and the slide-out plays over them; the ad view is
     * paused and destroyed only when the animation ends.
     */
    void animateAdOut() {

        Animation slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        slideOutToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (adView != null) {
                    adView.pause();
                    adView.destroy();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        adContainer.setVisibility(View.GONE);
        adContainer.startAnimation(slideOutToBottom);

        closeAdButton.setVisibility(View.GONE);
        closeAdButton.startAnimation(slideOutToBottom);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings and About open their own activities; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_about_app) {
            Intent i = new Intent(this, AboutAppActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called through ActionBar.TabListener and moves the pager to the tab's index; the TabLayout
     * wired in onCreate keeps itself in sync on its own.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Exactly three pages. The order in getItem(int) must match the titles in getPageTitle(int), and the count
     * returned by getCount() must stay 3.
     */
    public static class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Null until the first setPrimaryItem, after which it holds the page object the pager last
         * made primary.
         */
        Fragment currentFragment = null;
        Activity activity;

        public TabsPagerAdapter(FragmentManager fragmentManager, Activity activity) {
            super(fragmentManager);
            this.activity = activity;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // check if we need to track ScreenShow action.
            if (currentFragment != object) {

                currentFragment = (Fragment) object;
                if (currentFragment != null) {
                    ImageManager.getInstance().trackScreen(activity, getFragmentTitle(currentFragment, activity));
                }
            }
            // The superclass still runs on every call, changed or not.
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * Each call builds a new fragment; index 0 is the overview, 1 the gallery, and 2 or any
         * other value the image list.
         */
        @Override
        public Fragment getItem(int i) {

            switch (i) {
                case 0:
                    return new OverviewFragment();
                case 1:
                    return new GalleryFragment();
                case 2:
                default:
                    return new ImageListFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Any position outside 0 to 2 gives an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String result = "";
            if (position == 0)
                result = this.activity.getString(R.string.tab_overview);
            else if (position == 1)
                result = this.activity.getString(R.string.tab_gallery);
            else if (position == 2)
                result = this.activity.getString(R.string.tab_list);

            return result;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Each matching type overwrites its field, so after recreation the fields point to the
        // newest attached instances.
        if (fragment instanceof GalleryFragment)
            galleryFragment = (GalleryFragment)fragment;
        else if (fragment instanceof ImageListFragment)
            listFragment = (ImageListFragment) fragment;
        else if (fragment instanceof OverviewFragment)
            overviewFragment = (OverviewFragment) fragment;

        super.onAttachFragment(fragment);
    }

    /**
     * Refreshes the data sets of the attached fragments.
     */
    private void refreshDataSet() {

        // Each fragment has its own try block, so an exception in one is logged and the other two
        // are still refreshed.
        try {
            if (galleryFragment != null && galleryFragment.isAdded())
                galleryFragment.refreshGrid();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "refreshDataSet(): " + e.getLocalizedMessage(), e);
        }

        try {
            if (listFragment != null && listFragment.isAdded())
                listFragment.refreshList();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "refreshDataSet(): " + e.getLocalizedMessage(), e);
        }

        try {
            if (overviewFragment != null && overviewFragment.isAdded())
                overviewFragment.loadData();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "refreshDataSet(): " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reloads the items of the attached fragments.
     */
    @Override
    public void onImagesDeleted() {
        // As in refreshDataSet, each fragment is handled separately. The gallery and list reload
        // their items, while the overview only refreshes.
        try {
            if (galleryFragment != null && galleryFragment.isAdded())
                galleryFragment.loadImages();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "onImagesDeleted(): " + e.getLocalizedMessage(), e);
        }

        try {
            if (listFragment != null && listFragment.isAdded())
                listFragment.loadItems();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "onImagesDeleted(): " + e.getLocalizedMessage(), e);
        }

        try {
            if (overviewFragment != null && overviewFragment.isAdded())
                overviewFragment.loadData();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "onImagesDeleted(): " + e.getLocalizedMessage(), e);
        }
    }
}
