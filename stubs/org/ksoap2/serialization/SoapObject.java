// Stands in for ksoap2-android's SoapObject: a SOAP element with a namespace, a name and ordered
// child properties (SoapObjects for elements with children, Strings for text values).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final List<PropertyInfo> mProperties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        mProperties.add(propertyInfo);
        return this;
    }

    /**
     * This is package-private here, while ksoap2's addProperty(String, Object) is public. Code
     * outside org.ksoap2.serialization must build a PropertyInfo and call the public overload.
     */
    SoapObject addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        return addProperty(property);
    }

    public Object getProperty(int index) {
        return mProperties.get(index).getValue();
    }

    public int getPropertyCount() {
        return mProperties.size();
    }

    PropertyInfo getPropertyInfo(int index) {
        return mProperties.get(index);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(mName).append('{');
        for (PropertyInfo property : mProperties) {
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
