/*
 * Empty event; receiving it makes the directory screen clear its data.
 */
package com.daldaro.smartaccess.events;

public class BeaconExited {
}
