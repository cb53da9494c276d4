/*
 * Plain data naming a target element, its type id, and one attribute name and value, plus
 * slideshow images that start as an empty list.
 */
package com.galletor.galletor.models;

import com.galletor.galletor.Element;

import java.util.ArrayList;
import java.util.List;

public class PageElementValue {
    public String TargetElement = "";
    public int TargetElementTypeId = 0;
    public String AttributeName = "";
    public String AttributeValue = "";
    public List<Element.SlideShowImage> SlideShowImages = new ArrayList<>();
}
