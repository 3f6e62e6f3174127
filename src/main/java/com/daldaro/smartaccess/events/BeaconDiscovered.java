/*
 * Event holding the door ids of a discovered beacon, which the directory screen reads as uuid,
 * major and minor.
 */
package com.daldaro.smartaccess.events;

public class BeaconDiscovered {

    private String[] doorIds;

    public BeaconDiscovered(String[] doorIds) {
        this.doorIds = doorIds;
    }

    public String[] getDoorIds() {
        return doorIds;
    }

    public void setDoorIds(String[] doorIds) {
        this.doorIds = doorIds;
    }
}
