/*
 * Builds a horizontal row of three full-height panels, white side margins around a black centre
 * panel, and publishes that centre panel in a static field for content to be added to.
 */
package com.galletor.galletor;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OverlayCreator {
    /**
     * Holds the centre panel of the most recent overlay; each CreateOverlay call replaces it.
     */
    public static RelativeLayout MainLayout;
    public static LinearLayout CreateOverlay(Context context, final int windowWidth, final int windowHeight) {
        LinearLayout main = new LinearLayout(context);

        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        main.setLayoutParams(pairParams);

        RelativeLayout left = new RelativeLayout(context);
        // Width 0 plus weight splits the row 15/70/15, e.g. 150, 700 and 150 px on a 1000 px wide
        // screen.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
        // The left panel gets no colour of its own and shows this white background.
        main.setBackgroundColor(Color.parseColor("#ffffff"));

        MainLayout = new RelativeLayout(context);
        MainLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
        MainLayout.setBackgroundColor(Color.parseColor("#000000"));

        RelativeLayout right = new RelativeLayout(context);
        right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
        right.setBackgroundColor(Color.parseColor("#ffffff"));

        main.addView(left);
        main.addView(MainLayout);
        main.addView(right);

        return main;
    }
}
