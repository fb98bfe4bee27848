/*
 * Shows a static help page: the title bar's right-hand "Close" text finishes the activity, and a
 * WebView renders an HTML file bundled in the app's assets.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;

public class HowItWorksActivity extends Activity {

    private Titlebar titlebar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);
        App.getInstance().sendScreenView("How It Works");
        titlebar = new Titlebar(this, findViewById(R.id.howItWorksTitlebar), "", 5, 2);
        titlebar.setRightText("Close");
        titlebar.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.howItWorksWebView);
        webView.loadUrl("file:///android_asset/how_it_works.html");
    }
}
