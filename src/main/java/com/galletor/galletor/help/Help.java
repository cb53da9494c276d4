/*
 * Toggles the visibility of the page's help views through one shared instance, with a handler that
 * hides them again after an inactivity delay. Each getInstance call either shows the views and
 * schedules the hide or, when they are visible, hides them and cancels the pending hide;
 * PageCreator's helpElementsVisible flag records the current state.
 */
package com.galletor.galletor.help;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.galletor.galletor.Element;
import com.galletor.galletor.PageCreator;

import java.util.List;

public final class Help {

    private static Help instance;

    /**
     * The first call creates the instance and always shows; later calls alternate based on the
     * shared flag.
     */
    public static Help getInstance(final Element element) {
        if (instance == null) {
            instance = new Help(element);
            instance.triggerView(element);
        } else if (PageCreator.get().helpElementsVisible) {
            instance.hideAllHelpElements();
            PageCreator.get().helpElementsVisible = false;
            instance.autoCloseHelpHandler.removeCallbacks(instance.autoCloseHelpRunnable);
        } else {
            instance.triggerView(element);
        }

        return instance;
    }

    /**
     * Created with the instance, so it posts to the looper of the thread that made the first
     * getInstance call.
     */
    private final Handler autoCloseHelpHandler = new Handler();
    private final Runnable autoCloseHelpRunnable;

    public Help(final Element element) {
        // Captures the element passed at construction, so the logged timeout is that element's
        // even when a later call scheduled the delay from another element.
        autoCloseHelpRunnable = () -> {
            Log.v("TEOSLOGGING", String.format("Hiding help elements due to set inactivity time out of %d second(s).", element.CloseAfterInactivitySeconds));
            hideAllHelpElements();
            PageCreator.get().helpElementsVisible = false;
        };
    }

    private void triggerView(Element element) {
        PageCreator.get().helpElementsVisible = true;
        displayAllHelpElements();
        // Seconds become milliseconds, e.g. 30 becomes 30000; the hide runs once unless
        // getInstance cancels it first.
        autoCloseHelpHandler.postDelayed(autoCloseHelpRunnable, element.CloseAfterInactivitySeconds * 1000);
    }

    private void hideAllHelpElements() {
        for (View view : PageCreator.get().helpElementList) {
            view.setVisibility(View.GONE);
            view.invalidate();
        }
    }

    private void displayAllHelpElements() {
        List<View> helpElements = PageCreator.get().helpElementList;
        for (int i = 0; i < helpElements.size(); i++) {
            helpElements.get(i).setVisibility(View.VISIBLE);
            helpElements.get(i).invalidate();
            Log.v("TEOSLOGGING", "Showing all help elements.");
        }
    }
}
