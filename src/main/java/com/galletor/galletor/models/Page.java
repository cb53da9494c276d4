/*
 * Plain data for one playlist page: ids, a duration that defaults to 10, a template name, element
 * values and screen-type strings.
 */
package com.galletor.galletor.models;

import java.util.ArrayList;
import java.util.List;

public class Page{

    public int PlaylistPageId = 0;
    public int PageId = 0;
    public float Duration = 10;
    public String TemplateName = "";
    /**
     * These lists start empty rather than null, so callers can add to them without a null check.
     */
    public List<PageElementValue> PageElementValues = new ArrayList<>();
    public String TransitionEffectToNext = "";
    public Boolean UsePlaylistDuration = false;
    public List<String> DisabledMasterpageElements = new ArrayList<>();

    //used for checkin screens
    public String CheckinType = "";

    //used for remote control screens
    public String RemoteControlType = "";

    public String IptvTemplateType = "";

    //used for survey screens
    public String SurveyType = "";
}
