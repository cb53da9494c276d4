/*
 * Builds a help overlay view for one element: an image view stacked under a text view in a
 * FrameLayout. The constructor first picks the background, using the element's image when a local
 * copy is present and its background colour otherwise. It then applies text colour, label, size,
 * alignment and font. returnHelpElement attaches both views to the frame and hands it to the
 * caller.
 */
package com.galletor.galletor.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galletor.galletor.DownloadFile;
import com.galletor.galletor.DownloadFileParams;
import com.galletor.galletor.Element;
import com.galletor.galletor.ElementCreator;
import com.galletor.galletor.FileManager;
import com.galletor.galletor.FontCache;
import com.galletor.galletor.Fonts;
import com.galletor.galletor.Helper;
import com.galletor.galletor.PlaylistElement;
import com.galletor.galletor.Presentation;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class GenerateHelpElement {

    /**
     * Shows the background image, or the background colour when no image was set.
     */
    ImageView helpImageView;
    TextView helpTextView;
    ViewGroup viewGroup;

    /**
     * Views are created and styled here but attached to viewGroup only in returnHelpElement.
     */
    public GenerateHelpElement(Context context, Element element, PlaylistElement playlistElement) {

        helpImageView = new ImageView(context);
        helpTextView = new TextView(context);
        viewGroup = new FrameLayout(context);

        //Set Background Color
        int[] colors = generateColorCodes(element);

        // Colour index 0 is the background and 1 the foreground, as built in generateColorCodes;
        // the colour is a fallback, used only when no image was placed.
        if (!setBackgroundImage(element)) {
            helpImageView.setBackgroundColor(colors[0]);
        }

        //Set Text Color
        helpTextView.setTextColor(colors[1]);

        helpTextView.setText(element.ButtonLabel);

        setTextProperties(context, element, playlistElement);
    }

    private void setTextProperties(Context context, Element element, PlaylistElement playlistElement) {
        // Size is in pixels, scaled by the presentation's vertical factor and rounded down, e.g.
        // FontSize 24 with ScaleFactorY 0.75 gives 18 px.
        helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));

        if (Helper.IsRightToLeftLanguage()) {
            helpTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            helpTextView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        helpTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        helpTextView.setGravity(Gravity.CENTER);
        helpTextView.setLayoutParams(ElementCreator.GetLayoutParams(element, playlistElement));

        int font_style = Typeface.NORMAL;
        // Only a weight of bold, in any letter case, selects the bold style; every other value is
        // normal.
        if (element.FontWeight.toLowerCase().equals("bold")) {
            font_style = Typeface.BOLD;
        }

        boolean setFont = false;
        System.gc();
        // Uses the first customer font whose name matches the family case-insensitively and stops
        // there; if loading it throws, or nothing matches, the default typeface with the chosen
        // style is used.
        for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
            if (!font.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                continue;
            }

            Typeface tf;
            try {
                tf = FontCache.get(font.FontFileName, context);
                helpTextView.setTypeface(tf, font_style);
                setFont = true;
            } catch (Exception e) {
                Log.e("TEOSLOGGING", "Unable to set the font:" + element.FontFamily);
            }
            break;
        }
        if (!setFont) {
            helpTextView.setTypeface(null, font_style);
        }
    }

    /**
     * Parses the background and foreground colour strings in that order; a null, blank or
     * unparseable string yields 0, which is a fully transparent colour int.
     */
    private int[] generateColorCodes(Element element) {
        String[] colorCodes = {element.Background, element.Foreground};
        int[] colors = {0, 0};
        for (int i = 0; i < colorCodes.length; i++) {
            try {
                if (!colorCodes[i].trim().isEmpty()) {
                    colors[i] = Color.parseColor(colorCodes[i]);
                }
            } catch (Exception e) {
                colors[i] = 0;
                Log.e("TEOSLOGGING", "Could not set color: " + colorCodes[i]);
            }
        }
        return colors;
    }

    /**
     * Returns true only when a local copy of the source was decoded and set on the image view.
     * Sources that are empty, contain :// or resolve outside the files directory are skipped.
     */
    private boolean setBackgroundImage(Element element) {
        boolean setImage = false;
        if (!element.Source.isEmpty()) {
            if (!element.Source.contains("://") && isInsideFilesDir(element.Source)) {
                // Records the file as in use, without duplicates, before any download.
                if (!Player.get().FilesCurrentlyUsed.contains(element.Source)) {
                    Player.get().FilesCurrentlyUsed.add(element.Source);
                }
                String url = GlobalVars.GetUrl("designer") + "/upload/" + Player.get().CustomerId + "/" + Uri.encode(element.Source);
                DownloadFileParams downloadFileParams = new DownloadFileParams(url, "files/" + element.Source, false, "", helpImageView);
                try {
                    // Starts a background download of the source into files/ and passes it the
                    // image view; a rejected task is ignored, leaving whatever local copy already
                    // exists.
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                } catch (RejectedExecutionException ignored) {
                }

                try {
                    // Update image population
                    File imageFile = new File(FileManager.getFilePath() + "/files/" + element.Source);
                    // A copy already on disk is shown at once; on a first run the file may not
                    // exist yet, so the method returns false and the colour background is used.
                    if (imageFile.exists()) {
                        try {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            helpImageView.setImageBitmap(myBitmap);
                            setImage = true;
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "Error placing help image:" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.e("TEOSLOGGING", "File does not exists" + e.getMessage());
                }
            }
        }
        return setImage;
    }

    /**
     * Resolves both paths canonically so that .. segments and links are followed before comparing.
     * Requiring the separator after the base rejects the base itself and siblings such as files2;
     * for example, ../x resolves outside the base and returns false.
     */
    private static boolean isInsideFilesDir(String source) {
        try {
            File base = new File(FileManager.getFilePath() + "/files").getCanonicalFile();
            File target = new File(base, source).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            Log.e("TEOSLOGGING", "Could not resolve file path: " + e.getMessage());
            return false;
        }
    }

    /**
     * Attaches the image first so the text draws above it; a second call would add views that
     * already have a parent, which Android rejects with IllegalStateException.
     */
    public ViewGroup returnHelpElement() {
        viewGroup.addView(helpImageView);
        viewGroup.addView(helpTextView);
        return viewGroup;
    }
}
