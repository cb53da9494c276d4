/*
 * Shared holder of meeting-room settings and state, reached through get(). It has no behavior, and
 * GlobalVars fills only MeetingRoomDatasourceId1 from preferences.
 */
package com.galletor.galletor.models;

import org.w3c.dom.Document;

public class MeetingRoomSolution {
    private static final MeetingRoomSolution instance = new MeetingRoomSolution();

    public static MeetingRoomSolution get(){
        return instance;
    }

    public boolean IsSingleRoom = false;
    public boolean IsDualRoom = false;
    public boolean InteractionByOrganizerOnly = false;
    public boolean TeosUsersOnly = false;

    public boolean DualRoomLandscape = false;

    public int MeetingRoomDatasourceId1 = 0;
    public int MeetingRoomDatasourceId2 = 0;
    public String MeetingRoomName1 ="";
    public String MeetingRoomName2 ="";

    /**
     * A parsed XML DOM document, null until some code assigns one.
     */
    public Document MeetingRoomData = null;

    public String MeetingRoomAvailableLastStatus1 = "";
    public String MeetingRoomAvailableLastStatus2 = "";

    public int MeetingRoomType = 0;

    public boolean HasTravelTimes = false;

    public boolean HasTravelDistances = false;
}
