package com.daldaro.smartaccess.fragments.my_keys.model;

/**
 * A door a key opens. Major and minor are hex strings; exten is the door's extension.
 */
public class DoorModel {

    private String exten;
    private String major;
    private String name;
    private String minor;
    private String uuid;

    public DoorModel(String exten, String major, String name, String minor, String uuid) {
        this.exten = exten;
        this.major = major;
        this.name = name;
        this.minor = minor;
        this.uuid = uuid;
    }

    public String getExten() {
        return exten;
    }

    public String getMajor() {
        return major;
    }

    public String getName() {
        return name;
    }

    public String getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }
}
