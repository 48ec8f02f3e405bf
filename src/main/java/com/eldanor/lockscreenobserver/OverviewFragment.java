/*
 * Drives the overview screen: a device-admin on/off switch, a camera-permission prompt, cards for
 * the last captured event and event counts, and a line chart whose time range comes from a
 * spinner. onStart calls loadData, which starts a StatsLoader and a ChartLoader with this fragment
 * as listener; their results return through onStatsLoaded and onChartLoaded, and both return early
 * once the fragment has no context or is leaving. The spinner listener is attached only from
 * onResume (posted) until onPause, so restoring its position does not start an extra tracked load.
 * While the switch's checked state is set in code, its listener is removed so that setting the
 * state does not toggle admin.
 */
package com.eldanor.lockscreenobserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.overview.OverviewStats;
import com.eldanor.lockscreenobserver.overview.OverviewPresenter;
import com.eldanor.lockscreenobserver.overview.StatsListener;
import com.eldanor.lockscreenobserver.overview.StatsLoader;
import com.eldanor.lockscreenobserver.overview.chart.ChartDateFormatter;
import com.eldanor.lockscreenobserver.overview.chart.ChartLoader;
import com.eldanor.lockscreenobserver.overview.chart.ChartRange;
import com.eldanor.lockscreenobserver.overview.chart.OverviewListener;
import com.eldanor.lockscreenobserver.utils.AdminManager;
import com.eldanor.lockscreenobserver.utils.AnalyticsEvent;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.BitmapLoaderTask;
import com.eldanor.lockscreenobserver.utils.ImageManager;
import com.eldanor.lockscreenobserver.utils.PermissionHelper;
import com.eldanor.lockscreenobserver.utils.RateAnReviewUtil;
import com.eldanor.lockscreenobserver.utils.ViewUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import java.text.DateFormat;
import java.util.Date;

public class OverviewFragment extends Fragment implements OverviewListener, StatsListener {

    private ImageView lastPicImage, newPicsImage;
    private SwitchCompat onOffSwitch;
    private TextView lastPicDate, lastPicAddress, lastPicAttempt,
            statTotal, statNew, statSince, statTotalSince;
    private AdminManager adminManager;
    private TextView requestCameraPermissionButton;
    private View permissionLayout, lastPicCard, newCard, totalCard;
    private ViewGroup ratingLayout;

    private LineChart chart;
    private View rootView;
    private Spinner durationSpinner;

    private CardClickListener cardClickListener;
    private SpinnerItemListener spinnerListener;
    private OverviewPresenter presenter;
    private SwitchCheckedListener switchListener;

