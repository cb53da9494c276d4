/*
 * Holds the player's identity, server address, device-type flags, schedules, product lists and
 * many load-state switches in one eagerly created shared instance returned by get(). The fields
 * are public and mutable, with no locking. GlobalVars.ReadGlobalVarsFromSharedPreferences fills
 * most of them from preferences and Build strings. SendIncidents and GlobalVars.GetUrl read the
 * address fields.
 */
package com.galletor.galletor.models;

import com.galletor.galletor.ActivityLifeCycleState;
import com.galletor.galletor.Presentation;
import com.galletor.galletor.Schedules;
import com.galletor.galletor.incidents.Incident;
import com.galletor.galletor.products.ProductList;

import java.util.ArrayList;
import java.util.List;

public class Player {
    private static final Player instance = new Player();

    public static Player get(){
        return instance;
    }

    public String Uid = "";
    public String CustomerId = "";
    /**
     * Stays 0 unless the stored TeosDeviceId string parses as an integer; it forms the last path
     * segment of incident-report URLs.
     */
    public int TeosDeviceId = 0;
    public String Name = "";

    public double GmtOffset = 0.0;
    public double DstOffset = 0.0;

    /**
     * Appended to service URLs only when TeosManageVersion is below 226.
     */
    public String PlatformVersion = "4.1";

    public List<Schedules.PlayerSchedules> Schedules = new ArrayList<>();

    public boolean IsBravia = false;
    public boolean IsNec = false;
    public boolean LastPowerState = false;  // false = StandBy, true = On
    public boolean ScreenIsOn = true;
    public int ScreenOrientation = 0; //zero means that the platform default is used

    /**
     * Replaced on preference load by TEOSDomainName, which falls back to an empty string.
     */
    public String DomainName = "signage-test.example";
    public String PresentationId = "";
    public int TemplateId = 0;

    /**
     * Becomes true once the domain, customer id and presentation id have all loaded as non-empty.
     */
    public boolean FromTeosManage = false;

    public List<String> FilesCurrentlyUsed = new ArrayList<>();

    public String StartupUrl = "";

    public boolean IsPhilipsTablet = false; //If it is a Philips device

    public boolean IsAppc10DSQL = false; //If it is a Appc device 10 inch motherboard DSQL
    public boolean IsAppc10SLBE = false; //If it is a Appc device 10 inch motherboard SLBE
    public boolean IsAPPC10SLBR23 = false; //If it is a Appc device 10 inch motherboard SLBR23
    public boolean IsAppc10SLB = false; //If it is a Appc device 10 inch motherboard SLB
    public boolean IsAppc7XPL = false;
    public boolean IsQbic = false;

    public boolean IsYeaLinkRoomTablet = false;
    public boolean IsQeedjiRoomTablet = false;

    public boolean Appc10SLRGreenOn = false;
    public boolean Appc10SLRRedOn = false;

    public boolean IsIAdea = false;

    public int LEDColorSet = 0;

    public int LoadPresentationIntervalSeconds = 60;

    /**
     * Used as the URL scheme; preference loading replaces it only with a non-empty value.
     */
    public String UrlProtocol = "http";

    public List<Presentation.InteractivePresentation> SwitchablePresentations = new ArrayList<>();

    public boolean ShouldLogProofOfPlay = false;

    /**
     * Below 226, GetUrl builds subdomain URLs; from 226 on, it builds path-based ones.
     */
    public int TeosManageVersion = 0;

    public String Tdm5BaseUrl = "";

    public boolean playingIPTV = false;
    public String iptvChannel = "";
    public String ipControlPassword = "";

    public ActivityLifeCycleState LastRecordedMainActivityState = null;

    public boolean retrieveLocalPresentation = false;
    public boolean retrieveLocalFonts = false;
    public boolean retrieveLocalCheckInTemplates = false;
    public boolean retrieveLocalEventDrivenContent = false;
    public boolean retrieveLocalRemoteControlTemplates = false;
    public boolean retrieveLocalIPTVTemplates = false;
    public boolean retrieveLocalSurveyTemplates = false;
    public boolean retrieveLocalRoomInfo = false;
    public boolean retrieveLocalPageData = false;
    public boolean retrieveLocalLinkedPages = false;

    //PageData
    public boolean hasBlackBackgroundForVideo = false;

    /**
     * The two product lists and the incident list are created empty along with the instance.
     */
    public ProductList ServiceProducts = new ProductList();
    public ProductList CateringProducts = new ProductList();
    public List<Incident> incidentArrayList = new ArrayList<>();
}
