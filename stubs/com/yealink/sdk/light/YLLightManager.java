// Stands in for Yealink's SDK YLLightManager: offers one stand-in light device and records each
// light() call in CALLS ("<id> off" or "<id> on color <n>") instead of driving hardware.
package com.yealink.sdk.light;

import com.yealink.sdk.base.light.YLLightDevice;
import com.yealink.sdk.base.light.YLLightParams;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YLLightManager {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private static final YLLightManager INSTANCE = new YLLightManager();

    private final List<YLLightDevice> mDevices = Collections.singletonList(new YLLightDevice(0));

    public static YLLightManager getInstance() {
        return INSTANCE;
    }

    public List<YLLightDevice> getLightDevices() {
        return mDevices;
    }

    /** Switches the light off (on == 0) or on with its last colour. */
    public void light(YLLightDevice device, int on) {
        device.on = on;
        CALLS.add(device.id + (on == 0 ? " off" : " on color " + device.color));
    }

    public void light(YLLightDevice device, int on, YLLightParams params) {
        device.color = params.color;
        light(device, on);
    }
}
