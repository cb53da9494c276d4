/*
 * Keeps shared load-progress flags in one eagerly created singleton and provides two static
 * helpers. ReadGlobalVarsFromSharedPreferences copies settings from the default SharedPreferences
 * into the Player, Presentation, MeetingRoomSolution, Videowall, Screensaver, MeetingDisplay and
 * RoomsStatus singletons, and it also derives device-type flags from android.os.Build strings.
 * GetUrl builds service base URLs from Player's UrlProtocol, DomainName, PlatformVersion and
 * TeosManageVersion. GetUrl therefore gives correct addresses only after the reader has loaded
 * those fields.
 */
package com.galletor.galletor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galletor.galletor.Presentation;
import com.galletor.galletor.Screensaver;

import java.util.Date;
import java.util.Objects;

public class GlobalVars {
    // ready booleans
    public boolean RoomControlLoaded = false;
    public boolean IptvLoaded = false;
    public boolean PresentationLoaded = false;
    public boolean PageDataLoaded = false;
    /**
     * FirstTimeStarted is the only flag here that starts true; the others start false.
     */
    public boolean FirstTimeStarted = true;
    public boolean FilesLoaded = false;
    public boolean FontsLoaded = false;
    public boolean StartedDownloadingFiles = false;


    /**
     * Starts at the moment the singleton is created, not at the time of any real check.
     */
    public Date LastSuccessfulDnsCheck = new Date();
    /**
     * The field default of false is replaced on load by the stored preference, whose fallback is
     * true.
     */
    public boolean RestartOnConnectionLoss = false;

    /**
     * Created eagerly when the class loads, so get() never returns null and every caller shares
     * these fields.
     */
    private static final GlobalVars instance = new GlobalVars();

    public static GlobalVars get(){
        return instance;
    }

