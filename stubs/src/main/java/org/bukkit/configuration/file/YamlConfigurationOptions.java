/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header = "";
    private boolean copyDefaults;
    public String header() { return header; }
    public YamlConfigurationOptions header(String value) { header = value == null ? "" : value; return this; }
    public boolean copyDefaults() { return copyDefaults; }
    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
