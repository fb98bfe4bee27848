/*
 * Shows bundled terms and conditions in a WebView under a titlebar whose right-hand "Close" text
 * ends the activity.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;

/**
 * Displays the T5s Terms and Conditions to the user
 *
 */
public class TermsActivity extends Activity
{
	private Titlebar titlebar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		titlebar = new Titlebar(this, findViewById(R.id.termsTitlebar), "", 5, 2);
		// Without this listener, the "Close" text would not dismiss the screen.
		titlebar.setRightText("Close");
		titlebar.setRightClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		WebView web = (WebView) findViewById(R.id.termsWebView);
		// The android_asset file URL reads terms.html from the app's own packaged assets.
		web.loadUrl("file:///android_asset/terms.html");
	}
}
