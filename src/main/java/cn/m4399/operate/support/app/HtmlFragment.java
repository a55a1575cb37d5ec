/*
 * Hosts a web view for one URL and lets pages pick files. A chrome client holding this fragment
 * starts the picker, and onActivityResult() passes the picker's result back to that client.
 */
package cn.m4399.operate.support.app;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;

/**
 * Shows a web page that may ask for files; the picker's result comes back through this fragment.
 */
public class HtmlFragment extends Fragment {
    private static final String KEY_URL = "url";
    private FileChooseWebChromeClient chromeClient;

    /**
     * The URL goes into the arguments bundle, which the framework restores when it re-creates the
     * fragment.
     */
    public static HtmlFragment newInstance(String url) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AlWebView webView = new AlWebView(getActivity());
        // The client gets the fragment so the picker's result returns to this fragment's
        // onActivityResult().
        this.chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(this.chromeClient);
        webView.loadUrl(getArguments().getString(KEY_URL));
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded; the client decides whether the request code is its own.
        this.chromeClient.onActivityResult(requestCode, resultCode, data);
    }
}
