/*
 * Checked text view that sets its typeface at construction. It uses a font file from the assets
 * fonts folder named by the LucidPlayer singleton when that singleton asks for a custom face, and
 * sans-serif otherwise.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.belbeza.lucid.mobile.LucidPlayer;

public class LucidCheckedTextView extends CheckedTextView {

	public LucidCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeFace();
	}

	public LucidCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeFace();
	}

	public LucidCheckedTextView(Context context) {
		super(context);
		initTypeFace();
	}

	private void initTypeFace() {
		if (useCustomTypeFace()) {
			String name = LucidPlayer.getInstance().customTypeFaceName();
			// The name is appended to fonts/, so a name x.ttf loads assets/fonts/x.ttf. A missing
			// asset makes createFromAsset throw while the view is being constructed.
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + name);
			setTypeface(tf, Typeface.NORMAL);
		} else {
			setTypeface(Typeface.SANS_SERIF);
		}
	}

	private boolean useCustomTypeFace() {
		// In the layout editor the singleton is never consulted, so previews always fall back to
		// sans-serif.
		return isInEditMode() ? false : LucidPlayer.getInstance().useCustomTypeFace();
	}

}
