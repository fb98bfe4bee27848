/*
 * Confirmation screen shown after votes are submitted. It logs a screen view, and its title bar's
 * Close action only finishes the activity.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;

public class VotesSubmittedActivity extends Activity {
	
	Titlebar titlebar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_votes_submitted);
		
		App.getInstance().sendScreenView("Votes Submitted");
		
		titlebar = new Titlebar(this, findViewById(R.id.votesSubmittedTitlebar), "", 5, 2);
		titlebar.setRightText("Close");
		titlebar.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
