/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {
    static MultiActionType.Builder multiAction(List<ActionButton> actions) { return new MultiActionType.Plain(actions); }
}
