// Stands in for Yealink's SDK light device (YLLightDevice): one LED of a room panel, which keeps
// what it was last told (on, colour) instead of driving hardware.
package com.yealink.sdk.base.light;

public class YLLightDevice {

    public final int id;
    public volatile int on;
    public volatile int color;

    public YLLightDevice(int id) {
        this.id = id;
    }
}
