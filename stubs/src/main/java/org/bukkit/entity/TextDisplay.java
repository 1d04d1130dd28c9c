/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setLineWidth(int width);
    void setBackgroundColor(Color color);
    void setTextOpacity(byte opacity);
    void setShadowed(boolean shadow);
    void setSeeThrough(boolean seeThrough);
    void setDefaultBackground(boolean defaultBackground);
}
