/*
 * Builds the reception screen: a full-window WebView that loads the designer's reception page for
 * this presentation and device. A JavaScript bridge lets that page drive the activity's camera and
 * show barcode toasts. CreateReception must run on a thread with a Looper, because it creates the
 * Handler that the background PeriodicActionsThread uses every five seconds to reapply fullscreen
 * mode. Scanned barcodes arrive one character at a time through BarcodeListener. A finished code
 * containing the usercheckin marker goes to CheckinEmployeeFromQRCode; any other code goes to the
 * page's barcodecheckin function in the WebView whose id CreateReception stored. CheckinEmployee
 * and CheckinEmployeeFromQRCode call the server's check-in endpoints over HTTP and show the
 * returned status as a toast.
 */
package com.galletor.galletor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Reception {

	/**
	 * Id given to the WebView by CreateReception, and -1 until then. BarcodeListener finds the
	 * view by this id, so before creation the lookup yields null and the scanned code is not
	 * passed to the page.
	 */
	private static int ReceptionWebViewId = -1;
	
	/**
	 * Runs on the UI thread through UIThreadHandler. It casts the stored context to Activity, so
	 * that context must be an Activity.
	 */
	static class ViewMaxer implements Runnable {
	    public void run() {
	    	Helper.SetActivityFullscreen(((Activity) MainActivity.GetCtx()));
	    }
	}

	/**
	 * Bound to the Looper of the thread that runs CreateReception, so each posted ViewMaxer runs
	 * on that thread.
	 */
	private static Handler UIThreadHandler;
	
	private static Thread periodicActionsThread;
	
	/**
	 * Loops until the thread is interrupted, posting a ViewMaxer every 5000 ms. An interrupt ends
	 * the loop for good.
	 */
	static class PeriodicActionsThread implements Runnable {
	    public void run() {
	    	try {
		    	while (true)   {
		    		UIThreadHandler.post(new ViewMaxer());
		    		
		    		Thread.sleep(5000);
		    	}
	    	} catch (InterruptedException ex) {
	    		ex.printStackTrace();
	    	}
	    }
	}
	
	public static void CreateReception() {
    	final CustomWebview wv = new CustomWebview(MainActivity.GetCtx());
    	    	
    	wv.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                RelativeLayout.LayoutParams.MATCH_PARENT));
    	// JavaScript must be on for the reception page and for the bridge added below.
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setAllowContentAccess(true);
    	wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
    	wv.getSettings().setAllowFileAccess(true);
    	wv.getSettings().setAllowFileAccessFromFileURLs(true);
    	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
    	wv.getSettings().setLoadsImagesAutomatically(true);
    	wv.getSettings().setDomStorageEnabled(true);
    	// Text zoom and initial scale are both fixed at 100, so page layout does not follow the
    	// device's font-size setting.
    	wv.getSettings().setTextZoom(100);
    	wv.getSettings().setDefaultTextEncodingName("utf-8");
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.setHorizontalScrollBarEnabled(false);
    	wv.setVerticalScrollBarEnabled(false);
    	// Single-finger gestures are kept but flattened to vertical: the x of every move, cancel
    	// and up event is pinned to the x of the down event. A finger pressed at x=200 and dragged
    	// to x=350 is reported at x=200, so the page cannot scroll or swipe sideways.
    	wv.setOnTouchListener(new View.OnTouchListener()
    	{
    	    float m_downX;

    	    public boolean onTouch(View v, MotionEvent event)
    	    {
    	        // Returning true consumes the event, so the WebView never sees two-finger input
    	        // such as pinch zoom.
    	        if (event.getPointerCount() > 1)
    	        {
    	            //Multi touch detected
    	            return true;
    	        }

    	        switch(event.getAction())
    	        {
    	            // save the x
    	            case MotionEvent.ACTION_DOWN:
    	            {
    	                m_downX = event.getX();
    	            }
    	            break;

    	            // set x so that it doesn't move
    	            case MotionEvent.ACTION_MOVE:
    	            case MotionEvent.ACTION_CANCEL:
    	            case MotionEvent.ACTION_UP:
    	            {
    	                event.setLocation(m_downX, event.getY());
    	            }
    	            break;
    	        }

    	        // False lets the WebView handle the event normally, with its x possibly adjusted
    	        // above.
    	        return false;
    	    }
    	});

    	wv.setPadding(0, 0, 0, 0);
    	wv.setInitialScale(100);
    	wv.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public void onPageFinished(WebView view, String url) {
    	        super.onPageFinished(view, url);

    	    }
    	});
    	wv.setWebChromeClient(new WebChromeClient() {
    	    @Override
    	    public boolean onConsoleMessage(ConsoleMessage cm) {
    	        Log.d("TEOSLOGGING", "Reception: console ->" + cm.message() + " (src: " + cm.sourceId() + " line: " + cm.lineNumber() + " )");
    	        return true;
    	    }
    	});
    	// Main-frame load failures clear the page and schedule an app restart a minute later.
    	// Failures of subresources are only logged.
    	wv.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Log.d("TEOSLOGGING: ",  "Reception: url ->" + url);
    			return false; // let the WebView load the url itself
    		}
    		
    		// On API 24 and later the WebView calls this variant. It loads the URL itself and
    		// returns true, so navigation still stays inside this WebView.
    		@TargetApi(Build.VERSION_CODES.N)
			@Override
    		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
    		{
    			view.loadUrl(request.getUrl().toString());
    			
    			return true;
    		}
    	    @Override
    	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 
    	    {
    	    	Log.w("TEOSLOGGING", "Reception could not load, error received");
    	    	
    	    	// The request-based error callback and isForMainFrame exist only from API 23 (M),
    	    	// so older devices stop after logging.
    	    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
    	    	
    	    	if (request.isForMainFrame()) {
    	    		PageCreator.RemoveElementsFromCurrentPage();
    	    		
    	    		// The delay is 1000 * 60 ms, which is 60 s. The Handler is created on the
    	    		// callback's thread, which for WebViewClient callbacks is the UI thread.
    	    		new Handler().postDelayed(new Runnable() {
    	    	        @Override
    	    	        public void run() {
    	    	        	Log.w("TEOSLOGGING", "Restarting app because reception could not load");
    	    	    		Helper.DoRestart(MainActivity.GetCtx());
    	    	        }
    	    	    }, 1000 * 60);
    	    	}
    	    	
    	    }
    	    
    	    @TargetApi(Build.VERSION_CODES.M)
			@Override
    	    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    	    {
    	    	Log.w("TEOSLOGGING", "Reception could not load, http error received");

    	    	// Same main-frame check as onReceivedError: an HTTP error status on the page
    	    	// itself clears it and restarts the app after 60 s, while a failing image or
    	    	// script only logs.
    	    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
    	    	
    	    	if (request.isForMainFrame()) {
    	    		PageCreator.RemoveElementsFromCurrentPage();
    	    		
    	    		new Handler().postDelayed(new Runnable() {
    	    	        @Override
    	    	        public void run() {
    	    	        	Log.w("TEOSLOGGING", "Restarting app because reception could not load");
    	    	    		Helper.DoRestart(MainActivity.GetCtx());
    	    	        }
    	    	    }, 1000 * 60);
    	    	}
    	    }
    	});
    	
    	// Exposed to page script as window.ReceptionJavascriptInterface. Only methods annotated
    	// @JavascriptInterface can be called from the page.
    	wv.addJavascriptInterface(new ReceptionJavascriptInterface(), "ReceptionJavascriptInterface");
    	
    	// With presentation id 5, a 1920x1080 window, default locale en_US and device id 42, this
    	// yields the designer base followed by
    	// /reception/?receptionId=5&width=1920&height=1080&lang=en_US&teosDeviceId=42.
    	String receptionUrl = String.format("%s/reception/?receptionId=%d&width=%d&height=%d&lang=%s&teosDeviceId=%d",
    				GlobalVars.GetUrl("designer"),
					Presentation.get().Id,
					Presentation.get().WindowWidth, 
					Presentation.get().WindowHeight,
					Locale.getDefault().toString(),
					Player.get().TeosDeviceId);
    	wv.loadUrl(receptionUrl);
    	// A generated id is stored so BarcodeListener can later find this WebView through the
    	// activity.
    	wv.setId(View.generateViewId());
        ReceptionWebViewId = wv.getId();
        wv.getSettings().setSaveFormData(false);
    	MainActivity.CurrentPage.addView(wv);
    	wv.forceLayout();
    	Log.w("TEOSLOGGING", "Created reception page (url: " + receptionUrl + " )");
    	
    	// Must be assigned before the thread starts, because the thread posts through it on its
    	// first pass.
    	UIThreadHandler = new Handler(); 
    	Reception.periodicActionsThread = new Thread(new PeriodicActionsThread());
    	Reception.periodicActionsThread.start();
	}
	
	/**
	 * Page script calls these methods on a WebView background thread, not the UI thread. Each one
	 * forwards to the current MainActivity through its weak reference, and the boolean ones always
	 * return false.
	 */
	static class ReceptionJavascriptInterface {	
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public void BarcodeResult(String barcode) {
	    	CustomToast.ShowToast(MainActivity.activityRef.get(), barcode);
	    }
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public boolean InitCameraPreview(int x, int y, int width, int height) {
	    	Log.i("TEOSLOGGING", "Starting camera preview");
	    	MainActivity.activityRef.get().StartCameraPreview(x, y, width, height);
	    	return false;
	    }
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public boolean ShowCameraPreview() {
	    	Log.i("TEOSLOGGING", "Showing camera preview");
	    	MainActivity.activityRef.get().ShowCameraPreview();
	    	MainActivity.activityRef.get().ResetPicture();
	    	return false;
	    }
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public boolean HideCameraPreview() {
	    	Log.i("TEOSLOGGING", "Hiding camera preview");
	    	MainActivity.activityRef.get().HideCameraPreview();
	    	return false;
	    }
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public void TakePicture() {
	    	Log.i("TEOSLOGGING", "Taking camera picture");
	    	MainActivity.activityRef.get().TakePicture();
	    }
	    
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public boolean ResetPicture() {
	    	Log.i("TEOSLOGGING", "Camera reset picture preview");
	    	MainActivity.activityRef.get().ResetPicture();
	    	return false;
	    }
	    
	    @JavascriptInterface
		@SuppressWarnings("static-method")
	    public String AcceptPicture() {
	    	Log.i("TEOSLOGGING", "Accepting camera picture preview");
	    	// Returns whatever string the activity gives for the accepted picture, which goes back
	    	// to the calling script.
	    	return MainActivity.activityRef.get().AcceptPicture();
	    }
	}
	
	/**
	 * Runs the check-in for the user id in a QR code. It yields true only when the server answered
	 * and its JSON carried a status; it yields false when the DNS test fails, the request fails or
	 * the body is not the expected JSON.
	 */
	public static class CheckinEmployeeFromQRCode extends AsyncTask<Void, Void, Boolean> {

		private String userId;
		
		public CheckinEmployeeFromQRCode(String userId) {
			this.userId = userId;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
        {
			Boolean success = false;
        	
        	// No request is made when Helper.TestDNS() returns false, and the task then yields
        	// false.
        	if (Helper.TestDNS())
        	{
				// The id is URL-encoded so characters in a scanned code, such as & or spaces, do
				// not break the query string.
				String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/User/Checkin?id=" + URLEncoder.encode(userId) + "&receptionId=" + Presentation.get().Id + "&teosDeviceId=" + Player.get().TeosDeviceId;

				Log.i("TEOSLOGGING", "Checking in/out employee with QR code, URL = : " + url);

				URL address;

				try 
				{
					address = new URL(url);
				
					try {
						// Clears the default agent property and sets an explicit User-Agent header
						// on this request instead.
						System.setProperty("http.agent", "");		   	
						URLConnection request = address.openConnection();
						// Both the connect and read timeouts are 5000 ms; a slow server ends in
						// the timeout branch below.
						request.setConnectTimeout(5000);
						request.setReadTimeout(5000);
						request.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
		           				
						try
						{
							InputStream in = request.getInputStream();
							    
							BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						  
							StringBuilder sb = new StringBuilder();
						  
							String line;
						  
							// Lines are joined again with '\n' so the whole body is parsed as one
							// JSON document.
							while ((line = reader.readLine()) != null) {
								sb.append(line);
								sb.append('\n');
							}
					    
							JSONObject json = new JSONObject(sb.toString());
							
							final Meetings.NFCData nfcData = new Meetings.NFCData();

							// getString throws JSONException when status is missing, which leaves
							// success false.
							final String status = json.getString("status");
							
							WeakReference<MainActivity> activityRef = MainActivity.activityRef;
							if (activityRef != null)
							{
								final Activity activity = activityRef.get();
								
								// The toast is posted to the UI thread, because doInBackground
								// runs on a worker thread.
								if (activity != null)
									activity.runOnUiThread(() -> CustomToast.ShowShortToast(activity, status));
							}
				            
							success = true;
						}
						catch (SocketTimeoutException ex)
						{
							success = false;
							
							// Just log that the connection timed out.
							Log.e("TEOSLOGGING", "Checking in/out employee with QR Code failure: " + ex.getMessage());
						}
						catch (IOException ex)
						{
							success = false;
							
							Log.e("TEOSLOGGING", "Checking in/out employee with QR Code failure: " + ex.getMessage());
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
		           	catch (IOException ex)
					{
						success = false;
						
						Log.e("TEOSLOGGING", "Checking in/out employee with QR Code failure: " + ex.getMessage());
					}
		        }
		        catch (MalformedURLException ex)
		        {
		        	success = false;
		        	
		        	Log.e("TEOSLOGGING", "Checking in/out employee with QR Code failure: " + ex.getMessage());
		        }
        	}
        	
            return success;
        }
	}
	
	/**
	 * Same request flow as the QR variant, sent to /Reception/CheckinUser with the NFC id. It
	 * yields a new empty NFCData on success, and null on any failure or when the DNS test fails.
	 */
	public static class CheckinEmployee extends AsyncTask<Void, Void, Meetings.NFCData> {

		private String nfcId;
		
		public CheckinEmployee(String nfcId) {
			this.nfcId = nfcId;
		}
		
		@Override
		protected Meetings.NFCData doInBackground(Void... params) 
        {
			Meetings.NFCData nfcData = null;
        	
        	if (Helper.TestDNS())
        	{
				String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Reception/CheckinUser?nfcid=" + URLEncoder.encode(nfcId) + "&receptionId=" + Presentation.get().Id + "&teosDeviceId=" + Player.get().TeosDeviceId;

				Log.i("TEOSLOGGING", "Checking in/out employee with NFC, URL = : " + url);

				URL address;

				try 
				{
					address = new URL(url);
				
					try {
						System.setProperty("http.agent", "");		   	
						URLConnection request = address.openConnection();
						request.setConnectTimeout(5000);
						request.setReadTimeout(5000);
						request.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
		           				
						try
						{
							InputStream in = request.getInputStream();
							    
							BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						  
							StringBuilder sb = new StringBuilder();
						  
							String line;
						  
							while ((line = reader.readLine()) != null) {
								sb.append(line);
								sb.append('\n');
							}
					    
							JSONObject json = new JSONObject(sb.toString());
							
							nfcData = new Meetings.NFCData();

							final String status = json.getString("status");
							
							WeakReference<MainActivity> activityRef = MainActivity.activityRef;
							if (activityRef != null)
							{
								final Activity activity = activityRef.get();
								
								if (activity != null)
									activity.runOnUiThread(() -> CustomToast.ShowShortToast(activity, status));
							}
				            
							// Returns early with the new object; every catch branch sets null and
							// falls through to the final return.
							return nfcData;
						}
						catch (SocketTimeoutException ex)
						{
							nfcData = null;
							
							// Just log that the connection timed out.
							Log.e("TEOSLOGGING", "Checking in/out employee with NFC failure: " + ex.getMessage());
						}
						catch (IOException ex)
						{
							nfcData = null;
							
							Log.e("TEOSLOGGING", "Checking in/out employee with NFC failure: " + ex.getMessage());
						}
						catch (JSONException e) 
						{
							nfcData = null;
							
							e.printStackTrace();
						}
					}
		           	catch (IOException ex)
					{
						nfcData = null;
						
						Log.e("TEOSLOGGING", "Checking in/out employee with NFC failure: " + ex.getMessage());
					}
		        }
		        catch (MalformedURLException ex)
		        {
		        	nfcData = null;
		        	
		        	Log.e("TEOSLOGGING", "Checking in/out employee with NFC failure: " + ex.getMessage());
		        }
        	}
        	
            return nfcData;
        }
	}
	
	/**
	 * Builds scanner input one character at a time. LastCode is static, so every caller shares one
	 * buffer.
	 */
	public static class BarcodeListener
	{
		private static final BarcodeListener instance = new BarcodeListener();
		private static String LastCode = "";
		
		public static BarcodeListener getInstance() {
			return instance;
		}
		
		public void Write(int c) 
		{
			// 10 is the line feed that ends a code; every other value is appended as a char.
			if (c != 10) 
				LastCode += (char) c;
			else { 
				final String QRPrefix = "usercheckin";
				
				// For the input usercheckinAB12 followed by a line feed, AB12 remains and is sent
				// to the QR check-in. replace removes every occurrence of the marker, wherever it
				// appears.
				if (LastCode.contains(QRPrefix))
				{ 
					LastCode = LastCode.replace(QRPrefix, "");
					
					Log.i("TEOSLOGGING", "Trying to checkin/out employee with QR code");
					
					 // Uses the thread-pool executor so the check-in can run alongside other
					 // queued AsyncTasks instead of waiting behind them.
					 new Reception.CheckinEmployeeFromQRCode(LastCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else { 
					Log.i("TEOSLOGGING", "barcode-> full barcode: " + LastCode);
					
					// findViewById yields null when the activity has no view with this id, for
					// example before CreateReception has run.
					CustomWebview wv = MainActivity.activityRef.get().findViewById(ReceptionWebViewId);
					
					// quote the scanned code so it is passed as a plain javascript string
					if (wv != null)
						wv.loadUrl("javascript:barcodecheckin(" + JSONObject.quote(LastCode) + ")");
				}
				
				// Cleared after either branch, so the next character starts a new code.
				LastCode = "";
			} 
		}
	}
}
