// Stands in for ksoap2-android's PropertyInfo: name, value and type of one child element of a
// SoapObject. The type is kept; the .NET-style request written here does not carry it.
package org.ksoap2.serialization;

public class PropertyInfo {

    private String mName;
    private Object mValue;
    private Object mType;

    public void setName(String name) {
        mName = name;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public void setType(Object type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}
