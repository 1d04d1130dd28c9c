/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.command;

public abstract class Command {
    protected Command(String name) {}
}
