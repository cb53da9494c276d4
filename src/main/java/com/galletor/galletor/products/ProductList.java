/*
 * Builds the order summary shown over a product overlay, and fetches, submits and clears the
 * product lists behind it. GetProductLists downloads the lists as JSON in the background, starts a
 * download for each product image, decodes images already on disk, and stores the list with
 * category 0 or 1 on the player. ProductOrderFinalization puts the summary on top of the overlay
 * and wires its back, close and complete buttons. Complete starts SubmitOrder, which posts the
 * items and, on HTTP 200, runs ResetCounts and removes the overlay. The static additionalInfo
 * keeps the typed note between openings of the summary until ResetCounts clears it.
 */
package com.galletor.galletor.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galletor.galletor.CustomToast;
import com.galletor.galletor.DownloadFile;
import com.galletor.galletor.DownloadFileParams;
import com.galletor.galletor.Element;
import com.galletor.galletor.ElementCreator;
import com.galletor.galletor.FileManager;
import com.galletor.galletor.Helper;
import com.galletor.galletor.MainActivity;
import com.galletor.galletor.PageCreator;
import com.galletor.galletor.R;
import com.galletor.galletor.Translator;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList {
    public Integer Id;
    public String Name;
    public Integer Category;
    public ArrayList<ProductListItem> Products = new ArrayList<>();
    public Boolean OrderStatus = false;
    /**
     * Shared by all instances and calls. The back button writes it, each new summary reads it, and
     * ResetCounts sets it to null, so a note survives going back but not closing or a successful
     * order.
     */
    private static String additionalInfo;



    /**
     * Needs the ProductOverlay view to be present in the main activity already, since it is looked
     * up there and not created. Every touch, keystroke or back press restarts autoCloseRunnable
     * with a delay of CloseAfterInactivitySeconds times 1000 ms, so 30 seconds becomes a delay of
     * 30000 ms.
     */
    public static void ProductOrderFinalization(final Context context, final Element element, final ArrayList<ProductListItem> items, final Handler autoCloseHandler, final Runnable autoCloseRunnable){

        final RelativeLayout overlay = MainActivity.activityRef.get().findViewById(R.id.ProductOverlay);

        // A summary left from an earlier call is removed first, so at most one view with this id
        // sits in the overlay and the lookups below find the new one.
        if(overlay.findViewById(R.id.product_order_wrapper) != null)
            overlay.removeView(overlay.findViewById(R.id.product_order_wrapper));


        ConstraintLayout constraintLayout = new ConstraintLayout(context);
        LayoutInflater inflater = LayoutInflater.from(constraintLayout.getContext());
        final View finalization = inflater.inflate(R.layout.product_order, constraintLayout, false);

        // We scale to the screen size of the device and then to the layouts "density"
        Point screenScale = ElementCreator.getScreenScale(context);
        // Example: a 1920 by 1200 screen gives factors of 1.5 and 1.5, so the view becomes about
        // 1920 by 1200 pixels, the scaled screen size itself.
        float screenScaleX = screenScale.x / 1280f;
        float screenScaleY = screenScale.y / 800f;

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int) (1280 * screenScaleX), (int) (800*screenScaleY));

        // The order view is given the scaled layout params and the order wrapper id
        finalization.setLayoutParams(layoutParams);
        finalization.setId(R.id.product_order_wrapper);

        // Touching the overlay background hides the keyboard and restarts the inactivity timer.
        // Returning true consumes the event so it is not handled further.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.v("TEOSLOGGING","Go fullscreen and hide keyboard by touching the overlay.");
                Helper.hideKeyboardSetActivityFullscreen((Activity) MainActivity.GetCtx());
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseHandler.postDelayed(autoCloseRunnable, element.CloseAfterInactivitySeconds * 1000);
                return true;
            }
        });

        RecyclerView productOverview = finalization.findViewById(R.id.product_overview);
        // The product list handles its touches the same way as the overlay and also consumes them.
        productOverview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.v("TEOSLOGGING","Go fullscreen and hide keyboard by touching the productlist.");
                Helper.hideKeyboardSetActivityFullscreen((Activity) MainActivity.GetCtx());
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseHandler.postDelayed(autoCloseRunnable, element.CloseAfterInactivitySeconds * 1000);
                return true;
            }
        });
        // The adapter gets the same items list the caller passed in, so it shows the counts as
        // they are at this moment.
        productOverview.setLayoutManager(new LinearLayoutManager(context));
        productOverview.setAdapter(new ProductOverviewRecyclerViewAdapter(context, items));

        final EditText additionalText = finalization.findViewById(R.id.product_additional_text);
        // Unlike the two listeners above, this one returns false, so the text field still handles
        // the touch itself and can take focus and open the keyboard.
        additionalText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseHandler.postDelayed(autoCloseRunnable, element.CloseAfterInactivitySeconds * 1000);
                return false;
            }
        });
        additionalText.addTextChangedListener(new TextWatcher() {
            // typing restarts the auto close timer
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseHandler.postDelayed(autoCloseRunnable, element.CloseAfterInactivitySeconds * 1000);
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        // Restores the note saved by the back button. After a close or a successful order it is
        // null, and the field stays empty.
        if(additionalInfo != null)
            additionalText.setText(additionalInfo);

        // The product content is hidden rather than removed, so the back button can show it again
        // with its state unchanged.
        overlay.findViewById(R.id.ProductOverlayContent).setVisibility(View.INVISIBLE);
        overlay.addView(finalization);


        // These buttons are searched for in the whole overlay, so the lookups only find them
        // because the summary was added just above.
        final RelativeLayout backButton = overlay.findViewById(R.id.orderBackBtn);
        final RelativeLayout closeButton = overlay.findViewById(R.id.orderCloseBtn);
        final RelativeLayout completeButton = overlay.findViewById(R.id.orderCompleteBtn);


        // on go back offscreen keyboard gets hidden and activity goes fullscreen
        // additional text field remains persistent for next order window invocation
        backButton.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("TEOSLOGGING","Back button pressed");
                Activity activity = (Activity) MainActivity.GetCtx();
                View view_request = activity.getCurrentFocus();
                if (view_request != null) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view_request.getWindowToken(), 0);
                }

                Helper.SetActivityFullscreen(MainActivity.activityRef.get());

                overlay.findViewById(R.id.ProductOverlayContent).setVisibility(View.VISIBLE);
                EditText additional_text = finalization.findViewById(R.id.product_additional_text);
                // The note is saved before the view is removed, because the text field is removed
                // along with it.
                additionalInfo = additional_text.getText().toString();
                overlay.removeView(finalization);

                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseHandler.postDelayed(autoCloseRunnable, element.CloseAfterInactivitySeconds * 1000);
            }
        });


        // on close button pressed, checkboxes are reset, additional text become null, keyboard gets hidden
        // window offscreen gets closed
        closeButton.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("TEOSLOGGING","Close button pressed");
                Activity activity = (Activity) MainActivity.GetCtx();
                View view_request = activity.getCurrentFocus();
                if (view_request != null) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view_request.getWindowToken(), 0);
                }

                Helper.SetActivityFullscreen(MainActivity.activityRef.get());

                // The reset runs on a pool thread while the overlay is removed at once on the UI
                // thread; it clears both the counts and the saved note.
                new ResetCounts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                // ResetCounts resets additionalInfo

                PageCreator.get().CurrentShownPage.removeView(overlay);
            }
        });

        // on order finalization the order gets submitted and the keyboard gets hidden
        // on success, counts are reset and the overlay is closed; on error, the complete button is enabled again
        completeButton.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("TEOSLOGGING","Complete button pressed");
                // Disabled first so that repeated taps cannot start a second SubmitOrder. Only the
                // failure path in SubmitOrder enables it again.
                completeButton.setEnabled(false);

                final EditText additionalTxt = overlay.findViewById(R.id.product_additional_text);
                // The note is read here on the UI thread and passed in as a string, because the
                // background task does not read views.
                final String additionalInfoTmp = additionalTxt.getText().toString();

                // element.CompletionText must not be null, since SubmitOrder calls equals on it
                // after the request.
                new SubmitOrder(items, additionalInfoTmp, element.CompletionText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

                Activity activity = (Activity) MainActivity.GetCtx();
                View view_request = activity.getCurrentFocus();
                if (view_request != null) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view_request.getWindowToken(), 0);
                }

                Helper.SetActivityFullscreen(MainActivity.activityRef.get());
            }
        });
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. It
     * requires the file path to start with the base path plus a separator. With base /data/files,
     * the name "../x.png" resolves to /data/x.png and gives false; /data/files2/x.png also gives
     * false because of the separator; the base folder itself gives false. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes each current name back through setName so TranslatedName is computed again from the
     * translator's current state. TranslatedDescription is left unchanged.
     */
    public void UpdateTranslations() {
        for (ProductListItem product : Products) {
            product.setName(product.getName());
        }
    }

    /**
     * All work happens in doInBackground and nothing is returned. Its results reach the rest of
     * the app only through the Player fields it sets.
     */
    public static class GetProductLists extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/ServiceAndCatering/GetProductLists/" + Player.get().TeosDeviceId;
            try {
                URL url_link = new URL(url);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = url_link.openConnection();
                    // Both timeouts are 4 seconds. A timeout while reading is an IOException
                    // inside the innermost try and is logged by its general Exception handler.
                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setReadTimeout(4000);
                    urlConnection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                    try {
                        InputStream in = urlConnection.getInputStream();
                        // Lines are joined with newlines, which the JSON parser ignores, so the
                        // exact line breaks of the reply do not matter.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
                        StringBuilder sb = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        in.close();
                        String result_jsonString = sb.toString();


                        // Expects a top-level array of lists, each with Id, Name, Category and a
                        // Products array. A missing key throws JSONException, which stops the rest
                        // of the parse; lists already stored on the player stay as they are.
                        JSONArray array = new JSONArray(result_jsonString);
                        if (array.length() > 0){
                            for(int y = 0; y < array.length(); ++y){
                                JSONObject productListJson = array.getJSONObject(y);
                                ProductList productListObj = new ProductList();
                                productListObj.Id = productListJson.getInt("Id");
                                productListObj.Name = productListJson.getString("Name");
                                productListObj.Category = productListJson.getInt("Category");
                                productListObj.Products = new ArrayList<>();
                                JSONArray products = productListJson.getJSONArray("Products");
                                if(products != null && products.length() > 0 ){
                                    for(int p = 0; p < products.length(); ++p){
                                        JSONObject productObj = products.getJSONObject(p);
                                        ProductListItem item = new ProductListItem();
                                        item.Id = productObj.getInt("Id");
                                        item.setName(productObj.getString("Name"));
                                        item.setDescription(productObj.getString("Description"));
                                        item.Category = productObj.getInt("Category");
                                        item.ImageString = productObj.getString("Image");

                                        // Each image name is recorded once in FilesCurrentlyUsed;
                                        // the contains check keeps it free of duplicates.
                                        if(!Player.get().FilesCurrentlyUsed.contains(item.ImageString)){
                                            Player.get().FilesCurrentlyUsed.add(item.ImageString);
                                        }

                                        ImageView imageholder = new ImageView(MainActivity.GetCtx());

                                        // Uri.encode also encodes the slash, so an image named "a
                                        // b.png" is requested as
                                        // /upload/product_image%2Fa%20b.png.
                                        String image_url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/upload/" + Uri.encode("product_image/" + item.ImageString);
                                        String save_location = "files/" + item.ImageString;
                                        File imagefile = new File(FileManager.getFilePath() + "/" + save_location);
                                        // Both the download and the decode need the file to
                                        // resolve inside the files folder. A name that leaves it
                                        // is logged, and the item keeps a null Image.
                                        boolean imageInFilesFolder = isInsideFolder(new File(FileManager.getFilePath() + "/files"), imagefile);
                                        if (imageInFilesFolder) {
                                            DownloadFileParams downloadParams = new DownloadFileParams(image_url, save_location, false, "", imageholder);
                                            try{
                                                // The download is started on another pool thread and
                                                // not awaited, so the exists check below may only
                                                // find a file that was saved earlier.
                                                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadParams);
                                            } catch(RejectedExecutionException ree){
                                                Log.e("TEOSLOGGING", "Error downloading image: " + ree.getMessage());
                                            } catch(Exception ex){
                                                Log.e("TEOSLOGGING", "Error downloading image other: " + ex.getMessage());
                                            }
                                        } else {
                                            Log.e("TEOSLOGGING", "Error downloading image: invalid image name " + item.ImageString);
                                        }

                                        if (imageInFilesFolder && imagefile.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // RGB_565 stores two bytes per pixel instead of
                                                // four, which halves the bitmap's memory and drops
                                                // transparency.
                                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                                item.Image = BitmapFactory.decodeFile(imagefile.getAbsolutePath(), options);
                                            }
                                            catch(Exception e){
                                                Log.e("TEOSLOGGING", "Error loading image:" + e.getMessage());
                                            }
                                        }
                                        // Every fetched item starts with a count of zero, so
                                        // refetching the lists discards counts already entered.
                                        item.Count = 0;
                                        productListObj.Products.add(item);
                                    }
                                }

                                // Category 0 replaces the service list and 1 the catering list.
                                // Lists with any other category are parsed and then dropped. When
                                // several lists share a category, the last one in the array wins.
                                if(productListObj.Category == 0){
                                    Player.get().ServiceProducts = productListObj;
                                }

                                if(productListObj.Category == 1){
                                    Player.get().CateringProducts = productListObj;
                                }
                            }
                        }
                    } catch (JSONException jsone) {
                        Log.e("TEOSLOGGING", "GETTING PRODUCT LISTS - unable to parse JSON: " + jsone.getMessage());
                    }
                    catch (Exception e) {
                        Log.e("TEOSLOGGING", "GETTING PRODUCT LISTS: " + e.getMessage());
                    }
                } catch (IOException ioe) {
                    Log.e("TEOSLOGGING", "GETTING PRODUCT LISTS: " + ioe.getMessage());
                }
            } catch (MalformedURLException murle) {
                Log.e("TEOSLOGGING", "GETTING PRODUCT LISTS: " + murle.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {}
    }

    /**
     * Returns true only when the server answers with status 200; every other status, and every
     * exception, leads to false.
     */
    public static class SubmitOrder extends AsyncTask<Void, Void, Boolean> {
        String additionalInfoValue;
        ArrayList<ProductListItem> itemsValue;
        String completionTextValue;
        /**
         * Keeps the same items list the caller passed, not a copy.
         */
        public SubmitOrder(ArrayList<ProductListItem> items, String additionalInfo, String completionText){
            additionalInfoValue = additionalInfo;
            itemsValue = items;
            completionTextValue = completionText;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The overlay is looked up again rather than captured, since it may have been removed
            // from the page while the request ran.
            final RelativeLayout overlay = MainActivity.activityRef.get().findViewById(R.id.ProductOverlay);

            if(result){
                // On success the counts and the saved note are cleared and the whole overlay is
                // removed from the current page.
                new ResetCounts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

                PageCreator.get().CurrentShownPage.removeView(overlay);

                // An empty completion text falls back to a translated default thank-you message.
                if(!completionTextValue.equals(""))
                    CustomToast.ShowToast(MainActivity.activityRef.get(), completionTextValue);
                else
                    CustomToast.ShowToast(MainActivity.activityRef.get(), Translator.GetTranslation("Thank you for your order, we will be with you shortly"));
            } else {
                CustomToast.ShowToast(MainActivity.activityRef.get(), "Something went wrong, unable to process your request at this time.");
                // If the overlay is already gone, overlay is null and findViewById throws
                // NullPointerException. That exception is caught and logged, and no button is
                // enabled.
                try {
                    RelativeLayout completeButton = overlay.findViewById(R.id.orderCompleteBtn);
                    completeButton.setEnabled(true);
                } catch(NullPointerException e){
                    Log.e("TEOSLOGGING", "The product overlay has already been closed." + e.getMessage());
                }
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // If building the JSON fails, the error is only logged and the partly filled object is
            // still posted below.
            JSONObject submitObj = new JSONObject();
            try{
                submitObj.put("additional", additionalInfoValue);
                JSONArray products = new JSONArray();
                // Every item in the list is sent with its current count, whatever that count is.
                for(ProductListItem item : itemsValue){
                    JSONObject product_obj = new JSONObject();
                    product_obj.put("Name", item.getName());
                    product_obj.put("Count", item.Count);
                    product_obj.put("Category", item.Category);
                    product_obj.put("Description", item.getDescription());
                    product_obj.put("Id", item.Id);
                    products.put(product_obj);
                }
                submitObj.put("products", products);
            } catch(JSONException jSone){
                Log.e("TEOSLOGGING", "PRODUCTLIST ORDER JSON: " + jSone.getMessage());
            } catch(Exception e){
                Log.e("TEOSLOGGING", "PRODUCTLIST ORDER EXC: " + e.getMessage());
            }

            String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/ServiceAndCatering/PlaceOrder/" + Player.get().TeosDeviceId;
            try {
                URL url_link = new URL(url);
                try {
                    System.setProperty("http.agent", "");
                    HttpURLConnection urlConnection = (HttpURLConnection) url_link.openConnection();
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setReadTimeout(4000);
                    // A chunk length of 0 selects the default length, so the body is streamed in
                    // chunks without a Content-Length header.
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty ( "User-Agent", "GalleTorNativeAndroidPlayer" );
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    OutputStream os = urlConnection.getOutputStream();

                    final DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                    // The body is the JSON text encoded as UTF-8, which matches the charset named
                    // in the Content-Type header.
                    printout.write(submitObj.toString().getBytes(StandardCharsets.UTF_8));
                    printout.flush();
                    printout.close();

                    os.close();

                    // getResponseCode finishes the request and reads the status. Only exactly 200
                    // counts as success, so a 201 or 204 reply returns false.
                    int replyCodeFromTeos = urlConnection.getResponseCode();
                    Log.i("TEOSLOGGING", "PRODUCTLIST ORDER POST: " + replyCodeFromTeos);

                    if(replyCodeFromTeos == 200){
                        Log.i("TEOSLOGGING", "PRODUCTLIST ORDER POST: " + urlConnection.getResponseMessage());
                        return true;
                    } else {
                        Log.e("TEOSLOGGING", "PRODUCTLIST ORDER POST: " + urlConnection.getResponseMessage());
                        urlConnection.disconnect();
                    }

                } catch(IOException ioe){
                    Log.e("TEOSLOGGING", "PRODUCTLIST ORDER POST: " + ioe.getMessage());
                } catch(Exception e){
                    Log.e("TEOSLOGGING", "PRODUCTLIST ORDER EXC: " + e.getMessage());
                    e.printStackTrace();
                }
            } catch(MalformedURLException murle){
                Log.e("TEOSLOGGING", "PRODUCTLIST ORDER POST: " + murle.getMessage());
            } catch(Exception e){
                Log.e("TEOSLOGGING", "PRODUCTLIST ORDER EXC: " + e.getMessage());
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Sets every count in both player lists to zero and clears the saved note. Both
     * ServiceProducts and CateringProducts must already be loaded, because it iterates both of
     * them.
     */
    public static class ResetCounts extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {

            for(ProductListItem item : Player.get().ServiceProducts.Products){
                item.setCount(0);
            }
            for(ProductListItem item : Player.get().CateringProducts.Products){
                item.setCount(0);
            }

            if(additionalInfo != null){
                additionalInfo = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute(){}
    }

}
