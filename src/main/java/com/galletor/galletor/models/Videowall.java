/*
 * Shared holder of video-wall layout values, all of which are set from preferences on load. Fields
 * without initializers start at Java's zero or false, so Id is 0 until loading, where its fallback
 * becomes -1.
 */
package com.galletor.galletor.models;

public class Videowall {
    private static final Videowall instance = new Videowall();

    public static Videowall get(){
        return instance;
    }

    public boolean Enabled = false;
    public int Id;
    public float TotalWidth;
    public float TotalHeight;
    public int ScreenOffsetX;
    public int ScreenOffsetY;
    public boolean IsMasterScreen;
    public int NrOfScreens;
    public boolean CutContentPerDisplay;
    public float RotationAngle;
    public float BezelTopFraction;
    public float BezelRightFraction;
    public float BezelBottomFraction;
    public float BezelLeftFraction;
}
