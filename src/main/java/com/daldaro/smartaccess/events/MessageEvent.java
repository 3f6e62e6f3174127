/*
 * Empty event class with only a no-argument constructor.
 */
package com.daldaro.smartaccess.events;

public class MessageEvent {

    public MessageEvent(){

    }
}
