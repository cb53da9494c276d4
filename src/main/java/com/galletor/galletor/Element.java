/*
 * Builds and refreshes Element objects, the settings of one presentation page item, from XML
 * elements. ProcessElement copies each attribute whose name equals a field name into that field by
 * reflection, parsing int, String, double, float and boolean values, and resets fields without an
 * attribute to the initializer values of a fresh Element. It then derives Type from the tag name,
 * reads Animation and Image child tags into the two lists, and takes start and end seconds from
 * YouTube sources. For an existing master page element, a changed parsed value sets IsUpdated.
 * Each positive DataSrcId is recorded once in the UsedDatasources list of Presentation.get().
 */
package com.galletor.galletor;

import android.net.Uri;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Holds one page element's settings in public fields whose names mirror XML attribute names;
 * instances are created and refreshed through ProcessElement.
 */
public class Element implements Cloneable
{
    /**
     * Assigned from the XML tag name near the end of ProcessElement; TICKERTAPE has no tag of its
     * own and comes from a textblock with a scrolling effect, and UNKNOWN covers any unrecognized
     * tag.
     */
    public enum ElementType
    {
        UNKNOWN, IMAGE, RECTANGLE, WEBBROWSER, TEXTBLOCK, MEDIAELEMENT, SLIDESHOW, TICKERTAPE, PLAYLISTELEMENT, MEETINGROOM,
        REMOTECONTROL, SURVEY, LANGUAGESELECTOR, MIRRORING, ROOMSSTATUS, POWERBI, TABLE, PRODUCTLIST, INCIDENTREPORT, HELP
    }

    /**
     * One entry per Image tag under a slideshow element; ProcessElement fills only Source and
     * Title, so Width, Height and Opacity stay 0.
     */
    public static class SlideShowImage
    {
        public String   Source = "";
        public int      Width = 0;
        public int      Height = 0;
        public double   Opacity = 0;
        public String   Title = "";
    }

    /**
     * One entry per Animation tag. ElementAnimations uses To minus From as the pixel offset for
     * Left and Top targets, and reads Duration as seconds.
     */
    public static class AnimationProperty
    {
        public String   TargetProperty = "";
        public int      From = 0;
        public int      To = 0;
        public double   Duration = 0.0;
    }

