/*
 * Integer codes for the kinds of meeting room template elements, from 0 for Start to 23 for
 * StartReservation.
 */
package com.galletor.galletor;

// Template constants for Meetingroom elements
public class MeetingRoomElement {
    /**
     * The values run consecutively from 0 to 23 with no gaps or duplicates, so each code names
     * exactly one kind.
     */
    public static final int Start = 0;
    public static final int Extend = 1;
    public static final int Create = 2;
    public static final int Stop = 3;
    public static final int Status = 4;
    public static final int FindRoom = 5;
    public static final int FindRoomsBackground = 6;
    public static final int Logo = 7;
    public static final int RoomName = 8;
    public static final int NextMeetingTime = 9;
    public static final int MeetingOrganizer = 10;
    public static final int MeetingStartTime = 11;
    public static final int MeetingEndTime = 12;
    public static final int MeetingTitle = 13;
    public static final int MeetingDetails = 14;
    public static final int TimeUntilMeetingStarts = 15;
    public static final int Timeline = 16;
    public static final int RoomTemperature = 17;
    public static final int RoomHumidity = 18;
    public static final int RoomCO2Level = 19;
    public static final int RoomCapacity = 20;
    /**
     * These three are appended after RoomCapacity as 21 to 23 instead of sitting beside Create,
     * Status and Start.
     */
    public static final int CreateAdhoc = 21;
    public static final int StatusText = 22;
    public static final int StartReservation = 23;

}
