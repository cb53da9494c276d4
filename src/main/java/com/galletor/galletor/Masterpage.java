package com.galletor.galletor;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.VideoView;

import com.galletor.galletor.models.Page;

import java.util.ArrayList;
import java.util.List;

class Masterpage {
    static List<Element> currentPlacedFGMasterpageElements = new ArrayList<>();
    static List<Element> currentPlacedBGMasterpageElements = new ArrayList<>();
    private static int mpElementId = 1000;

    static void updateMasterPage(Context context) {
        ElementCreator ec = new ElementCreator(context, (MainActivity) MainActivity.GetCtx());

        if (Presentation.get().MasterPage != null) {
            Log.i("TEOSLOGGING", "Masterpage is not null");
            Log.i("TEOSLOGGING", "Masterpage elements: " + Presentation.get().MasterPage.getElements().size());
            // Go through all elements of the master page (foreground and background).
            for (Element element : Presentation.get().MasterPage.getElements()) {
                // Select only elements for the foreground.
                if (element.ZIndex >= 5000) {
                    // if element is not placed before, place it on the FrameLayout.
                    if(!currentPlacedFGMasterpageElements.contains(element)){
                        // Create a new element and store it's id.
                        element.CurrentPlacedId = mpElementId;
                        ec.PlaceElement(element, mpElementId, false, null, null);
                        currentPlacedFGMasterpageElements.add(element);
                        mpElementId++;
                    }
                    // If element was already placed back, remove the view and place it again.
                    else if(element.IsUpdated){
                        // Remove existing element from the screen.
                        removeElementFromMasterpage(element);
                        // Add new element
                        element.CurrentPlacedId = mpElementId;
                        ec.PlaceElement(element, mpElementId, false, null, null);
                        currentPlacedFGMasterpageElements.add(element);
                        mpElementId++;
                    }
                }

                // Select only elements for the background.
                if (element.ZIndex <= -1) {
                    // if element is not placed before, place it on the FrameLayout
                    if(!currentPlacedBGMasterpageElements.contains(element)){
                        ec.PlaceElement(element, mpElementId, false, null, null);
                        currentPlacedBGMasterpageElements.add(element);
                        mpElementId++;
                    }
                    // If element was already placed back, remove the view and place it again.
                    else if(element.IsUpdated){
                        // Remove existing element from the screen
                        removeElementFromMasterpage(element);
                        // Add new element
                        element.CurrentPlacedId = mpElementId;
                        ec.PlaceElement(element, mpElementId, false, null, null);
                        currentPlacedBGMasterpageElements.add(element);
                        mpElementId++;
                    }
                }

                element.IsUpdated = false;
            }

            // Foreground check of already placed elements. If the element is no longer in the masterpage,
            // element will be removed from the screen. Must be done in reverse order since all indexes are
            // shifted after removing an object from the FrameLayout.
            for (int i = MainActivity.MasterpageForeground.getChildCount()-1; i >= 0; i--) {
                boolean missing = true;
                for (Element element : Presentation.get().MasterPage.getElements()) {
                    if (element.CurrentPlacedId == MainActivity.MasterpageForeground.getChildAt(i).getId()) {
                        missing = false;
                    }
                }

                // Remove element from masterpage and screen if not found.
                if (missing) {
                    MainActivity.MasterpageForeground.removeView(MainActivity.MasterpageForeground.getChildAt(i));
                }
            }

            // Background check of already placed elements. If the element is no longer in the masterpage,
            // element will be removed from the screen. Must be done in reverse order since all indexes are
            // shifted after removing an object from the FrameLayout.
            for (int i = MainActivity.MasterpageBackground.getChildCount()-1; i >= 0; i--) {
                boolean missing = true;
                for (Element element : Presentation.get().MasterPage.getElements()) {
                    if (element.CurrentPlacedId == MainActivity.MasterpageBackground.getChildAt(i).getId()) {
                        missing = false;
                    }
                }

                // Remove element from masterpage and screen if not found.
                if (missing) {
                    MainActivity.MasterpageBackground.removeView(MainActivity.MasterpageBackground.getChildAt(i));
                }
            }
        } else {
            // Foreground check of already placed elements. Remove all elements if there is no masterpage
            for(int i = MainActivity.MasterpageForeground.getChildCount() - 1; i >= 0; i--) {
                MainActivity.MasterpageForeground.removeView(MainActivity.MasterpageForeground.getChildAt(i));
            }

            // Remove elements from background layer if there is no masterpage.
            for (int i = MainActivity.MasterpageBackground.getChildCount() - 1; i >= 0; i--) {
                View childView = MainActivity.MasterpageBackground.getChildAt(i);

                // Only while a video loops endlessly, and keep the video views themselves
                if(ElementCreator.loopVideoEndlessly && !(childView instanceof SurfaceView) && !(childView instanceof TextureView))
                    MainActivity.MasterpageBackground.removeView(childView);
            }
        }
    }
    /**
     * Hides all masterpage elements set by the user that should be invisible in the page.
     */
    static void hideMasterpageElements(Page currentPage) {
        // Show all elements in the masterpage.
        for(int i = 0; i < currentPlacedFGMasterpageElements.size(); i++){
            View v;
            v = MainActivity.MasterpageForeground.findViewById(currentPlacedFGMasterpageElements.get(i).CurrentPlacedId);
            if(v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        for(int i = 0; i < currentPlacedBGMasterpageElements.size(); i++){
            View v;
            v = MainActivity.MasterpageBackground.findViewById(currentPlacedBGMasterpageElements.get(i).CurrentPlacedId);
            if(v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        // Hide disabled elements.
        for (int i = 0; i < currentPage.DisabledMasterpageElements.size(); i++) {
            // Foreground.
            for (int j = 0; j < currentPlacedFGMasterpageElements.size(); j++) {
                if (currentPage.DisabledMasterpageElements.get(i).equals(currentPlacedFGMasterpageElements.get(j).Name)) {
                    View v = MainActivity.MasterpageForeground.findViewById(currentPlacedFGMasterpageElements.get(j).CurrentPlacedId);
                    if(v != null) {
                        // Stop the playback of the video.
                        if(v.getId() >= 1000 && v instanceof VideoView) {
                            ((VideoView)v).stopPlayback();
                        }
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Background.
            for (int j = 0; j < currentPlacedBGMasterpageElements.size(); j++) {
                if (currentPage.DisabledMasterpageElements.get(i).equals(currentPlacedBGMasterpageElements.get(j).Name)) {
                    View v = MainActivity.MasterpageBackground.findViewById(currentPlacedBGMasterpageElements.get(j).CurrentPlacedId);
                    if(v != null) {
                        // Stop the playback of the video.
                        if(v.getId() >= 1000 && v instanceof VideoView) {
                            ((VideoView)v).stopPlayback();
                        }
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private static void removeElementFromMasterpage(Element element) {
        // Foreground.
        for (int j = 0; j < currentPlacedFGMasterpageElements.size(); j++) {
            View v = MainActivity.MasterpageForeground.findViewById(element.CurrentPlacedId);
            if(v != null && v.getId() >= 1000) {
                // Stop the playback of the video.
                if(v instanceof VideoView) {
                    ((VideoView)v).stopPlayback();
                }

                // Remove the view.
                MainActivity.MasterpageForeground.removeView(v);
            }
        }

        // Background.
        for (int j = 0; j < currentPlacedBGMasterpageElements.size(); j++) {
            View v = MainActivity.MasterpageBackground.findViewById(element.CurrentPlacedId);
            if(v != null && v.getId() >= 1000) {
                // Stop the playback of the video.
                if(v instanceof VideoView) {
                    ((VideoView)v).stopPlayback();
                }

                // Remove the view.
                MainActivity.MasterpageBackground.removeView(v);
            }
        }
    }
}
