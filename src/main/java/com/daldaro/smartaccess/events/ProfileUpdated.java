/*
 * Empty event class with no fields.
 */
package com.daldaro.smartaccess.events;

public class ProfileUpdated {
}
