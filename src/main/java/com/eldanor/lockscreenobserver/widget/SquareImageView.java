package com.eldanor.lockscreenobserver.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
	/**
	 * Simple constructor to use when creating a view from code.
	 *
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 */
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Because the width spec is used for both sides, the layout height is ignored: an exact width
	 * of 120px gives a 120x120 view.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// width spec is used for both dimensions to keep the view square
		super.onMeasure(widthMeasureSpec,widthMeasureSpec);
	}

}
