/*
 * Same stored user-type test as EventLoggingUtils.isUser: true only for "friendly" or "social".
 */
package com.daldaro.smartaccess.helper;

public class Utils {
    public static boolean isTenant() {
        return Storage.getString(StorageKeys.USER_TYPE, "").equals("friendly") || Storage.getString(StorageKeys.USER_TYPE, "").equals("social");
    }
}
