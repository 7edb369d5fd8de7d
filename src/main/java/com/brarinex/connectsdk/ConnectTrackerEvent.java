/*
 * Event with a name; only code in this package can set it, through the final setter.
 */
package com.brarinex.connectsdk;

public class ConnectTrackerEvent extends BaseEvent {
    protected String name;

    public ConnectTrackerEvent() {
        super();
    }

    final void setName(String eventName) {
        name = eventName;
    }

    public String getName() {
        return name;
    }
}
