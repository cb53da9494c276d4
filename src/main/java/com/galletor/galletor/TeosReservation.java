/*
 * Builds a full-screen WebView for the reservation page, set up like the TDM player view with
 * scripts, DOM storage, autoplay and the AndroidInterface bridge. Before each resource request it
 * refreshes an encrypted reservationAuth cookie made from the device id and the current time. When
 * opened from a meeting room, each touch calls back into MainActivity and the page URL carries a
 * flag saying so. The view is added to MainActivity.CurrentPage, and both are made visible.
 */
package com.galletor.galletor;

import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.utilities.security.AES128;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class TeosReservation {

    public static void CreateTeosReservation(boolean fromMeetingRoom) {
        //Create web view
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        CustomWebview currentView = new CustomWebview(MainActivity.GetCtx());
        currentView.setLayoutParams(params);
        WebSettings webSettings = currentView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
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

        // Each touch passes 60000 ms again; returning false lets the WebView still handle the
        // touch as usual.
        if (fromMeetingRoom)
            currentView.setOnTouchListener((view, motionEvent) -> {
                MainActivity.ReturnToMeetingroomFromReservation(60000L);
                return false;
            });

        currentView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("TEOS Reservation", "TEOS Reservation js - " + cm.sourceId() + " - " + cm.lineNumber() + ":" + cm.message());
                return false;
            }
        });

        currentView.setPadding(0, 0, 0, 0);
        currentView.setInitialScale(100);

        currentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load, as in the TDM player view.
                handler.cancel();
            }

            // Called for every resource the page requests, on a WebView worker thread rather than
            // the main thread; it only refreshes the cookie and never replaces the response.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                int intDeviceId = Player.get().TeosDeviceId;
                OffsetDateTime now = OffsetDateTime.now();
                DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME; // Use ISO_DATE_TIME format
                String currentDate = formatter.format(now);

                // The plaintext is the device id, a '#', then the current local time with its UTC
                // offset in ISO_DATE_TIME form, so each request carries a fresh timestamp.
                String valueToEncrypt = intDeviceId + "#" + currentDate;
                String key = "RESERVATION_KEY_PLACEHOLDER";

                String encryptedValue = "";
                try {
                    AES128 aes = new AES128();
                    // Encrypted with AES128 under the fixed key above; if encryption throws, the
                    // error is logged and the cookie is set with an empty value.
                    encryptedValue = aes.encrypt(valueToEncrypt, key);
                } catch (Exception ex) {
                    Log.e("TEOS Reservation", ex.toString());
                }

                // The cookie is scoped to the reservation base URL with path=/, and each request
                // overwrites the previous value.
                CookieManager.getInstance().setCookie(GlobalVars.GetUrl("Reservation"), "reservationAuth=" + encryptedValue + "; path=/");

                return super.shouldInterceptRequest(view, request);
            }
        });

        // Example: device id 42, default locale en_US and fromMeetingRoom true give the
        // reservation URL plus ?deviceId=42&lang=en_US&frommeetingroom=1; Locale.toString supplies
        // the lang value.
        String url = GlobalVars.GetUrl("Reservation") + "?deviceId=" + Player.get().TeosDeviceId + "&lang=" + Locale.getDefault() + (fromMeetingRoom ? "&frommeetingroom=1" : "");

        MainActivity.CurrentPage.addView(currentView);

        Log.i("TEOS Reservation", "Loading url: " + url);

        currentView.loadUrl(url);
        currentView.forceLayout();
        currentView.setVisibility(View.VISIBLE);
        MainActivity.CurrentPage.setVisibility(View.VISIBLE);
        Log.w("TEOS Reservation", "Created TEOS Reservation page");
    }
}
