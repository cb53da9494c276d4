/*
 * Builds a full-screen WebView that shows the TDM player page, set up for scripts, autoplaying
 * media, DOM storage and a native JavaScript bridge named AndroidInterface. Before loading, it
 * writes four cookies on the player URL: the base host, the content id and type to play, and an
 * auth code, all taken from Player and Presentation. It then adds the view to
 * MainActivity.CurrentPage and makes both visible. Because it creates and attaches views, it has
 * to run on the main thread.
 */
package com.galletor.galletor;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galletor.galletor.models.Player;

public class TdmPlayer {


    @SuppressLint("SetJavaScriptEnabled")
    public static void CreateTdmPlayer() {

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        CustomWebview currentView = new CustomWebview(MainActivity.GetCtx());
        currentView.setLayoutParams(params);
        WebSettings webSettings = currentView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        // File access is allowed, but scripts in pages loaded from file URLs may not reach other
        // origins or other files.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        currentView.clearCache(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        currentView.setHorizontalScrollBarEnabled(false);
        currentView.setVerticalScrollBarEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        currentView.addJavascriptInterface(new JSInterface(MainActivity.activityRef.get()), "AndroidInterface");
        currentView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        currentView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("TEOS - TDM Player", "js - " + cm.sourceId() + " - " + cm.lineNumber() + ":" + cm.message());
                // Returning false keeps the WebView's default console handling on top of this log
                // line.
                return false;
            }
        });

        currentView.setPadding(0, 0, 0, 0);
        currentView.setInitialScale(100);

        currentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels that load instead of proceeding, so the player page
                // does not show over a failing TLS connection.
                handler.cancel();
            }
        });

        // The player page is the TDM base URL with /player appended.
        String url = Player.get().Tdm5BaseUrl + "/" + "player";

        CookieManager cookieManager = CookieManager.getInstance();

        // The cookies are set before loadUrl so they are already in the store when the page
        // request goes out; path=/ applies each one to every path on that host.
        cookieManager.setCookie(url, "hostOverride=" + Player.get().Tdm5BaseUrl + "; path=/");
        cookieManager.setCookie(url, "forcePlayContentId=" + Presentation.get().Tdm5ContentId + "; path=/");
        cookieManager.setCookie(url, "forcePlayContentType=" + Presentation.get().Tdm5ContentType + "; path=/");
        cookieManager.setCookie(url, "Tdm5AuthCode=" + Presentation.get().Tdm5AuthCode + "; path=/");

        // The view is attached before loading, so it lays out against CurrentPage with its
        // MATCH_PARENT params.
        MainActivity.CurrentPage.addView(currentView);

        Log.i("TEOS - TDM Player", "Loading url: " + url);

        currentView.loadUrl(url);
        currentView.forceLayout();
        currentView.setVisibility(View.VISIBLE);
        MainActivity.CurrentPage.setVisibility(View.VISIBLE);
        Log.w("TEOS - TDM Player", "Created TDM Player");
    }
}
