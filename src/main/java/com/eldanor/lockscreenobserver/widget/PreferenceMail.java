/*
 * A settings entry drawn with the preference_mail layout that reads its XML default value as a
 * string; the three shorter constructors chain down to the four-argument one, which applies the
 * layout.
 */
package com.eldanor.lockscreenobserver.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldanor.lockscreenobserver.R;

public class PreferenceMail extends Preference {

	public PreferenceMail(Context context) {
		this(context, null);
	}

	public PreferenceMail(Context context, AttributeSet attrs) {
		// When no style is given, the platform's dialog-preference style attribute is the default,
		// so this entry looks like dialog-based preferences.
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public PreferenceMail(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public PreferenceMail(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
		initLayout();
	}

	private void initLayout() {
		setLayoutResource(R.layout.preference_mail);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default value comes back as a String, so whatever is stored for this preference is
		// text.
		return a.getString(index);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {	
		return super.onCreateView(parent);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);		
	}
}
