/*
 * Shows a full-width web page in a title-less dialog, without navigating the WebView to the page
 * URL. The URL passed to newInstance travels in the fragment arguments and is read in onCreate.
 * onCreateView loads a small inline page whose script fetches that URL and writes the response
 * into a div. The WebView is paused and resumed with the fragment, and any click routed through
 * the binding listener closes the dialog.
 */
package com.kakao.selka.common.dialog;

import android.annotation.SuppressLint;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.kakao.selka.R;
import com.kakao.selka.databinding.FragmentPopupDialogBinding;

public class AdvertiseDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_URL = "url";

    /**
     * The URL goes into the arguments bundle rather than a field, so it is still there when the
     * system re-creates the fragment.
     */
    public static AdvertiseDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        AdvertiseDialogFragment fragment = new AdvertiseDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String mTargetUrl;
    private FragmentPopupDialogBinding mBinding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mTargetUrl stays null, and the page is then loaded with no base
            // URL.
            mTargetUrl = args.getString(ARG_URL);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_popup_dialog, container, false);
        mBinding.setListener(this);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mBinding.webContents.setWebViewClient(new WebViewClient());
        mBinding.webContents.setWebChromeClient(new WebChromeClient());
        final WebSettings settings = mBinding.webContents.getSettings();
        // JavaScript must be on because the content is fetched by the inline script; with it off,
        // the dialog stays blank.
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        // Page that fetches the base URL's content and inserts it into the body
        String html = "<!DOCTYPE html><html>" +
                "<style>\n" +
                "* {\n" +
                "    border: 0px;\n" +
                "    margin: 0px;\n" +
                "    padding: 0px;\n" +
                "}\n" +
                "</style>" +
                "<script>\n" +
                "function loadDoc(url) {\n" +
                "  var xhttp = new XMLHttpRequest();\n" +
                "  xhttp.onreadystatechange = function() {\n" +
                "    if (xhttp.readyState == 4 && xhttp.status == 200) {\n" +
                "      document.getElementById('contents').innerHTML = xhttp.responseText;\n" +
                "    }\n" +
                "  };\n" +
                "  xhttp.open(\"GET\", url, true);\n" +
                "  xhttp.send();" +
                "}" +
                "</script>" +
                "<body onload=\"loadDoc('#')\">" +
                "<div id=\"contents\"/>" +
                "</body>" +
                "</html>";
        // The inline page is given mTargetUrl as its base, so the relative '#' passed to loadDoc
        // resolves to that URL and the XMLHttpRequest fetches it as same-origin.
        mBinding.webContents.loadDataWithBaseURL(mTargetUrl, html, "text/html", "utf-8", null);

        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is released when the view goes away; onCreateView assigns a new one each
        // time a view is created.
        mBinding.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause are forwarded so the page's extra processing, including
        // JavaScript, stops while the fragment is paused.
        mBinding.webContents.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBinding.webContents.onPause();
    }

    @Override
    public void onClick(View v) {
        // State-loss dismissal lets the close work even after the host has saved its instance
        // state.
        dismissAllowingStateLoss();
    }
}
