/*
 * Holds shared meeting-display settings in one eagerly created instance returned by get(). The
 * constructor sets defaults that GlobalVars preference loading later overwrites.
 */
package com.galletor.galletor.models;

public class MeetingDisplay {
    private static final MeetingDisplay instance = new MeetingDisplay();

    public static MeetingDisplay get(){
        return instance;
    }

    public boolean active;
    public int alertTime1BeforeMeetingEnd;
    public int alertTime2BeforeMeetingEnd;
    public int meetingEndBehavior;
    public String MeetingEndtime;
    public boolean showTeosConnectInformation;

    /**
     * Not read from preferences; it starts empty.
     */
    public String EndTimeText;

    public MeetingDisplay() {
        active = false;
        alertTime1BeforeMeetingEnd = 900;
        alertTime2BeforeMeetingEnd = 300;
        meetingEndBehavior = 0;
        MeetingEndtime = "";
        showTeosConnectInformation = false;
        EndTimeText = "";
    }
}
