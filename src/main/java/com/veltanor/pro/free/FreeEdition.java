/*
 * Holds the free edition's track limits and its two permitted tier ids, and builds the chat
 * messages shown when one of these limits blocks an action. Each public send method composes an
 * explanation and passes it to sendUpgrade. sendUpgrade shows the explanation only to senders
 * holding an administrator permission, between a header line and a clickable upgrade button, and
 * every other sender receives nothing.
 */
package com.veltanor.pro.free;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public final class FreeEdition {
    /**
     * Also used to build the message of FreeTrackLimitException.
     */
    public static final int MAX_TRACKS = 12;
    /**
     * 6 × 60 × 1000 = 360000 ms. The text in sendTracksTooLong states 6 minutes as a literal, so
     * changing this value does not change that text.
     */
    public static final long MAX_TRACK_DURATION_MILLIS = 6L * 60L * 1000L;
    /**
     * This id and ADMIN_TIER_ID must match the id field in the bundled tier files, because
     * ConfigManager restores any tier file whose id differs.
     */
    public static final String DEFAULT_TIER_ID = "default-radio";
    public static final String ADMIN_TIER_ID = "admin-radio";
    public static final String PURCHASE_URL = "https://shop.example/resources/upgrade/";

    private FreeEdition() {
    }

    /**
     * A null id returns false, because equals is called on the constants.
     */
    public static boolean allowedTier(String id) {
        return DEFAULT_TIER_ID.equals(id) || ADMIN_TIER_ID.equals(id);
    }

    public static void sendTierCreationLocked(CommandSender sender) {
        sendUpgrade(sender, Component.text()
                .append(Component.text("Custom radio tiers are a Pro feature. ", NamedTextColor.WHITE))
                .append(Component.text(
                        "Free includes only Default Radio and Admin Radio, so no tier was created.",
                        NamedTextColor.GRAY
                ))
                .build());
    }

    public static void sendTrackCountExceeded(CommandSender sender, int actual) {
        // Floored at zero. With 15 tracks the message says remove 3 tracks, and with 13 it says
        // remove 1 track.
        int excess = Math.max(0, actual - MAX_TRACKS);
        sendUpgrade(sender, Component.text()
                .append(Component.text("The resource pack was not built. ", NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.text("Proximity Radio Free supports up to " + MAX_TRACKS
                        + " tracks, but " + actual + " supported track files were found. Remove "
                        + excess + " " + (excess == 1 ? "track" : "tracks") + " or upgrade to Pro.",
                        NamedTextColor.GRAY
                ))
                .build());
    }

    public static void sendTracksTooLong(CommandSender sender, List<String> fileNames) {
        // An empty list sends no message at all, not even the header.
        if (fileNames.isEmpty()) {
            return;
        }
        String joined = String.join(", ", fileNames);
        sendUpgrade(sender, Component.text()
                .append(Component.text(
                        fileNames.size() == 1
                                ? "A track was left out of the resource pack: "
                                : "Some tracks were left out of the resource pack: ",
                        NamedTextColor.YELLOW,
                        TextDecoration.BOLD
                ))
                .append(Component.text(joined, NamedTextColor.WHITE))
                .append(Component.text(
                        ". Each track in Free may be up to 6 minutes long. Longer tracks are available in Pro.",
                        NamedTextColor.GRAY
                ))
                .build());
    }

    private static void sendUpgrade(CommandSender sender, Component explanation) {
        // Players without any administrator permission see none of these messages.
        if (!isAdministrator(sender)) {
            return;
        }
        Component button = Component.text("[ GET PRO ]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.openUrl(PURCHASE_URL))
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Open the Pro purchase page",
                        NamedTextColor.YELLOW
                )));
        // Sends three messages in order: the header, the explanation, and the button line.
        sender.sendMessage(Component.text("---------- Proximity Radio Free ----------", NamedTextColor.DARK_AQUA));
        sender.sendMessage(explanation);
        sender.sendMessage(Component.text()
                .append(button)
                .append(Component.text(
                        "  Unlock unlimited tracks and custom radio tiers.",
                        NamedTextColor.DARK_GRAY
                ))
                .build());
    }

    /**
     * Any one of the three permissions is enough.
     */
    private static boolean isAdministrator(CommandSender sender) {
        return sender.hasPermission("veltanor.admin")
                || sender.hasPermission("veltanor.admin.tier")
                || sender.hasPermission("veltanor.admin.zip");
    }
}
