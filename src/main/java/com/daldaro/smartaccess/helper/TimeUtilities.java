package com.daldaro.smartaccess.helper;

import android.content.Context;
import android.widget.TextView;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtilities {

    public enum Duration {
        DAYS,
        HOURS,
        MINUTES
    }

    /**
     * Counts whole units from today until expires_at, which uses the MM/dd/yyyy HH:mm:ss format in
     * the device time zone. Division truncates toward zero: 1 day 23 hours gives 1 in DAYS, and a
     * past date gives zero or a negative value.
     */
    public static int getCountOfDays(Date today, String expires_at, Duration duration) {

        // A new instance per call avoids sharing SimpleDateFormat, which is not thread safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date expires_at_date = null;

        try {
            expires_at_date = simpleDateFormat.parse(expires_at);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Calendar c1 = new GregorianCalendar();
        c1.setTime(today);
        Calendar c2 = new GregorianCalendar();
        c2.setTime(expires_at_date);
        long miliseconds2 = c2.getTimeInMillis();
        long miliseconds1 = c1.getTimeInMillis();
        long diff = miliseconds2 - miliseconds1;

        switch (duration) {
            case DAYS:
                // 24 * 60 * 60 * 1000 = 86,400,000 ms per day, which fits in an int.
                return (int) (diff / (24 * 60 * 60 * 1000));
            case HOURS:
                return (int) (diff / (60 * 60 * 1000));
            case MINUTES:
                return (int) (diff / (60 * 1000));
        }

        // Reached only if a Duration value is added without a matching case.
        return 0;
    }

    /**
     * Shows the largest readable unit: days above 48 hours, hours above 120 minutes, otherwise
     * minutes. For example, 50 hours left shows 2 days and 3 hours left shows 3 hours.
     */
    public static void setDurationBeforeExpiring(TextView textView, String expires_at) {

        // Each call reads the clock separately, so near a minute boundary the three counts can
        // disagree slightly.
        int countOfDays = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.DAYS);
        int countOfHours = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.HOURS);
        int countOfMinutes = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.MINUTES);

        Context appContext = SmartAccessApplication.getAppContext();

        // More than 3650 days ahead, or already past, is shown as having no expiration date.
        if (countOfDays > 3650 || countOfDays < 0) {
            textView.setText(appContext.getString(R.string.noExpirationDate));
        } else {
            if (countOfHours > 48) {
                textView.setText(TimeUtilities.getFormattedString(R.string.expiresInDays, countOfDays));
            } else {
                if (countOfMinutes > 120) {
                    textView.setText(TimeUtilities.getFormattedString(R.string.expiresInHours, countOfHours));
                } else {
                    textView.setText(TimeUtilities.getFormattedString(R.string.expiresInMinutes, countOfMinutes));
                }
            }
        }
    }

    /**
     * Uses the same thresholds as setDurationBeforeExpiring but has no no-expiration branch. A
     * past date therefore shows zero or a negative count of minutes.
     */
    public static void setDurationUntilActivation(TextView textView, String expires_at) {

        int countOfDays = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.DAYS);
        int countOfHours = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.HOURS);
        int countOfMinutes = TimeUtilities.getCountOfDays(new Date(), expires_at, TimeUtilities.Duration.MINUTES);

        if (countOfHours > 48) {
            textView.setText(TimeUtilities.getFormattedString(R.string.willActivateInDays, countOfDays));
        } else {
            if (countOfMinutes > 120) {
                textView.setText(TimeUtilities.getFormattedString(R.string.willActivateInHours, countOfHours));
            } else {
                textView.setText(TimeUtilities.getFormattedString(R.string.willActivateInMinutes, countOfMinutes));
            }
        }
    }

    /**
     * This method gets the format string from resources and parse the param
     * to this resource format string.
     *
     * @param id  - the id of the resource format string
     * @param arg - the parameter that should be parsed
     * @return - the new string
     */
    public static String getFormattedString(int id, int arg) {
        return String.format(SmartAccessApplication.getAppContext().getString(id, arg));
    }

    /**
     * This method checks if given in timestamp exceeds the no expiration threshold.
     * If the given timestamp has a year bigger than 2200
     * the expiration date is set to no expiration.
     *
     * @param timestamp - MM/dd/yyyy HH:mm:ss format given from the server
     * @return - true if the param is set to no expiration date
     * - false otherwise
     */
    public static boolean isSetToNoExpiration(String timestamp) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date parsedDate = null;

        try {
            parsedDate = simpleDateFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long time = parsedDate.getTime();
        Calendar myCal = Calendar.getInstance();
        myCal.setTimeInMillis(time);

        int yearOfTheExpirationDate = myCal.get(Calendar.YEAR);

        // Strictly greater: year 2201 and later count, but 2200 itself does not.
        return yearOfTheExpirationDate > 2200;
    }
}