    /**
     * Missing keys mostly take the getter's fallback, so a field can be reset to an empty string
     * or zero. The guarded blocks below replace a value only when the stored string is usable.
     */
    public static void ReadGlobalVarsFromSharedPreferences(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Player.get().StartupUrl = sharedPref.getString("prefStartupUrl", "");
        GlobalVars.get().RestartOnConnectionLoss = sharedPref.getBoolean("prefRestartOnConnectionLoss", true);
        Player.get().Name = sharedPref.getString("playerName", "");
        Player.get().Uid = sharedPref.getString("playerUid", "");
        // A later line in this method overwrites this value with the TEOSCustomerId preference, so
        // that key wins.
        Player.get().CustomerId = sharedPref.getString("customerId", "");

        Player.get().TeosManageVersion = sharedPref.getInt("TeosManageVersion", 0);

        // True only when the stored string is exactly 1; a missing value or any other text gives
        // false.
        Presentation.get().IsMeetingRoom = Objects.equals(sharedPref.getString("IsMeetingRoom", ""), "1");
        String meetingRoomDatasourceId1 = sharedPref.getString("MeetingRoomDatasourceId1", "");
        // The id is stored as a string. A value of 12 sets the field to 12, while 12a fails to
        // parse and is ignored, so the field keeps its earlier value.
        if (!(meetingRoomDatasourceId1 == null || meetingRoomDatasourceId1.isEmpty())){
            try {
                MeetingRoomSolution.get().MeetingRoomDatasourceId1 = Integer.parseInt(meetingRoomDatasourceId1);
            } catch (Exception ignored){}
        }

        String teosDeviceId = sharedPref.getString("TeosDeviceId", "");
        if (!(teosDeviceId == null || teosDeviceId.isEmpty())) {
            try {
                Player.get().TeosDeviceId = Integer.parseInt(teosDeviceId);
            } catch (Exception ignored) {
            }
        }

        // An empty value leaves Player's default protocol in place. DomainName, by contrast,
        // becomes empty when its preference is missing.
        String urlProtocol = sharedPref.getString("UrlProtocol", "");
        if (!(urlProtocol == null || urlProtocol.isEmpty())) {
            try {
                Player.get().UrlProtocol = urlProtocol;
            } catch (Exception ignored) {
            }
        }

        // Device-type flags come from android.os.Build strings compared in lower case, not from
        // preferences, so they are recomputed on every call.
        Player.get().IsPhilipsTablet = Build.BRAND.toLowerCase().contains("philips") && (Build.MODEL.toLowerCase().equals("10bdl4151t") || Build.MODEL.equalsIgnoreCase("10bdl4551t"));
        Player.get().IsYeaLinkRoomTablet = Build.MANUFACTURER.toLowerCase().contains("yealink") && Build.MODEL.toLowerCase().equals("roompanel");
        Player.get().IsQeedjiRoomTablet = Build.MANUFACTURER.toLowerCase().contains("qeedji") && Build.MODEL.toLowerCase().equals("tab10s");
        Player.get().IsBravia = Build.MODEL.toLowerCase().contains("bravia");
        Player.get().IsNec = Build.MODEL.toLowerCase().contains("ops-drd");
        Player.get().IsAppc10DSQL = Build.MODEL.toLowerCase().contains("10dsk") || Build.MODEL.toLowerCase().contains("10dsqpl") || Build.MODEL.toLowerCase().contains("teos-book");
        Player.get().IsAppc10SLBE = Build.MODEL.toLowerCase().contains("10slbe");
        Player.get().IsAppc7XPL = Build.MODEL.toLowerCase().contains("7xpl") || Build.MODEL.toLowerCase().contains("7x-series");
        // The 10slb test excludes models that contain 10slbe, so such a model sets only
        // IsAppc10SLBE.
        Player.get().IsAppc10SLB = Build.MODEL.toLowerCase().contains("10xpl") || (Build.MODEL.toLowerCase().contains("10slb") && !(Build.MODEL.toLowerCase().contains("10slbe"))) || Build.MODEL.toLowerCase().contains("10x-series") || Build.MODEL.toLowerCase().contains("10xn-series") || Build.MODEL.toLowerCase().contains("10slbn-series") || Build.MODEL.toLowerCase().contains("10n-x-slb-series");
        Player.get().IsIAdea = Build.MANUFACTURER.toLowerCase().equals("iadea");
        // A model that matches both the DSQL pattern and the SLB pattern keeps only the SLB flag.
        if (Player.get().IsAppc10SLB){
            Player.get().IsAppc10DSQL = false;
        }
        Player.get().IsAPPC10SLBR23 = Build.MODEL.toLowerCase().contains("appc-") && Build.MODEL.toLowerCase().contains("r23");

        String playerscreenOrientation = sharedPref.getString("prefScreenOrientation", "");
        // The orientation is stored as a string and parsed to an int; a missing or empty value
        // keeps the current orientation.
        if (playerscreenOrientation != null && !playerscreenOrientation.equals("")) {
            Player.get().ScreenOrientation = Integer.parseInt(playerscreenOrientation);
        }

        Player.get().IsQbic = Build.BRAND.toLowerCase().equals("qbic") || Build.MANUFACTURER.toLowerCase().equals("qbic");

        // These keys fall back to an empty string or zero, which overwrites Player defaults such
        // as DomainName.
        Player.get().DomainName = sharedPref.getString("TEOSDomainName", "");
        Player.get().CustomerId = sharedPref.getString("TEOSCustomerId", "");
        Player.get().PresentationId = sharedPref.getString("TEOSPresentationId", "");
        Player.get().TemplateId = sharedPref.getInt("TEOSTemplateId", 0);
        Player.get().ipControlPassword = sharedPref.getString("TEOSIPControlPassword", "");

        // Set true only when the domain, customer id and presentation id are all non-empty; this
        // method never sets it back to false.
        if (!(Player.get().DomainName.isEmpty() || Player.get().CustomerId.isEmpty() || Player.get().PresentationId.isEmpty())){
            Player.get().FromTeosManage = true;
        }
        Player.get().TeosManageVersion = sharedPref.getInt("TeosManageVersion", 0);

        // The video-wall id falls back to -1 when it is not stored. The other wall values fall
        // back to zero or false, except CutContentPerDisplay, which falls back to true.
        Videowall.get().Id = sharedPref.getInt("TEOSVideowallId", -1);
        Videowall.get().Enabled = sharedPref.getBoolean("TEOSVideowallEnabled", false);
        Videowall.get().TotalWidth = sharedPref.getInt("TEOSVideowallTotalWidth", 0);
        Videowall.get().TotalHeight = sharedPref.getInt("TEOSVideowallTotalHeight", 0);
        Videowall.get().ScreenOffsetX = sharedPref.getInt("TEOSVideowallScreenOffsetX", 0);
        Videowall.get().ScreenOffsetY = sharedPref.getInt("TEOSVideowallScreenOffsetY", 0);
        Videowall.get().IsMasterScreen = sharedPref.getBoolean("TEOSVideowallIsMasterScreen", false);
        Videowall.get().NrOfScreens = sharedPref.getInt("TEOSVideowallNrOfScreens", 0);
        Videowall.get().CutContentPerDisplay = sharedPref.getBoolean("TEOSVideowallCutContentPerDisplay", true);
        Videowall.get().RotationAngle = sharedPref.getFloat("TEOSVideowallRotationAngle", 0);
        Videowall.get().BezelTopFraction = sharedPref.getFloat("TEOSVideowallBezelTopFraction", 0);
        Videowall.get().BezelRightFraction = sharedPref.getFloat("TEOSVideowallBezelRightFraction", 0);
        Videowall.get().BezelBottomFraction = sharedPref.getFloat("TEOSVideowallBezelBottomFraction", 0);
        Videowall.get().BezelLeftFraction = sharedPref.getFloat("TEOSVideowallBezelLeftFraction", 0);

        Presentation.get().IptvTemplate = sharedPref.getString("TEOSIPTVTemplate", "");
        Presentation.get().IptvChannel1Url = sharedPref.getString("TEOSIptvChannel1Url", "");
        Presentation.get().IptvChannel2Url = sharedPref.getString("TEOSIptvChannel2Url", "");

        Screensaver.get().enabled = sharedPref.getBoolean("TEOSScreensaverEnabled", false);
        Screensaver.get().interruptedByTouch = sharedPref.getBoolean("TEOSScreensaverInterruptedByTouch", false);
        Screensaver.get().secondsIdleBeforeScreensaver = sharedPref.getInt("TEOSScreensaverSecondsIdle", 0);
        Screensaver.get().secondsMarginBeforeMeetings = sharedPref.getInt("TEOSScreensaverSecondsMarginBeforeMeeting", 0);
        Screensaver.get().secondsMarginAfterMeetings = sharedPref.getInt("TEOSScreensaverSecondsMarginAfterMeeting", 0);
        Screensaver.get().isSurvey = sharedPref.getBoolean("TEOSScreensaverIsSurvey", false);
        Screensaver.get().presentationId = sharedPref.getInt("TEOSScreensaverPresentationId", 0);
        Screensaver.get().turnDeviceOff = sharedPref.getBoolean("TEOSScreensaverTurnDeviceOff", false);

        MeetingDisplay.get().active = sharedPref.getBoolean("TEOSMeetingDisplayActive", false);
        // The fallbacks of 900 and 300 match the MeetingDisplay constructor defaults.
        MeetingDisplay.get().alertTime1BeforeMeetingEnd = sharedPref.getInt("TEOSMeetingDisplayAlertTime1", 900);
        MeetingDisplay.get().alertTime2BeforeMeetingEnd = sharedPref.getInt("TEOSMeetingDisplayAlertTime2", 300);
        MeetingDisplay.get().meetingEndBehavior = sharedPref.getInt("TEOSMeetingDisplayMeetingEndBehavior", 0);
        MeetingDisplay.get().MeetingEndtime = sharedPref.getString("TEOSMeetingDisplayMeetingEndTime", "");

        RoomsStatus.get().DeviceGroupId = sharedPref.getInt("RoomsStatusDeviceGroupId", 0);
        RoomsStatus.get().MinutesBeforeOrange = sharedPref.getInt("RoomsStatusMinutesBeforeOrange", 5);

        // Falls back to true here, although the MeetingDisplay constructor sets false.
        MeetingDisplay.get().showTeosConnectInformation = sharedPref.getBoolean("MeetingDisplayShowTeosConnectInformation", true);

        Presentation.get().IsAlarm = sharedPref.getBoolean("PresentationIsAlarm", false);

        // Only a positive stored id replaces WayfindingId. A zero or missing id leaves it as it
        // was, and any read error is swallowed.
        try {
            int WayFindingId = sharedPref.getInt("TEOSWayFindingId", 0);
            if (WayFindingId > 0) {
                Presentation.get().WayfindingId = WayFindingId;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The URL layout depends on TeosManageVersion, so call this only after preferences have been
     * loaded.
     */
    public static String GetUrl(String serviceName) {
        if (Player.get().TeosManageVersion < 226){
            return Player.get().UrlProtocol + "://" + serviceName + "." + Player.get().DomainName + "/" + Player.get().PlatformVersion;
        }
        else{
            switch (serviceName) {
                case "designer":
                case "htmlplayer":
                case "Reservation":
                    break;
                default:
                    serviceName = "services/" + serviceName;
                    break;
            }
            return Player.get().UrlProtocol + "://" + Player.get().DomainName + "/" + serviceName;
        }
    }
}
