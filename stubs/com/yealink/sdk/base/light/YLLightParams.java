// Stands in for Yealink's SDK YLLightParams: the colour a light is switched on with (the player
// uses 1 green, 2 red, 3 yellow).
package com.yealink.sdk.base.light;

public class YLLightParams {

    public int color;
}
