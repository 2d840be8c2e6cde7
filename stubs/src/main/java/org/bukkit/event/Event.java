/* Stand-in for the Paper API: the base of every event; the server dispatches by handler parameter type. */
package org.bukkit.event;

public abstract class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
