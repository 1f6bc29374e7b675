/*
 * Shows a help page in an embedded web view, choosing one of two hosted pages by the device
 * locale's country. A tip text is visible while a page loads, and a back button closes the screen.
 * Layout, child lookup and listener wiring happen in the base class's setLayout, initChildren and
 * initEventListener hooks.
 */
package com.minotro.magicaca;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends BaseActivity {
    private Button m_btnBack = null;
    private WebView m_webView = null;
    private TextView m_tips = null;
    private String m_link = "http://h5.eqxiu.com/s/1OaNZ34s";
    private String m_linkEng = "http://h5.eqxiu.com/s/Yd8KH51P";

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void initChildren() {
        super.initChildren();
        m_btnBack = (Button)findViewById(R.id.help_btn_back);
        m_tips = (TextView)findViewById(R.id.help_tips);
        m_webView = (WebView)findViewById(R.id.help_view);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setBuiltInZoomControls(false);
        // The country code decides the page: "CN", "TW" or "HK" load m_link, and any other value,
        // including an empty country, loads m_linkEng.
        String code = getResources().getConfiguration().locale.getCountry();
        if(code.equals("CN") || code.equals("TW") || code.equals("HK")){
            m_webView.loadUrl(m_link);
        }else{
            m_webView.loadUrl(m_linkEng);
        }
        // Setting a client keeps navigation inside this view. The tip shows the loading text at
        // each page start and becomes INVISIBLE, keeping its layout space, when the page finishes.
        m_webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                m_tips.setText(R.string.help_loading);
                m_tips.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                m_tips.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void initEventListener() {
        super.initEventListener();
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });
    }
}
