/*
 * Value object for one key received from a tenant: the granting user, the building and its
 * address, validity dates, host extension, token identifiers and the doors it opens. All fields
 * are fixed at construction except inRange, the one value with a setter.
 */
package com.daldaro.smartaccess.fragments.my_keys.model;

import java.util.List;

/**
 * A key a tenant gave this user. Dates are in the server's MM/dd/yyyy HH:mm:ss form; accessToken
 * is the access code dialled before a door's extension.
 */
public class MyKey {

    private String userName;
    private String buildingName;
    private String state;
    private String city;
    private String street;
    private String dateTo;
    private String dateFrom;
    private String hostExten;
    private String tokenId;
    private String accessToken;
    /**
     * The list is kept as passed, not copied.
     */
    private List<DoorModel> doors;
    private boolean inRange;

    public MyKey(String userName, String buildingName, String state, String city, String street,
                 String dateTo, String dateFrom, String hostExten, String tokenId,
                 String accessToken, List<DoorModel> doors, boolean inRange) {
        this.userName = userName;
        this.buildingName = buildingName;
        this.state = state;
        this.city = city;
        this.street = street;
        this.dateTo = dateTo;
        this.dateFrom = dateFrom;
        this.hostExten = hostExten;
        this.tokenId = tokenId;
        this.accessToken = accessToken;
        this.doors = doors;
        this.inRange = inRange;
    }

    public String getUserName() {
        return userName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getDateTo() {
        return dateTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getHostExten() {
        return hostExten;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<DoorModel> getDoors() {
        return doors;
    }

    public boolean isInRange() {
        return inRange;
    }

    /**
     * Changes this object in place, so anything holding the same MyKey sees the new value.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }
}
