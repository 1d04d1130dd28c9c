/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.dialog;

import org.jetbrains.annotations.Nullable;

public interface DialogResponseView {
    @Nullable Float getFloat(String key);
}
