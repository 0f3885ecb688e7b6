/*
 * Host stand-in for the phone's WebView engine (the host has none; Robolectric's WebView loads
 * nothing and calls no client). loadUrl and goBack fetch the page -- from the stand-in servers
 * through the app's own URLs, or file:///android_asset/... from the app's assets -- and tell the
 * clients on the main looper as the engine does: onPageStarted, onReceivedTitle with the page's
 * <title> (the URL when it has none), onPageFinished. Each page loaded goes into the history
 * that Robolectric's ShadowWebView keeps. FileChooser reads the file picker's result as the engine
 * does. Both are registered in src/test/resources/robolectric.properties.
 */
package com.kakao.selka.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";

    @RealObject
    private WebView mWebView;

    /** The HTTP status of the page shown last (200 for an asset), -1 when it could not be read. */
    public int status;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        show(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            show(getUrl());
        }
    }

    private void show(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String page = fetch(url);
                Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageStarted(mWebView, url, null);
                }
                if (getWebChromeClient() != null) {
                    getWebChromeClient().onReceivedTitle(mWebView, title.find() ? title.group(1).trim() : url);
                }
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(mWebView, url);
                }
            }
        });
    }

    private String fetch(String url) {
        try {
            if (url.startsWith(ASSETS)) {
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length()))) {
                    status = 200;
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            status = -1;
            return "";
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        /** The picked file, or null when the picker was cancelled or picked nothing. */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[] {data.getData()};
        }
    }
}
