// Stand-in for Google+'s PlusOneButton (the Google+ service can't be had here): see README.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A "+1" button for a URL; it stays disabled until initialize gives it the URL.
 */
public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setEnabled(false);
    }

    public void initialize(String url, int activityRequestCode) {
        setContentDescription(url);
        setEnabled(url != null);
    }
}
