/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    void setSkin(URL skinUrl);
}
