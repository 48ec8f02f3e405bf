/*
 * A settings-list row that shows a Google +1 button pointing at this app's Play Store page.
 * onCreateView inflates the row's layout and keeps a reference to the button, then onBindView
 * initializes that button each time the row is bound. updatePlusOneButton is public, so callers
 * can refresh it again later.
 */
package com.eldanor.lockscreenobserver;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.plus.PlusOneButton;

public class PlusOnePreference extends Preference
{
    private final String appUrl = 
        "https://play.google.com/store/apps/details?id=com.eldanor.lockscreenobserver";
    private PlusOneButton plusOneButton;

    // constructor
    public PlusOnePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);

        final View view = ((LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE)
        ).inflate(R.layout.fragment_plus_one, parent, false);

        // The reference is held so later binds and refresh calls can reach the button without a
        // new lookup.
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);

        return view;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        updatePlusOneButton();
    }

    public void updatePlusOneButton()
    {
        // Until onCreateView has run there is no button, so a refresh called earlier does nothing.
        if (plusOneButton != null)
            plusOneButton.initialize(appUrl, 0);
    }
}