    /**
     * Joins a localized label to its formatted date in the two "since" lines.
     */
    final String separator = " ";
    /**
     * Bundle key for the spinner position, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    final String chartPositionKey = "chart_position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adminManager = new AdminManager(getActivity());
        switchListener = new SwitchCheckedListener();
        // The presenter receives this fragment and later serves as the click listener of the
        // camera-permission button.
        presenter = new OverviewPresenter(this);
        cardClickListener = new CardClickListener();
        spinnerListener = new SpinnerItemListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        permissionLayout = rootView.findViewById(R.id.layoutPermission);
        // Starts hidden; updateViews in onResume decides whether the prompt is shown.
        permissionLayout.setVisibility(View.GONE);

        ratingLayout = (ViewGroup) rootView.findViewById(R.id.main_rating);

        onOffSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_on_off);
        requestCameraPermissionButton = (TextView) rootView.findViewById(R.id.button_request_cam_permission);
        lastPicDate = (TextView) rootView.findViewById(R.id.overviewLastPicDate);
        lastPicAddress = (TextView) rootView.findViewById(R.id.overviewLastPicAddress);
        lastPicAttempt = (TextView) rootView.findViewById(R.id.overviewLastPicAttempt);
        lastPicImage = (ImageView) rootView.findViewById(R.id.overviewLastPicImage);
        newPicsImage = (ImageView) rootView.findViewById(R.id.overview_pics_new);

        statTotal = (TextView) rootView.findViewById(R.id.overviewStatistikTotal);
        statNew = (TextView) rootView.findViewById(R.id.overviewStatistikNew);
        statSince = (TextView) rootView.findViewById(R.id.overviewStatistikSince);
        statTotalSince = (TextView) rootView.findViewById(R.id.overviewStatistikTotalSince);

        lastPicCard = rootView.findViewById(R.id.lastPic);
        newCard = rootView.findViewById(R.id.cardNew);
        totalCard = rootView.findViewById(R.id.cardTotal);

        chart = (LineChart) rootView.findViewById(R.id.chart);
        durationSpinner = (Spinner) rootView.findViewById(R.id.chart_duration);

        // Axes and formatter are configured once per view, before any data arrives in
        // onChartLoaded.
        setupChart(chart);

        lastPicCard.setOnClickListener(cardClickListener);
        newCard.setOnClickListener(cardClickListener);
        totalCard.setOnClickListener(cardClickListener);

        // The entry order in this array must match the positions handled by toChartRange (0 week,
        // 1 month, 2 three months, 3 total).
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.overview_chart_duration_values,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        durationSpinner.setAdapter(adapter);

        // Runs once after the first layout pass: it unregisters itself and then checks the rating
        // prompt. Any exception is reported rather than allowed to crash the screen.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    // removeOnGlobalLayoutListener exists from API 16; older devices need the
                    // deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    new RateAnReviewUtil(ratingLayout, getActivity()).checkAndShow();
                } catch (Exception e) {
                    ImageManager.getInstance().reportException(getActivity(), e);
                }
            }

        });

        if(savedInstanceState != null){
            // getInt returns 0 when the key is absent, which selects the week range. A saved -1
            // (no selection) is skipped.
            int pos = savedInstanceState.getInt(chartPositionKey);
            if(pos != -1) {
                durationSpinner.setSelection(pos);
            }
        }


        // Shows the wait screen and hides the chart until onChartLoaded delivers data.
        setLoading(true);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The spinner is null if onCreateView never ran, so nothing is saved in that case.
        if(durationSpinner != null) {
            outState.putInt(chartPositionKey, durationSpinner.getSelectedItemPosition());
        }

        super.onSaveInstanceState(outState);
    }

    /*
    Update properties on each visit
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so returning to the screen refreshes the counts and the chart.
        loadData();
    }

    protected void loadData() {
        new StatsLoader(this).execute();
        // Uses the current (possibly restored) spinner position with track false, so automatic
        // loads log no analytics event.
        new ChartLoader(this).execute(toChartRange(durationSpinner.getSelectedItemPosition(), false));
    }

    @Override
    public void onStatsLoaded(OverviewStats stats) {
        // Attachment checks happen inside updateStats.
        updateStats(stats);
    }

    private void setupChart(LineChart chart) {
        Description description = chart.getDescription();
        description.setEnabled(false);
        chart.setDrawBorders(false);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        // x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps x labels at whole steps; ChartDateFormatter renders those x values
        // as labels.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new ChartDateFormatter(getContext()));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        // With the minimum set to 0 below, the y axis runs from zero in whole-number steps.
        leftAxis.setGranularity(1f); // only integers
        leftAxis.setDrawLimitLinesBehindData(false);
        leftAxis.setAxisMinimum(0);

        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis shows labels.
        rightAxis.setEnabled(false);
    }

    @Override
    public void onChartLoaded(LineData data) {
        // The loader can finish after the user has left; views are not touched in that case.
        if (getContext() == null || isRemoving() || isDetached()) {
            return;
        }

        chart.setData(data);
        // Bars rise over 2000 ms with an elastic ease-out.
        chart.animateY(2000, Easing.EasingOption.EaseOutElastic);

        setLoading(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        requestCameraPermissionButton.setOnClickListener(presenter);
        // Attaching after the queued layout means a selection applied in onCreateView does not
        // reach spinnerListener. Otherwise it would start a second chart load and log a
        // range-change event.
        durationSpinner.post(new Runnable() {
            @Override
            public void run() {
                durationSpinner.setOnItemSelectedListener(spinnerListener);
            }
        });

        // Re-reads admin and permission state, for example after returning from the admin screen
        // or permission settings.
        updateViews(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detached while paused, so selection callbacks start no loads; onResume attaches it
        // again.
        durationSpinner.setOnItemSelectedListener(null);
    }

    /**
     * resetSwitch forces the switch off whatever the admin state; SwitchCheckedListener passes
     * true right after removeAdmin.
     */
    private void updateViews(boolean resetSwitch) {
        boolean checked = adminManager.isAdminActive();

        if (resetSwitch)
            checked = false;

        // Removing the listener around setChecked stops the programmatic change from reaching
        // SwitchCheckedListener, which would toggle admin again.
        onOffSwitch.setOnCheckedChangeListener(null);
        onOffSwitch.setChecked(checked);
        onOffSwitch.setOnCheckedChangeListener(switchListener);

        boolean permissionVisible = false;

        // The prompt is needed only when the switch is on and camera permission is missing.
        if (checked && !PermissionHelper.hasCameraPermission(getActivity())) {
            permissionVisible = true;
        }

        // When the prompt goes from hidden to needed, it appears after 350 ms. When it is already
        // visible and still needed, it stays visible. When it is not needed, it becomes GONE at
        // once.
        if (permissionVisible && permissionLayout.getVisibility() != View.VISIBLE) {
            ViewUtils.setVisibilityDelayed(View.VISIBLE, 350, permissionLayout);
        } else {
            permissionLayout.setVisibility(permissionVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the admin manager first, whatever its request code.
        adminManager.onAdminResult(requestCode, resultCode);

        // A successful result for request code 1 chains straight into the camera and location
        // permission request.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PermissionHelper.requestCameraAndLocationPermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are handled entirely by PermissionHelper with the hosting activity; super is not
        // called.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

    protected void updateStats(OverviewStats stats) {
        // The stats loader can deliver after detachment, so this guard avoids touching resources
        // and views then.
        if (getContext() == null || isRemoving() || isDetached()) {
            return;
        }

        // Short date-time is used for the "new since" line and medium date only for the "total
        // since" line.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        DateFormat dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM);

        LoginEvent lastPic = stats.lastEvent;

        // With no event, only the not-available message remains, and the new-events badge is
        // hidden too.
        if (lastPic == null) {
            lastPicAttempt.setText(getStringOrEmpty(R.string.overview_lastpic_not_available));
            lastPicAddress.setVisibility(View.GONE);
            lastPicDate.setVisibility(View.GONE);
            lastPicImage.setVisibility(View.GONE);
            newPicsImage.setVisibility(View.GONE);
        } else {
            // Numeric date with year plus time, as produced by DateUtils for the device locale.
            lastPicDate.setText(DateUtils.formatDateTime(getContext(),
                    lastPic.getCreated(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
            lastPicDate.setVisibility(View.VISIBLE);

            if (lastPic.getAddress() == null) {
                lastPicAddress.setVisibility(View.GONE);
            } else {
                lastPicAddress.setText(lastPic.getAddress());
                lastPicAddress.setVisibility(View.VISIBLE);
            }

            String attemptString;

            // getFailed is a count held as a string. "0" gets its own text; otherwise wrong_pin_x
            // is followed by the value, so "3" gives that text plus 3, and null appends nothing.
            if (lastPic.getFailed() != null && lastPic.getFailed().equalsIgnoreCase("0")) {
                attemptString = getStringOrEmpty(R.string.wrong_pin_0);
            } else {
                attemptString = getStringOrEmpty(R.string.wrong_pin_x)
                        + (lastPic.getFailed() != null ? lastPic.getFailed() : "");
            }

            lastPicAttempt.setText(attemptString);
            lastPicAttempt.setVisibility(View.VISIBLE);

            // Clearing first keeps the previous event's bitmap from showing while the new one
            // loads.
            lastPicImage.setImageBitmap(null);
            lastPicImage.setVisibility(View.VISIBLE);

            BitmapLoaderTask task = new BitmapLoaderTask(getActivity(), lastPicImage, BitmapLoaderTask.ImageType.OVERVIEW);
            // The image is loaded from the event's picture path by a BitmapLoaderTask into
            // lastPicImage.
            task.execute(lastPic.getPicPath());

            lastPicImage.setMinimumWidth((int) getResources().getDimension(R.dimen.galleryview_col_width));

            // The badge shows only when at least one new event exists.
            if (stats.newCount == 0) {
                newPicsImage.setVisibility(View.GONE);
            }
            else {
                newPicsImage.setVisibility(View.VISIBLE);
            }
        }

        // Concatenating with "" turns the counts into text, avoiding the setText(int) overload
        // that expects a resource id.
        statTotal.setText(stats.totalCount + "");
        statNew.setText(stats.newCount + "");

        // The stored last-visit time supplies the date in the "new since" line.
        long lastVisitLong = AppPreferences.getInstance().getLastVisit(getActivity());

        // A totalSince of exactly 1 hides both "since" lines. Any other value is formatted as
        // epoch milliseconds, for example label + " " + the medium date.
        if (stats.totalSince == 1) {
            statTotalSince.setVisibility(View.GONE);
            statSince.setVisibility(View.GONE);
        } else {
            statTotalSince.setText(getStringOrEmpty(R.string.overview_statistik_total_since) + separator
                    + dfDate.format(new Date(stats.totalSince)));
            statSince.setText(getStringOrEmpty(R.string.overview_statistik_new_since) + separator
                    + df.format(new Date(lastVisitLong)));
            statTotalSince.setVisibility(View.VISIBLE);
            statSince.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fragment.getString throws when the fragment is not attached, so an empty string is returned
     * instead while there is no context.
     */
    private String getStringOrEmpty(@StringRes int resourceId) {
        if (getContext() == null) {
            return "";
        } else {
            return getString(resourceId);
        }
    }

    /**
     * Maps spinner positions 1, 2 and 3 to month, three months and total. Any other position,
     * including 0 and -1, maps to week. When track is true, the range is logged under the
     * chart-range analytics label.
     */
    private ChartRange toChartRange(int position, boolean track) {
        ChartRange range;

        String event;

        if (position == 1) {
            range = ChartRange.MONTH;
            event = "chart time range 1 month";
        }
        else if (position == 2) {
            range = ChartRange.MONTH_3;
            event = "chart time range 3 month";
        }
        else if (position == 3) {
            range = ChartRange.TOTAL;
            event = "chart time range lifetime";
        }
        else {
            range = ChartRange.WEEK;
            event = "chart time range 1 week";
        }

        if (track) {
            ImageManager.getInstance().trackEvent(getActivity(), AnalyticsEvent.CHANGED_HISTORY_CHART_TIME_RANGE.getLabel(), event);
        }

        return range;
    }

    /**
     * The chart goes INVISIBLE rather than GONE, so it keeps its layout space while the wait
     * screen shows.
     */
    void setLoading(boolean loading) {
        rootView.findViewById(R.id.screen_wait).setVisibility(loading ? View.VISIBLE : View.GONE);
        chart.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    // Listener

    private class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The new checked value is ignored; the action depends only on current admin state.
            // Active admin is removed and the switch is forced off. Otherwise admin is requested,
            // and onActivityResult and onResume settle the switch afterwards.
            if (adminManager.isAdminActive()) {
                adminManager.removeAdmin();
                updateViews(true);
            } else {
                adminManager.requestAdminFromFragment(OverviewFragment.this);
            }
        }
    }

    private class CardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A click can arrive while the fragment is detached, and both tracking and tab lookup
            // need the activity.
            if (getActivity() == null) {
                return;
            }

            // Tab 1 is the target for the last-picture and new cards; only the total card selects
            // tab 2.
            int index = 1;

            if (v == totalCard) {
                index = 2;

                ImageManager.getInstance().trackEvent(getActivity(), AnalyticsEvent.CLICKED_CARD_TOTAL_EVENTS.getLabel(), AnalyticsEvent.CLICKED_CARD_TOTAL_EVENTS.getLabel());

            } else if (v == lastPicCard) {
                ImageManager.getInstance().trackEvent(getActivity(), AnalyticsEvent.CLICKED_CARD_LASTPIC.getLabel(), AnalyticsEvent.CLICKED_CARD_LASTPIC.getLabel());
            } else if (v == newCard) {
                ImageManager.getInstance().trackEvent(getActivity(), AnalyticsEvent.CLICKED_CARD_NEW_EVENTS.getLabel(), AnalyticsEvent.CLICKED_CARD_NEW_EVENTS.getLabel());
            }

            // The tab layout belongs to the hosting activity and may be absent there, hence the
            // null check.
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);

            if (tabLayout == null) {
                return;
            }

            tabLayout.getTabAt(index).select();
        }
    }

    private class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // User-driven selections pass track true, so each change is logged and starts a fresh
            // chart load.
            ChartRange chartRange = toChartRange(position, true);
            ChartLoader loader = new ChartLoader(OverviewFragment.this);
            loader.execute(chartRange);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
