/*
 * Holds one page template: its name, several type labels that default to empty strings, the
 * ordered list of page elements, and a separate media-element counter. Survey fills a Template by
 * adding to the list returned by getElements, which is the live list, not a copy.
 */
package com.galletor.galletor;

import java.util.ArrayList;
import java.util.List;

public class Template {
    private String Name = "";
    private String CheckinType = "";
    private String RemoteControlType = "";
    private String IptvTemplateType = "";
    private String SurveyType = "";
    private List<Element> Elements = new ArrayList<Element>();
    private int numberOfMediaElements = 0;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCheckinType() {
        return CheckinType;
    }

    public void setCheckinType(String checkinType) {
        CheckinType = checkinType;
    }

    public String getRemoteControlType() {
        return RemoteControlType;
    }

    public void setRemoteControlType(String remoteControlType) {
        RemoteControlType = remoteControlType;
    }

    public String getIptvTemplateType() {
        return IptvTemplateType;
    }

    public void setIptvTemplateType(String iptvTemplateType) {
        IptvTemplateType = iptvTemplateType;
    }

    public String getSurveyType() {
        return SurveyType;
    }

    public void setSurveyType(String surveyType) {
        SurveyType = surveyType;
    }

    public List<Element> getElements() {
        return Elements;
    }

    /**
     * Collects the Source of each MEDIAELEMENT in list order, e.g. elements [media a, text, media
     * b] give [a, b], and returns a new list on each call.
     */
    public List<String> getMediaElementNames() {
        List<String> list = new ArrayList<>();
        for (Element el : Elements) {
            if (el.Type.equals(Element.ElementType.MEDIAELEMENT)) list.add(el.Source);
        }
        return list;
    }

    /**
     * Replaces the list reference, so a list obtained earlier from getElements no longer belongs
     * to this template.
     */
    public void setElements(List<Element> elements) {
        Elements = elements;
    }

    /**
     * Counts only calls to incrementNumberOfMediaElements; it is not derived from Elements and can
     * differ from getMediaElementNames().size().
     */
    public int getNumberOfMediaElements() {
        return numberOfMediaElements;
    }

    public void incrementNumberOfMediaElements() {
        this.numberOfMediaElements++;
    }
}
