/*
 * Checks that Home's How it works and Terms links open screens showing bundled HTML assets that
 * close from their title bar. It also checks that the location screen refuses an empty centre name
 * and otherwise returns the name as an OK result.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.draleza.t5s.Harness;
import com.draleza.t5s.R;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InfoPagesAndLocationTest extends Harness {

	/** Opens the page from Home's link, checks the bundled page it shows, then Close. */
	private static void page(Activity main, int link, Class<?> type, int web, int bar, String asset, String heading) throws Exception {
		main.findViewById(link).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		// The page must be loaded from the app's assets, not from the network.
		assertEquals("file:///android_asset/" + asset, shadowOf((WebView) a.findViewById(web)).getLastLoadedUrl());
		try (InputStream in = a.getAssets().open(asset)) {
			// Reads the same asset to confirm it holds the expected heading.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>" + heading + "</h1>"));
		}
		a.findViewById(bar).findViewById(R.id.titlebarRightText).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeLinksShowBundledPages() throws Exception {
		Activity main = signIn("fb1", "Sam", "Stone", "447700900100").get();
		page(main, R.id.homeHowItWorksButton, HowItWorksActivity.class, R.id.howItWorksWebView, R.id.howItWorksTitlebar, "how_it_works.html", "How it works");
		page(main, R.id.homeTermsButton, TermsActivity.class, R.id.termsWebView, R.id.termsTitlebar, "terms.html", "Terms and conditions");
	}

	@Test
	public void locationNeedsNameThenReturnsIt() {
		// Started with an empty intent: the screen needs no extras.
		Activity a = Robolectric.buildActivity(FixtureLocationActivity.class, new Intent()).setup().get();
		a.findViewById(R.id.createLocationSelectButton).performClick();
		assertEquals("Please enter center name", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.createLocationEditText)).setText("Riverside");
		a.findViewById(R.id.createLocationSelectButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The typed name comes back in the "center" extra.
		assertEquals("Riverside", shadowOf(a).getResultIntent().getStringExtra("center"));
	}
}
