/*
 * Holds one incident entry as parsed by GetIncidentLists: its name, the JSON CategoryID kept in Id
 * (IncidentManagement filters on it), and the image file name.
 */
package com.galletor.galletor.incidents;

public class Incident {

    private String Name;
    private int Id;
    private String ImageName;

    public Incident(String name, int id, String imageName) {
        this.Name = name;
        this.Id = id;
        this.ImageName = imageName;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public String getImageName() {
        return ImageName;
    }

    public void setImageName(String imageName) {
        this.ImageName = imageName;
    }


}
