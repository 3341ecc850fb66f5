/*
 * Opens the "downloadUrl" extra in a WebView when the screen is created. Tapping back_iv, the only
 * view given this listener, closes the screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelveno.converter.reader.filedocumentmanager.R;

/** Shows the Office result at the "downloadUrl" extra in a WebView under the app's header. */
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findViewById(R.id.back_iv).setOnClickListener(this);
        WebView webView = findViewById(R.id.web_view);
        // With a WebViewClient set, links are followed inside this WebView instead of being passed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("downloadUrl"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
