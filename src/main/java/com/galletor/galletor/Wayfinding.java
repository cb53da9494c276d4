/*
 * Builds a full-screen web view that shows the wayfinding page from the designer URL and adds it
 * to the current page. The query string carries the presentation's wayfinding id, the device id,
 * the window width and height, and the default locale. Settings let the page run scripts, read
 * files and content, use DOM storage and play media on its own. Web console output is logged. If
 * the main page fails to load on Android M or later, the page's elements are removed and the app
 * restarts a minute later.
 */
package com.galletor.galletor;

import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.util.Locale;

public class Wayfinding {

    public static void CreateWayfinding() {
        // htmlViewer
        CustomWebview webView = new CustomWebview(MainActivity.GetCtx());

        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowContentAccess(true);
        // File-loaded pages may have scripts that reach any origin, and not only other file URLs.
        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // Media on the page starts without a tap. A signage screen may never be touched.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setLoadsImagesAutomatically(true);


        ws.setDomStorageEnabled(true);

        // Text zoom is fixed at 100 percent, so the system font-size setting does not rescale the
        // page's text.
        ws.setTextZoom(100);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmd) {
                Log.i("TEOSLOGGING", "Wayfinding - " + cmd.sourceId() + " - " + cmd.lineNumber() + ":" + cmd.message());
                return false;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            float m_downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webView.setPadding(0, 0, 0, 0);

        // The page starts at a fixed 100 percent scale, which matches the width and height sent in
        // the URL.
        webView.setInitialScale(100);

        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WAYFINDING", cm.message() + "---- on line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the console message as handled.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WAYFINDING", url);
                // Returning false lets this web view load every link itself instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // never load pages with an invalid certificate
                handler.cancel();
            }

            @Override
            public void onReceivedError
                    (WebView view, WebResourceRequest request, WebResourceError error) {
                Log.w("TEOSLOGGING", "Wayfinding could not load, error received");
                // isForMainFrame exists only from API 23, so on older devices an error is only
                // logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Failed sub-resources such as images are only logged. Only a failed main page
                    // clears the screen and schedules the restart.
                    if (request.isForMainFrame()) {
                        PageCreator.RemoveElementsFromCurrentPage();
                        // The restart runs 60000 ms, one minute, after the elements are removed,
                        // so the cleared page stays up until then.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Log.w("TEOSLOGGING", "Restarting app because wayfinding could not load");
                                Helper.DoRestart(MainActivity.GetCtx());
                            }
                        }, 60000);
                    }
                }
            }


        });

        // The same URL is built again on the next call. A change to the query must be made in both
        // places.
        Log.i("WAYFINDING", "Loading url: " + GlobalVars.GetUrl("designer") + "/wayfinding/default.aspx?wayfindingId=" + Presentation.get().WayfindingId + "&deviceId=" + Player.get().TeosDeviceId + "&width=" + Presentation.get().WindowWidth + "&height=" + Presentation.get().WindowHeight + "&lang=" + Locale.getDefault());

        webView.loadUrl(GlobalVars.GetUrl("designer") + "/wayfinding/default.aspx?wayfindingId=" + Presentation.get().WayfindingId + "&deviceId=" + Player.get().TeosDeviceId + "&width=" + Presentation.get().WindowWidth + "&height=" + Presentation.get().WindowHeight + "&lang=" + Locale.getDefault());


        // The view only shows once it is added to the current page. forceLayout then asks for a
        // new layout pass.
        MainActivity.CurrentPage.addView(webView);
        webView.forceLayout();

        Log.w("TEOSLOGGING", "Created wayfinding page");
    }

}
