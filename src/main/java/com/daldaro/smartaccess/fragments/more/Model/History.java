/*
 * Holds one history entry as two strings, a date-time and a door name, stored exactly as passed
 * in, without parsing or checks, and read or replaced through getters and setters.
 */
package com.daldaro.smartaccess.fragments.more.Model;

public class History {

    private String datetime;
    private String doorName;

    public History(String datetime, String doorName) {
        this.datetime = datetime;
        this.doorName = doorName;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }
}
