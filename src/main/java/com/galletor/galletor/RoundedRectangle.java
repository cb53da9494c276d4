/*
 * Creates a filled rectangle GradientDrawable in the given color, with every corner rounded by the
 * given pixel radius.
 */
package com.galletor.galletor;

import android.graphics.drawable.GradientDrawable;

public class RoundedRectangle 
{
	public GradientDrawable draw(int color, int cornerRadius)
	{
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(color);
		shape.setCornerRadius(cornerRadius);
		
		return shape;
	}

}
