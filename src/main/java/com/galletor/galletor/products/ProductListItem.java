/*
 * Holds one orderable product with its image and count. Setting the name or description also
 * stores a translation from Translator.tryTranslate, so each raw text and its translated form stay
 * in step.
 */
package com.galletor.galletor.products;

import android.graphics.Bitmap;

import com.galletor.galletor.Translator;

public class ProductListItem {
    public Integer Id;
    private String Name;
    public String TranslatedName;
    private String Description;
    public String TranslatedDescription;

    public int Category;
    public String ImageString;
    public Bitmap Image;
    /**
     * Boxed and null until set; GetProductLists sets it to 0.
     */
    public Integer Count;

    //Set count
    public void setCount(Integer count) {
        Count = count;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
        TranslatedDescription = Translator.tryTranslate(Description);
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
        TranslatedName = Translator.tryTranslate(Name);
    }
}
