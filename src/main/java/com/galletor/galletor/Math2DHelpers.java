package com.galletor.galletor;

import android.graphics.PointF;

public class Math2DHelpers {

    // Rotates a point around <0,0>
    public static PointF RotatePoint(float x, float y, float angle) {
      // Convert from degrees to radians.
      double angleRadians = Math.toRadians(angle);

      return new PointF((float)((x * Math.cos(angleRadians)) - (y * Math.sin(angleRadians))),
              (float)((x * Math.sin(angleRadians)) + (y * Math.cos(angleRadians))));
    }

    public static float CalcScaleFactorRotatedRect(float width, float height, float angle) {
      // Calculate the four corners of the element rotated listed clockwise starting in the top left corner.
      PointF[] points = new PointF[] {
              RotatePoint(-width/2,  -height/2, angle),
              RotatePoint(width/2,   -height/2, angle),
              RotatePoint(width/2,   height/2, angle),
              RotatePoint(-width/2,  height/2, angle)
      };

      // Find the maximum x and y coordinates.
      double maxX = Double.NEGATIVE_INFINITY;
      double maxY = Double.NEGATIVE_INFINITY;
      for (PointF p : points) {
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
      }

      // Calculate the scale factor per axis.
      float scaleWidth = (float)(2*maxX) / width;
      float scaleHeight = (float)(2*maxY) / height;

      // Take the largest scale factor.
      return Math.max(scaleWidth, scaleHeight);
    }

}
