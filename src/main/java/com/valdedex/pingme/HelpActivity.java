package com.valdedex.pingme;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

/**
 * Shows one of the pages shipped in assets: the help ("help", also the default), the licences
 * ("license") or the terms ("terms"), chosen by the "type" extra.
 */
public class HelpActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        String type = getIntent().getStringExtra("type");
        String page = "help";
        int title = R.string.help;
        if ("license".equals(type)) {
            page = "license";
            title = R.string.licenses;
        } else if ("terms".equals(type)) {
            page = "terms";
            title = R.string.terms;
        }
        setTitleText(title);
        WebView webView = (WebView) findViewById(R.id.help_web_view);
        webView.loadUrl("file:///android_asset/" + page + ".html");
    }

    @Override
    protected void handleMessageActivity(Message msg) {}
}
