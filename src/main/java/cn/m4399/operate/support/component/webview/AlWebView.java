/*
 * A WebView that turns on JavaScript and installs a default WebViewClient when it is built.
 * BaseWebChromeClient holds its AlWebView so subclasses can act on that view.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's WebView: scripts on, links open in the view itself.
 */
public class AlWebView extends WebView {
    public AlWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    public static class BaseWebChromeClient extends WebChromeClient {
        protected final AlWebView webView;

        public BaseWebChromeClient(AlWebView webView) {
            this.webView = webView;
        }
    }
}