    /**
     * ProcessElement reads each field from the XML attribute with exactly the same, case-sensitive
     * name, so renaming a field changes which attribute fills it. The initializers below are the
     * values a field falls back to when its attribute is absent and it is not marked NoFieldReset;
     * this field has no initializer, so its default is null.
     */
    public String                   VisibilityCondition;
    public int                      Id = 0;
    /**
     * Marked NoFieldReset so reprocessing the XML keeps the id that ElementAnimations passes to
     * findViewById to locate the view.
     */
    public @NoFieldReset int        CurrentPlacedId = 0; // View id of the placed element
    public String                   Name = "";
    /**
     * Read during the attribute loop to decide whether a changed value sets IsUpdated; excluded
     * from reset so the flag survives XML that omits the attribute.
     */
    public @NoFieldReset boolean    IsMasterPage = false;
    public ElementType              Type = ElementType.UNKNOWN;
    public int                      Left = 0;
    public int                      Top = 0;
    public int                      Width = 0;
    public int                      Height = 0;
    public int                      Rotation = 0;
    public String                   Source = "";
    public String                   FormatString = "";
    public String                   DataSrc = "";
    public int                      DataSrcId = 0;
    public String                   DataTable = "";
    public String                   DataCol = "";
    public int                      DataRow = 0;
    public boolean                  DataScroll = false;
    public String                   DataScrollInSyncWith = "";
    public double                   DataStepDuration = 0.0;
    public int                      DataStepSize = 0;
    public int                      ZIndex = 0;
    public int                      VisibilityDependsOnElemId = 0;
    public String                   TransitionEffect = "";
    public double                   TransitionEffectDuration = 0.0;
    public String                   TransitionEffectDirection = "";
    public String                   Stretch = "";
    public double                   Opacity = 1.0;
    public String                   FontFamily = "";
    public double                   FontSize = 0.0;
    public String                   FontWeight = "";
    public String                   Foreground = "#000000";
    public String                   Fill = " ";
    public String                   Background = " ";
    public String                   SeparatorColor = "";
    public float                    RadiusY = 0.0f;
    public float                    RadiusX = 0.0f;
    public String                   TextAlignment = "";
    public boolean                  UseRichText = false;
    public double                   ImageDuration = 0.0;
    public int                      Gravity = 0;
    public double                   TitleFontSize = 0.0;
    public String                   TitleFontFamily = "";
    public String                   TitlePosition = "";
    public List<SlideShowImage>     SlideShowImages = new ArrayList<>();
    public List<AnimationProperty>  AnimationProperties = new ArrayList<>();
    public String                   DataPrefix = "";
    public String                   Text = "";
    public int                      CurrentDataSrcIndex = 0;
    public boolean                  Visible = true;
    /**
     * ProcessElement assigns true to this on a detected change and, being NoFieldReset, it is not
     * reset when the XML lacks the attribute, so a flag set by an earlier call survives later
     * calls.
     */
    public @NoFieldReset boolean    IsUpdated = false;
    /**
     * For sources containing "youtube." these two are overwritten after the attribute loop from
     * the start and end query parameters.
     */
    public int                      StartSecond = 0;
    public int                      EndSecond = 0;
    public int                      PlaylistId = 0;
    public boolean                  UsePlaylistDuration = false;
    public int                      PlaylistWidth = 0;
    public int                      PlaylistHeight = 0;
    public int                      MeetingroomDatasource = 0;
    public int                      ButtonType = 0;
    public int                      MirroringType = -1;
    public boolean                  UseLeds = false;
    public boolean                  StatusIsVisible = false;
    public String                   FindOtherRoomsBg = "";
    public String                   ColorAvailable = "#00e600";
    public String                   ColorOccupied = "#e60000";
    public String                   ColorCheckin = "#e6e600";
    public int                      TemplateRecordId = 0;
    public boolean                  ScrollDataWithPage = false;
    public int                      OnClickPageId = 0;
    public int                      OnClickPlaylistId = 0;
    public int                      RemoteControlType = 0;
    public int                      DeviceIconSize = 0;
    public int                      ButtonCommand = 0;
    public int                      AnswerType = 0;
    public int                      LanguageId = -1;
    public boolean                  Reload = true;
    public String                   ButtonLabel = "";
    public String                   ThankYouText = "";
    public String                   TextTransform = "";
    public boolean                  isFirstIptvElement = false;
    public boolean                  isSecondIptvElement = false;
    public int                      ListType = 0;
    public String                   MeetingsBackgroundColor = "";
    public String                   PbiEmbedUrl = "";
    public int                      PbiEmbedType = 0;
    public String                   PbiElementId = "";
    public String                   PbiDashboardId = "";
    public String                   TableData = "";
    public int                      TableColumns = 1;
    public int                      TableRows = 1;
    public int                      BorderType = 0;
    public String                   BorderColor = "#000000";
    public int                      BorderSize = 1;
    public String                   ColumnWidths = "";
    public String                   DataSrcColumns = "";
    public boolean                  IsRemovableByTouch = false;
    public String                   WebBrowserUsername = null;
    public String                   WebBrowserPassword = null;
    public boolean                  VisibleAfterCheckIn = false;
    public String                   TimelineOccupiedColor = "#c6b694";
    public double                   TimelineOccupiedTransparency = 1.0;
    public String                   TimelineAvailableColor = "#97ca61";
    public double                   TimelineAvailableTransparency = 1.0;
    public String                   TimelineTimeIndicatorColor = "#ffffff";
    public String                   TimelineTimestampsColor = "#ffffff";
    public int                      DefaultMeetingDuration = 30;
    public String                   TextAvailable = "";
    public String                   TextOccupied = "";
    public String                   TextCheckin = "";
    public int                      Category = 2;
    public String                   CompletionText = "";
    public int                      CloseAfterInactivitySeconds = 180;
    public int                      IncidentCloseAfterInactivitySeconds = 180;
    public int                      IncidentCategoryId = 0;
    public double                   OverlayTransparency = 1.0;
    public int                      OverlayWidth = 100;
    public String                   OverlayBgColor = "#777777";
    public String                   OverlayBgImage = "";
    public String                   OverlayAlignment = "Right";

