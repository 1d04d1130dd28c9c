/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
