package com.daldaro.smartaccess.fragments.more.Model;

public class History {

    private String datetime;
    private String doorName;

    public History(String call_time, String ex) {
        datetime = call_time;
        doorName = ex;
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