    /**
     * Runtime retention is required because ProcessElement checks isAnnotationPresent by
     * reflection; with a shorter retention every marked field would be reset to its default.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NoFieldReset { }

    /**
     * Element implements Cloneable, so super.clone() does not throw here and the null branch is
     * not reached. The copy is shallow: both objects share the same SlideShowImages and
     * AnimationProperties lists.
     */
    @Override
    protected Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /*
        Fills an Element from the attributes of an XML element. When no existing
        Element is given a new one is created. Fields without a matching attribute
        are reset to their default value, unless marked with NoFieldReset.
    */
    public static Element ProcessElement(org.w3c.dom.Element xmlElement, Element element)
    {
        // A freshly created Element has nothing to compare against, so change tracking for
        // IsUpdated only runs when an existing element is passed in.
        boolean isNew = false;
        if (element == null)
        {
            element = new Element();
            isNew = true;
        }

        // Get the values from the XML Element, or reset them to the defaults
        for (Field field : element.getClass().getDeclaredFields())
        {
            // IsMasterPage and IsUpdated are not reset here, so a changed master page element stays
            // flagged whatever order getDeclaredFields gives. List and enum fields have no branch
            // in either half of this loop. With an attribute they are only logged; without one
            // they keep their value.
            if (xmlElement.hasAttribute(field.getName()))
            {
                // Each typed branch parses the attribute text, compares the old boxed field value
                // with the new one to flag a master page change, and only then stores it; a parse
                // failure skips both steps, keeps the previous value and logs. Example: an
                // existing master page element with Left 10 and Left="20" in the XML gets
                // IsUpdated true, then Left 20.
                if (field.getType() == int.class)
                {
                    int val = 0;
                    try
                    {
                        // Text such as "12px" or a number outside the int range throws
                        // NumberFormatException, caught below; val is still 0 at that point, so
                        // the logged Value is 0.
                        val = Integer.parseInt(xmlElement.getAttribute(field.getName()));
                        // field.get returns a boxed Integer and val autoboxes to Integer, so
                        // equals compares the numbers; an unchanged value leaves IsUpdated as it
                        // was.
                        if (!isNew && element.IsMasterPage && !field.get(element).equals(val))
                        {
                            element.IsUpdated = true;
                        }

                        field.set(element, val);
                    }
                    catch (Exception ex)
                    {
                        Log.e("TEOSLOGGING", "Element '" + xmlElement.getAttribute("Name") + "' could not set integer property " + field.getName() + ": Value: " + val);
                    }
                }
                else if (field.getType() == String.class)
                {
                    String val = "";
                    try
                    {
                        // getAttribute returns the text as is, so an attribute that is present but
                        // empty stores "" rather than the field's default.
                        val = xmlElement.getAttribute(field.getName());
                        // val is on the left so a field currently null, such as WebBrowserUsername
                        // or VisibilityCondition, counts as changed instead of throwing.
                        if (!isNew && element.IsMasterPage && !val.equals(field.get(element)))
                        {
                            element.IsUpdated = true;
                        }

                        field.set(element, val);
                    }
                    catch (Exception ex)
                    {
                        Log.e("TEOSLOGGING", "Element '" + xmlElement.getAttribute("Name") + "' could not set string property " + field.getName() + ": Value: " + val);
                    }
                }
                else if (field.getType() == double.class)
                {
                    double val = 0.0;
                    try
                    {
                        // Double.parseDouble always expects a dot as decimal separator, whatever
                        // the device locale, so "0,5" fails here and the previous value is kept.
                        val = Double.parseDouble(xmlElement.getAttribute(field.getName()));
                        if (!isNew && element.IsMasterPage && !field.get(element).equals(val))
                        {
                            element.IsUpdated = true;
                        }

                        field.set(element, val);
                    }
                    catch (Exception ex)
                    {
                        Log.e("TEOSLOGGING", "Element '" + xmlElement.getAttribute("Name") + "' could not set double property " + field.getName() + ": Value: " + val);
                    }
                }
                else if (field.getType() == float.class)
                {
                    float val = 0.0f;
                    try
                    {
                        // Parsed like doubles; RadiusX and RadiusY are the only float fields.
                        val = Float.parseFloat(xmlElement.getAttribute(field.getName()));
                        if (!isNew && element.IsMasterPage && !field.get(element).equals(val))
                        {
                            element.IsUpdated = true;
                        }

                        field.set(element, val);
                    }
                    catch (Exception ex)
                    {
                        Log.e("TEOSLOGGING", "Element '" + xmlElement.getAttribute("Name") + "' could not set float property " + field.getName() + ": Value: " + val);
                    }
                }
                else if (field.getType() == boolean.class)
                {
                    boolean val = true;
                    try
                    {
                        String strVal = xmlElement.getAttribute(field.getName()).toLowerCase();

                        // Besides true and false, "1" and "0" are accepted; any other text, such
                        // as "yes", becomes false because Boolean.parseBoolean accepts only
                        // "true", so this branch never rejects a value.
                        if (strVal.equals("1"))
                            val = true;
                        else if (strVal.equals("0"))
                            val = false;
                        else
                            val = Boolean.parseBoolean(strVal);

                        if (!isNew && element.IsMasterPage && !field.get(element).equals(val))
                        {
                            element.IsUpdated = true;
                        }

                        field.set(element, val);
                    }
                    catch (Exception ex)
                    {
                        Log.e("TEOSLOGGING", "Element '" + xmlElement.getAttribute("Name") + "' could not set boolean property " + field.getName() + ": Value: " + val);
                    }
                }
                else
                {
                    // Reached for fields that have an attribute but no parsing branch, such as
                    // Type or the two lists; their values stay as they were.
                    Log.e("TEOSLOGGING", "Element property " + field.getName() + " has incompatible type: " + field.getType());
                }
            }
            else if (!field.isAnnotationPresent(NoFieldReset.class)) // If no value is set, reset field to default value
            {
                // Defaults come from the field initializers of a fresh Element. This branch never
                // touches IsUpdated, so an attribute removed from a master page element does not
                // mark it updated. Example: an element reprocessed without a Width attribute goes
                // from 300 back to 0.
                Element defaultElement = new Element();

                if (field.getType() == int.class)
                {
                    try
                    {
                        field.set(element, field.get(defaultElement));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else if (field.getType() == String.class)
                {
                    try
                    {
                        field.set(element, field.get(defaultElement));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else if (field.getType() == double.class)
                {
                    try
                    {
                        field.set(element, field.get(defaultElement));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else if (field.getType() == float.class)
                {
                    try
                    {
                        field.set(element, field.get(defaultElement));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else if (field.getType() == boolean.class)
                {
                    try
                    {
                        field.set(element, field.get(defaultElement));
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        // Runs after the loop so it sees the DataSrcId just read or reset; the contains check
        // keeps each id in the list once.
        if (element.DataSrcId > 0 && !Presentation.get().UsedDatasources.contains(element.DataSrcId))
            Presentation.get().UsedDatasources.add(element.DataSrcId);

        // Set Element Type
        switch (xmlElement.getTagName().toLowerCase())
        {
            // The tag name is lowercased first, so TextBlock and textblock both match. Type is
            // assigned on every call, UNKNOWN included, replacing any earlier type.
            case "mediaelement":
                element.Type = ElementType.MEDIAELEMENT;
                break;
            case "image":
                element.Type = ElementType.IMAGE;
                break;
            case "rectangle":
                element.Type = ElementType.RECTANGLE;
                break;
            case "textblock":
                element.Type = ElementType.TEXTBLOCK;
                // TransitionEffect already holds this XML's value here; MoveLeftContinuous or
                // SlideUp in any letter case turns the text block into a scrolling ticker.
                if (element.TransitionEffect.toLowerCase().equals("moveleftcontinuous")
                    || element.TransitionEffect.toLowerCase().equals("slideup"))
                {
                    element.Type = ElementType.TICKERTAPE;
                }
                break;
            case "slideshow":
                element.Type = ElementType.SLIDESHOW;
                break;
            case "webbrowser":
                element.Type = ElementType.WEBBROWSER;
                // YouTube sources in a web browser element are played as media
                if (element.Source.contains("youtube."))
                    element.Type = ElementType.MEDIAELEMENT;
                break;
            case "playlistelement":
                element.Type = ElementType.PLAYLISTELEMENT;
                break;
            case "meetingroom":
                element.Type = ElementType.MEETINGROOM;
                break;
            case "remotecontrol":
                element.Type = ElementType.REMOTECONTROL;
                break;
            case "survey":
                element.Type = ElementType.SURVEY;
                break;
            case "languageselector":
                element.Type = ElementType.LANGUAGESELECTOR;
                break;
            case "mirroring":
                element.Type = ElementType.MIRRORING;
                break;
            case "roomsstatus":
                element.Type = ElementType.ROOMSSTATUS;
                break;
            case "table":
                element.Type = ElementType.TABLE;
                break;
            case "productlist":
                element.Type = ElementType.PRODUCTLIST;
                break;
            case "incidentreport":
                element.Type = ElementType.INCIDENTREPORT;
                break;
            case "help":
                element.Type = ElementType.HELP;
                break;
            case "powerbi":
                element.Type = ElementType.POWERBI;
                break;
            default:
                element.Type = ElementType.UNKNOWN;
                break;
        }

        // Find animation properties
        if (!element.TransitionEffect.isEmpty() && !element.TransitionEffect.toLowerCase().equals("geen effect") && !element.TransitionEffect.toLowerCase().equals("moveleftcontinuous"))
        {
            // Only reached for effects other than empty, "geen effect" and MoveLeftContinuous, the
            // same filter PlayAllElementAnimations applies. When this block is skipped,
            // AnimationProperties keeps the list from any earlier call.
            NodeList animationList = xmlElement.getElementsByTagName("Animation");
            if (animationList != null)
            {
                List<AnimationProperty> animationProperties = new ArrayList<>();
                for (int i = 0; i < animationList.getLength(); i++)
                {
                    // getElementsByTagName matches descendants at any depth, not only direct
                    // children; the Image lookup below behaves the same way.
                    org.w3c.dom.Element animationPropertyElement = (org.w3c.dom.Element) animationList.item(i);
                    AnimationProperty property = new AnimationProperty();

                    // A missing attribute gives "" from getAttribute, so an Animation tag without
                    // a numeric Duration, From or To throws NumberFormatException out of
                    // ProcessElement, because these parses are not caught.
                    property.Duration = Double.parseDouble(animationPropertyElement.getAttribute("Duration"));
                    property.From = Integer.parseInt(animationPropertyElement.getAttribute("From"));
                    property.To = Integer.parseInt(animationPropertyElement.getAttribute("To"));
                    property.TargetProperty = animationPropertyElement.getAttribute("TargetProperty");

                    animationProperties.add(property);
                }
                // A new list replaces the old one, so a clone made earlier keeps the previous
                // animations.
                element.AnimationProperties = animationProperties;
            }
        }

        if (element.Type.equals(ElementType.SLIDESHOW))
        {
            // Cleared in place before refilling, so a shallow clone that shares this list sees the
            // change too. Only slideshows rebuild the list; other types keep what it held.
            element.SlideShowImages.clear();
            NodeList imageList = xmlElement.getElementsByTagName("Image");
            if (imageList != null)
            {
                for (int i = 0; i < imageList.getLength(); i++)
                {
                    org.w3c.dom.Element imageElement = (org.w3c.dom.Element) imageList.item(i);
                    SlideShowImage imageElt = new SlideShowImage();

                    imageElt.Source = imageElement.getAttribute("Source");
                    imageElt.Title = imageElement.getAttribute("Title");
                    element.SlideShowImages.add(imageElt);
                }
            }
        }

        // Applies to any element type whose Source mentions YouTube, not only webbrowser tags.
        // Example: a Source ending in ?start=30&end=90 gives StartSecond 30 and EndSecond 90; an
        // absent parameter keeps the value from the attribute loop, and a non-numeric one throws
        // NumberFormatException out of this method.
        if (!element.Source.isEmpty() && element.Source.contains("youtube."))
        {
            Uri videoUri = Uri.parse(element.Source);
            if (videoUri.getQueryParameter("start") != null && !videoUri.getQueryParameter("start").isEmpty())
                element.StartSecond = Integer.parseInt(videoUri.getQueryParameter("start"));

            if (videoUri.getQueryParameter("end") != null && !videoUri.getQueryParameter("end").isEmpty())
                element.EndSecond = Integer.parseInt(videoUri.getQueryParameter("end"));
        }

        if (element.IsUpdated)
            Log.i("TEOSLOGGING", "Element " + element.Name + " is updated");

        return element;
    }
}
