/*
 * Fragment whose whole view is a WebView loading the URL that newInstance stored in its arguments.
 */
package com.mingle.twine.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page at a URL.
 */
public class WebContentFragment extends Fragment {
    private static final String KEY_URL = "url";

    public static WebContentFragment newInstance(String url) {
        WebContentFragment fragment = new WebContentFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, so the URL is still there when the system re-creates the
        // fragment.
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString(KEY_URL));
        return webView;
    }
}
