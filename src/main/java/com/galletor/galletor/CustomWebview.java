/*
 * WebView that adjusts soft-keyboard behaviour. It asks the keyboard for a search action key,
 * turns single-character backspaces into DEL key events, and hides the keyboard when Enter is
 * released. Multi-character key events are appended to the page's focused element through
 * JavaScript. Hiding the keyboard depends on MainActivity.GetCtx() returning an Activity. Any
 * exception in this extra handling is swallowed, and the base dispatch result is still returned.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.json.JSONObject;

public class CustomWebview extends WebView {

    private View view  = this;

    public CustomWebview(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // false marks the connection as not a full editor, so BaseInputConnection runs in its
        // simple mode and forwards committed text as key events.
        ExtenderInputConnection fic = new ExtenderInputConnection(this, false);
        // Overwrites any imeOptions already set, so the keyboard shows a search action key.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        return fic;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The base dispatch runs first, so the page receives the key before the keyboard is
        // hidden.
        boolean res = super.dispatchKeyEvent(event);
        try {
            // Hide the soft keyboard when enter is released
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Activity activity = (Activity) MainActivity.GetCtx();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = activity.getCurrentFocus();
                // getCurrentFocus can return null. A new View is created so that getWindowToken is
                // never called on null.
                if (currentFocus == null)
                    currentFocus = new View(activity);
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            // Append multi-character input to the focused element of the page
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                // JSONObject.quote turns the characters into a quoted, escaped JavaScript string,
                // so a"b becomes "a\"b" and cannot end the literal early.
                loadUrl("javascript:var prevText = document.activeElement.value;var afterText = document.activeElement.value = prevText + " + JSONObject.quote(event.getCharacters()) + ";");
            }
        }
        catch(Exception ignored) { }

        return res;
    }

    public class ExtenderInputConnection extends BaseInputConnection
            implements InputConnection {
        public ExtenderInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Keyboards report backspace as one character deleted before the cursor and none
            // after. That case is sent as a DEL down and up pair so the page handles it like a
            // hardware key, and any other deletion uses the default handling.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
