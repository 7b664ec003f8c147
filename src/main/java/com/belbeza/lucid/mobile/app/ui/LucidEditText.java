/*
 * Edit text that chooses its typeface in every constructor. It loads the asset font named by the
 * LucidPlayer singleton when that is enabled, and otherwise falls back to sans-serif.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belbeza.lucid.mobile.LucidPlayer;

public class LucidEditText extends EditText {

	public LucidEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeFace();
	}

	public LucidEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeFace();
	}

	public LucidEditText(Context context) {
		super(context);
		initTypeFace();
	}

	private void initTypeFace() {
		if (useCustomTypeFace()) {
			String name = LucidPlayer.getInstance().customTypeFaceName();
			// Each view constructed loads the font file again from assets under the fonts/ prefix.
			// An unknown name throws during inflation.
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + name);
			setTypeface(tf, Typeface.NORMAL);
		} else {
			setTypeface(Typeface.SANS_SERIF);
		}
	}

	private boolean useCustomTypeFace() {
		// isInEditMode is checked first, so the singleton is never touched while rendering inside
		// the layout editor.
		return isInEditMode() ? false : LucidPlayer.getInstance().useCustomTypeFace();
	}

}
