/*
 * Extends AppCompatTextView so that an ArrayIndexOutOfBoundsException thrown while setting text or
 * gravity is handled by retrying with the text's plain String form, which has no spans.
 */
package com.galletor.galletor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class PatchedTextView extends AppCompatTextView {

    public PatchedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); }

    public PatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs); }

    public PatchedTextView(Context context) {
        super(context); }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * On failure the current text is set again as a plain String and gravity is applied once more.
     * A second failure propagates to the caller.
     */
    @Override public void setGravity(final int gravity) {
        try { super.setGravity(gravity); }
        catch (ArrayIndexOutOfBoundsException ex) {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    /**
     * The fallback sends the plain String through the one-argument setText, which in TextView
     * comes back into this override.
     */
    @Override public void setText(final CharSequence text, final TextView.BufferType type) {
        try { super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) { setText(text.toString()); }
    }
}
