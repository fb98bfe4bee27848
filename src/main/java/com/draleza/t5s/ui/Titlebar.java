package com.draleza.t5s.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5s.R;

/**
 * A screen's own title bar (an include of the titlebar layout): a title with an optional text or
 * icon on each side. Mode 2 shows a side's text, 4 its icon, 5 nothing.
 */
public class Titlebar {

	private static final int MODE_TEXT = 2;
	private static final int MODE_ICON = 4;

	private TextView titleTextView;
	private TextView rightTextView;
	private ImageView rightImageView;

	public Titlebar(Activity activity, View bar, String title, int leftMode, int rightMode) {
		titleTextView = (TextView) bar.findViewById(R.id.titlebarTitle);
		rightTextView = (TextView) bar.findViewById(R.id.titlebarRightText);
		rightImageView = (ImageView) bar.findViewById(R.id.titlebarRightIcon);

		// The left side's views are not kept, so only its mode can be set.
		setMode(leftMode, bar.findViewById(R.id.titlebarLeftText), bar.findViewById(R.id.titlebarLeftIcon));
		setMode(rightMode, rightTextView, rightImageView);
		setTitle(title);
	}

	private static void setMode(int mode, View text, View icon) {
		// Any mode other than 2 or 4, such as 5, hides both views.
		text.setVisibility(mode == MODE_TEXT ? View.VISIBLE : View.GONE);
		icon.setVisibility(mode == MODE_ICON ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	public void setRightText(String text) {
		rightTextView.setText(text);
	}

	/**
	 * Changes the image only; it stays hidden unless the right side's mode is 4.
	 */
	public void setRightIcon(int resId) {
		rightImageView.setImageResource(resId);
	}

	/**
	 * Set on both the right text and the right icon; only the visible one can be tapped.
	 */
	public void setRightClickListener(View.OnClickListener listener) {
		rightTextView.setOnClickListener(listener);
		rightImageView.setOnClickListener(listener);
	}

	/**
	 * Changes the text's visibility only; the icon keeps whatever the mode gave it.
	 */
	public void setRightTextVisibility(int visibility) {
		rightTextView.setVisibility(visibility);
	}
}
