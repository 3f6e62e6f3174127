/*
 * Value object for one key a tenant gave a guest, holding the guest, validity dates, usage history
 * and token id as passed in; compareTo parses both start dates on each comparison so lists of keys
 * can be sorted.
 */
package com.daldaro.smartaccess.fragments.more.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A key this tenant gave a guest. Dates are in the server's MM/dd/yyyy HH:mm:ss form. Keys sort
 * by start date, earliest first.
 */
public class GuestKeyModel implements Comparable<GuestKeyModel> {

    private String userName;
    private String userEmail;
    private String dateTo;
    private String dateFrom;
    private History[] history;
    private String tokenId;

    public GuestKeyModel(String userName, String userEmail, String dateTo, String dateFrom,
                         History[] history, String tokenId) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.dateTo = dateTo;
        this.dateFrom = dateFrom;
        this.history = history;
        this.tokenId = tokenId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getDateTo() {
        return dateTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public History[] getHistory() {
        return history;
    }

    public String getTokenId() {
        return tokenId;
    }

    @Override
    public int compareTo(GuestKeyModel other) {
        // Equal start dates compare as 0, so their relative order is left to the sort.
        return parse(dateFrom).compareTo(parse(other.dateFrom));
    }

    private static Date parse(String date) {
        try {
            // A new formatter per call, since SimpleDateFormat keeps state while parsing; it reads
            // in the device's default time zone and locale.
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(date);
        } catch (ParseException e) {
            // An unreadable date compares as the epoch, ahead of any later start date, instead of
            // throwing out of the sort.
            return new Date(0);
        }
    }
}
