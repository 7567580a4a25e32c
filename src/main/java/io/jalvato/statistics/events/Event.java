/*
 * Subclasses supply only category and eventData. By default an event can always be sent, isn't
 * important and does nothing before sending.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * An event for the Tracker to send; apps extend it with their own.
 */
public abstract class Event {

    public abstract int getCategory();

    public abstract Param getEventData(Tracker tracker);

    public boolean canBeSent() {
        return true;
    }

    public boolean isImportant() {
        return false;
    }

    public void onBeforeSendingEvent() {
    }

}
