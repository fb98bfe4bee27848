package com.draleza.t5s.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * count Buttons sharing a box in equal widths. Building one empties the box first, so a recycled
 * row can be built again.
 */
public class ButtonGroup {

	private Button[] buttons;

	public ButtonGroup(ViewGroup box, int count) {
		box.removeAllViews();
		buttons = new Button[count];
		for (int i = 0; i < count; i++) {
			buttons[i] = new Button(box.getContext());
			// Width 0 with weight 1 gives each button an equal share; the weight takes effect only
			// in a LinearLayout box.
			box.addView(buttons[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	/**
	 * Colours are "#aarrggbb" or "#rrggbb" strings, set as the buttons' backgrounds.
	 */
	public void setButtonProperties(String[] labels, String[] colours) {
		// Both arrays need at least as many entries as there are buttons. Color.parseColor throws
		// IllegalArgumentException on a malformed colour.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setText(labels[i]);
			buttons[i].setBackgroundColor(Color.parseColor(colours[i]));
		}
	}

	public void setListeners(View.OnClickListener... listeners) {
		// Needs a listener for every button; a null entry clears that button's listener.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOnClickListener(listeners[i]);
		}
	}

	public void setTag(Object tag) {
		// Every button gets the same tag, so a listener can find the row whichever button was
		// tapped.
		for (Button button : buttons) {
			button.setTag(tag);
		}
	}
}
