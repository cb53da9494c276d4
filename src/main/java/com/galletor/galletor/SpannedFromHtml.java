package com.galletor.galletor;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class SpannedFromHtml {

    /**
     * The Spanned for a rich text block's HTML. The flags (Html.FROM_HTML_MODE_*) apply from
     * Android 7 on; before that the one-argument form is the only one there is.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, int flags) {
        if (html == null) {
            html = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flags);
        }
        return Html.fromHtml(html);
    }
}
