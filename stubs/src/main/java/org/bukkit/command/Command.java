/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
}
