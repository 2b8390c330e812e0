package com.selderex.mobibrevet.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;

/**
 * TextView showing an icon glyph of FontAwesome, or of fontello for the "maticon_" icons.
 */
public class TextAwesome extends TextView {

	private static Typeface fontAwesome;
	private static Typeface fontello;

	public TextAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the glyph of the string resource stringResId (0: nothing) in the font of iconCode. */
	public void setText(String iconCode, int stringResId) {
		Typeface typeface = getIconTypeface(iconCode != null && iconCode.startsWith(Constants.MATICON_PREFIX));
		if (typeface != null) setTypeface(typeface);
		setText(stringResId != 0 ? getContext().getString(stringResId) : "");
	}

	private Typeface getIconTypeface(boolean isFontello) {
		try {
			if (isFontello) {
				if (fontello == null) fontello = Typeface.createFromAsset(getContext().getAssets(), Constants.FONT_FONTELLO);
				return fontello;
			}
			if (fontAwesome == null) fontAwesome = Typeface.createFromAsset(getContext().getAssets(), Constants.FONT_FONT_AWESOME);
			return fontAwesome;
		} catch (RuntimeException e) {
			return null; // police absente : police par défaut
		}
	}
}
