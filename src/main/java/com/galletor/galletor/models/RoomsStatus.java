/*
 * Shared holder of two rooms-status settings; the constructor defaults of 0 and 5 match the
 * preference fallbacks used on load.
 */
package com.galletor.galletor.models;

public class RoomsStatus {
    private static final RoomsStatus instance = new RoomsStatus();

    public static RoomsStatus get(){
        return instance;
    }

    public int DeviceGroupId;
    public int MinutesBeforeOrange;

    public RoomsStatus() {
        DeviceGroupId = 0;
        MinutesBeforeOrange = 5;
    }
}
