/*
 * Launches the app's launcher activity the way a home screen would and prints a text dump of its
 * first screen. The dump holds the toolbar title, the tab labels with the selected one in
 * brackets, and every visible, non-empty text inside the current pager page. Between short sleeps
 * the main looper is drained, so work on other threads that posts back has time to fill the views
 * before they are read.
 */
package com.eldanor.lockscreenobserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README, not a test: starts the app's launcher activity in Robolectric
 * as the launcher would and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher intent rather than being named
        // here, so the dump follows whichever activity the manifest declares as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // 20 rounds of idle plus a 50 ms sleep give roughly one second for background work to post
        // its results to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        StringBuilder out = new StringBuilder("== " + cls.getSimpleName() + "\n");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        out.append("toolbar: ").append(toolbar.getTitle()).append('\n');
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        out.append("tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            out.append(tabs.getTabAt(i).isSelected() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(tabs.getTabAt(i).isSelected() ? "]" : "");
        out.append("\n-- ").append(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()).append('\n');
        View page = activity.findViewById(R.id.pager);
        // The current page is looked up as the pager child at the index of the current item.
        appendTexts(((ViewGroup) page).getChildAt(((android.support.v4.view.ViewPager) page).getCurrentItem()), out);
        System.out.println(out);
    }

    private static void appendTexts(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with everything beneath them. Children are
        // visited in order, so the output follows the layout's depth-first order.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                appendTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
