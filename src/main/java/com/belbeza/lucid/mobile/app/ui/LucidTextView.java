/*
 * Text view that applies either the custom asset font named by the LucidPlayer singleton or
 * sans-serif as soon as any constructor finishes.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;

public class LucidTextView extends TextView {

	public LucidTextView(Context context) {
		super(context);
		initTypeFace();
	}

	public LucidTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeFace();
	}

	public LucidTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeFace();
	}

	private void initTypeFace() {
		if (useCustomTypeFace()) {
			String name = LucidPlayer.getInstance().customTypeFaceName();
			// The font path is fonts/ followed by the configured name, and the face is applied
			// with NORMAL style.
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + name);
			setTypeface(tf, Typeface.NORMAL);
		} else {
			setTypeface(Typeface.SANS_SERIF);
		}
	}

	private boolean useCustomTypeFace() {
		// Returns false in the layout editor without calling the singleton, so editor previews use
		// sans-serif.
		return isInEditMode() ? false : LucidPlayer.getInstance().useCustomTypeFace();
	}

}
