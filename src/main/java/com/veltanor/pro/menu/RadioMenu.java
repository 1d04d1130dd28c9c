/*
 * Builds a Paper dialog for each player showing a radio's playback status, listener sync state,
 * sliders and buttons, and turns the dialog's custom clicks back into RadioManager calls. Every
 * button carries a key that onClick splits into radio id, action and optional argument; it then
 * rechecks use and control rights, runs the action and, for most actions, reopens the menu on a
 * later tick. The menuSessions map links an open to its click: open records the seek slider's
 * starting value, and apply compares the submitted value against it to decide whether the player
 * moved it. A large seek on a radio with vanilla listeners first opens a confirmation dialog,
 * whose accept button carries the target position in its key and comes back through onClick as
 * confirm_seek.
 */
package com.veltanor.pro.menu;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.command.RadioCommand;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.Track;
import com.veltanor.pro.radio.RadioManager;
import com.veltanor.pro.util.TimeFormat;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Builds each player's radio dialog and handles its clicks, all routed through custom-click keys
 * in the "veltanor" namespace shaped as radio/<radio id>/<action>[/<argument>].
 */
public final class RadioMenu implements Listener {
    /**
     * With two columns, twelve track buttons fill six rows per page.
     */
    private static final int TRACKS_PER_PAGE = 12;
    private final VeltaNorPlugin plugin;
    private final RadioManager radios;
    /**
     * Keyed by player UUID; each open replaces the player's entry, and onQuit removes it.
     */
    private final Map<UUID, MenuSession> menuSessions = new HashMap<>();

    public RadioMenu(VeltaNorPlugin plugin, RadioManager radios) {
        this.plugin = plugin;
        this.radios = radios;
    }

    /**
     * Public entry point; always starts at the first track page.
     */
    public void open(Player player, RadioInstance radio) {
        open(player, radio, 0);
    }

    /**
     * Rebuilds the whole dialog from the radio's current state on every call. Returns silently if
     * the tier is not configured, and sends the denial message if the player may not use the
     * radio.
     */
    private void open(Player player, RadioInstance radio, int requestedPage) {
        RadioTier tier = plugin.configs().tier(radio.tierId()).orElse(null);
        if (tier == null) return;
        if (!radios.canUse(player, radio)) {
            plugin.messages().send(player, "worldguard-denied");
            return;
        }
        boolean control = radios.canControl(player, radio);
        boolean modded = radios.clientMod().isModded(player);
        List<Track> available = radios.tracks().tracks().stream().filter(t -> tier.permitsTrack(t.id())).toList();
        // Ceiling division with a floor of one page: 25 tracks give (25 + 11) / 12 = 3 pages, and
        // 0 tracks still give 1.
        int pages = Math.max(1, (available.size() + TRACKS_PER_PAGE - 1) / TRACKS_PER_PAGE);
        // Clamps into range: with 3 pages, a request for 5 shows page 2 and a request for -1 shows
        // page 0.
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        Track current = radios.tracks().track(radio.currentTrackId()).orElse(null);
        // Computed once so the now-playing line and the seek slider show the same position.
        long elapsed = radio.positionMillis(System.currentTimeMillis());

        List<PlainMessageDialogBody> body = new ArrayList<>();
        // The now-playing text appears only while playing with a resolvable track; otherwise a
        // paused position above zero picks the paused text, and anything else the stopped text.
        body.add(DialogBody.plainMessage(radio.playing() && current != null
                ? plugin.messages().component(radio.shuffle() ? "ui-now-playing-shuffle" : "ui-now-playing", Map.of(
                "track", current.displayName(), "elapsed", TimeFormat.duration(elapsed),
                "duration", TimeFormat.duration(current.durationMillis()), "next", previewNext(radio)))
                : plugin.messages().component(radio.pausedPositionMillis() > 0 ? "ui-paused" : "ui-stopped")));
        body.add(DialogBody.plainMessage(radio.desynchronizedListeners().isEmpty()
                ? plugin.messages().component("ui-sync-synchronized")
                : plugin.messages().component("ui-sync-waiting", Map.of(
                "status", radios.vanillaSyncStatus(radio, System.currentTimeMillis()),
                "players", String.valueOf(radio.desynchronizedListeners().size())))));
        // The short id is shown only to players who may manage trust on this radio.
        if (radios.canManageTrust(player, radio)) {
            body.add(DialogBody.plainMessage(plugin.messages().component("ui-radio-id", Map.of("id", radio.shortId()))));
        }

        List<NumberRangeDialogInput> inputs = new ArrayList<>();
        // NaN means no seek slider was shown; apply treats that as an unmoved slider.
        float initialSeekPercentage = Float.NaN;
        if (control && tier.allowGlobalVolumeChange()) {
            inputs.add(DialogInput.numberRange("global_volume", plugin.messages().component("ui-radio-volume-label"),
                            tier.minimumVolume(), tier.maximumVolume()).step(1F)
                    .initial((float) radio.volume()).width(300).labelFormat("options.percent_value").build());
        }
        if (tier.allowPrivateVolumeChange()) {
            inputs.add(DialogInput.numberRange("private_volume", plugin.messages().component("ui-private-volume-label"),
                            tier.minimumPrivateVolume(), tier.maximumPrivateVolume()).step(1F)
                    .initial((float) radios.privateVolume(player.getUniqueId(), tier)).width(300)
                    .labelFormat("options.percent_value").build());
        }
        if (control && tier.allowSeekWithClientMod() && current != null) {
            // Whole percent of the track: 45000 ms elapsed of 180000 gives 25; a zero or negative
            // duration gives 0, and overshoot is capped at 100.
            float percentage = current.durationMillis() <= 0 ? 0F
                    : Math.round(Math.min(100F, elapsed * 100F / current.durationMillis()));
            initialSeekPercentage = percentage;
            inputs.add(DialogInput.numberRange("seek", plugin.messages().component("ui-track-progress-label"),
                            0F, 100F).step(1F).initial(percentage).width(300)
                    .labelFormat("options.percent_value").build());
        }
        // The initial value is the radio's effective distance, bounded by the tier maximum passed
        // in.
        if (control && tier.allowDistanceChange()) {
            inputs.add(DialogInput.numberRange("radio_distance", plugin.messages().component("ui-radio-distance-label"),
                            (float) tier.minimumDistance(), (float) tier.maxDistance()).step(1F)
                    .initial((float) radio.effectiveDistance(tier.maxDistance())).width(300)
                    .labelFormat("options.generic_value").build());
        }
        // The apply hint appears only when at least one slider is shown.
        if (!inputs.isEmpty()) body.add(DialogBody.plainMessage(plugin.messages().component("ui-apply-hint")));

        List<ActionButton> buttons = new ArrayList<>();
        if (control) {
            buttons.add(button(radio.playing() ? "ui-pause" : "ui-resume",
                    action(radio, radio.playing() ? "pause" : "play")));
            buttons.add(button("ui-stop", action(radio, "stop")));
            buttons.add(button("ui-previous", action(radio, "previous")));
            buttons.add(button("ui-next", action(radio, "next")));
            buttons.add(button(radio.loop() ? "ui-loop-on" : "ui-loop-off", action(radio, "loop")));
            buttons.add(button(radio.shuffle() ? "ui-shuffle-on" : "ui-shuffle-off", action(radio, "shuffle")));
        }
        buttons.add(button("ui-apply", action(radio, "apply")));
        // Players without the client mod also get a mod download button and an explicit close
        // button.
        if (modded) {
            buttons.add(button("ui-refresh", action(radio, "refresh")));
        } else {
            buttons.add(button("ui-download-mod", action(radio, "mod")));
            buttons.add(button("ui-refresh", action(radio, "refresh")));
            buttons.add(button("ui-close", action(radio, "close")));
        }
        // Track buttons are shown only to controllers; their keys are radio/<id>/track/<track id>,
        // and the current track uses a different title message.
        if (control && !available.isEmpty()) {
            int from = page * TRACKS_PER_PAGE;
            int to = Math.min(available.size(), from + TRACKS_PER_PAGE);
            for (Track track : available.subList(from, to)) {
                boolean hasArtist = track.artist() != null && !track.artist().isBlank();
                Component tooltip = hasArtist
                        ? plugin.messages().component("ui-track-tooltip", Map.of(
                        "title", track.title(), "artist", track.artist(),
                        "duration", TimeFormat.duration(track.durationMillis())))
                        : plugin.messages().component("ui-track-tooltip-no-artist", Map.of(
                        "title", track.title(), "duration", TimeFormat.duration(track.durationMillis())));
                boolean currentTrack = track.id().equals(radio.currentTrackId());
                Component label = plugin.messages().component(currentTrack
                        ? "ui-track-title-current" : "ui-track-title", Map.of("title", track.title()));
                buttons.add(ActionButton.builder(label).tooltip(tooltip).action(DialogAction.customClick(
                        Key.key("veltanor", "radio/" + radio.id() + "/track/" + track.id()), null)).build());
            }
        }
        if (control) {
            // Pad to an even count so the page buttons share their own row
            if ((buttons.size() & 1) != 0) buttons.add(emptyButton());
            // The page targets are clamped here, so on the first or last page the button reopens
            // the same page.
            buttons.add(button("ui-page-previous", action(radio, "page/" + Math.max(0, page - 1))));
            buttons.add(button("ui-page-next", action(radio, "page/" + Math.min(pages - 1, page + 1))));
        }
        // Stored before the dialog is shown, so a later apply compares against this open's seek
        // value rather than an older one.
        menuSessions.put(player.getUniqueId(), new MenuSession(radio.id(), initialSeekPercentage));
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(plugin.messages().component("ui-title", Map.of("radio", plainName(tier))))
                        .body(body).inputs(inputs).canCloseWithEscape(true).build())
                .type(DialogType.multiAction(buttons).columns(2).build()));
        player.showDialog(dialog);
    }

    /**
     * Plain button whose click sends the given path under the "veltanor" namespace with no
     * payload.
     */
    private ActionButton button(String message, String path) {
        return ActionButton.builder(plugin.messages().component(message))
                .action(DialogAction.customClick(Key.key("veltanor", path), null)).build();
    }

    private ActionButton emptyButton() {
        return ActionButton.builder(Component.empty()).build();
    }

    /**
     * Produces radio/<id>/<action>, which onClick splits on "/" into parts 0 to 2, with any
     * argument after the action in part 3.
     */
    private String action(RadioInstance radio, String action) {
        return "radio/" + radio.id() + "/" + action;
    }

    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        // Ignores keys from other namespaces and clicks that do not come from an in-game player
        // connection.
        if (!event.getIdentifier().namespace().equals("veltanor")
                || !(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;
        Player player = connection.getPlayer();
        String[] parts = event.getIdentifier().value().split("/");
        // A key needs at least radio, id and action segments.
        if (parts.length < 3 || !parts[0].equals("radio")) return;
        UUID radioId;
        // A malformed radio id is ignored without feedback.
        try { radioId = UUID.fromString(parts[1]); } catch (IllegalArgumentException ignored) { return; }
        // Linear scan of all radios; a click for a radio that no longer exists does nothing.
        RadioInstance radio = radios.radios().stream().filter(candidate -> candidate.id().equals(radioId))
                .findFirst().orElse(null);
        if (radio == null) return;
        RadioTier tier = plugin.configs().tier(radio.tierId()).orElse(null);
        if (tier == null) return;
        // Rights are checked again at click time, since they can change between opening the dialog
        // and clicking.
        if (!radios.canUse(player, radio)) {
            plugin.messages().send(player, "worldguard-denied");
            return;
        }
        // Most actions require control; a click without it skips the action but still reaches the
        // reopen below.
        boolean control = radios.canControl(player, radio);
        switch (parts[2]) {
            case "play" -> { if (control) radios.play(radio); }
            case "stop" -> { if (control) radios.stop(radio); }
            // Pausing needs the client mod; for unmodded players the break leaves the switch after
            // the notice, so the menu is still reopened.
            case "pause" -> {
                if (control && radio.playing()) {
                    if (!radios.clientMod().isModded(player)) {
                        RadioCommand.sendClientModRequired(plugin, player, "mod-required-pause", Map.of());
                        break;
                    }
                    radios.pause(player, radio);
                }
            }
            case "previous" -> { if (control) radios.previous(radio); }
            case "next" -> { if (control) radios.next(radio, true); }
            case "loop" -> { if (control && tier.allowLoop()) radios.setLoop(radio, !radio.loop()); }
            case "shuffle" -> { if (control && tier.allowShuffle()) radios.setShuffle(radio, !radio.shuffle()); }
            // The track id from the key is passed through unchecked; select decides what to do
            // with it.
            case "track" -> { if (control && parts.length > 3) radios.select(radio, parts[3]); }
            // Reopens at once on the requested page and returns, so no second reopen is scheduled;
            // a non-numeric page is ignored, and a missing page number breaks to the normal
            // reopen.
            case "page" -> {
                if (parts.length <= 3) break;
                try { open(player, radio, Integer.parseInt(parts[3])); } catch (NumberFormatException ignored) {}
                return;
            }
            case "refresh" -> {
                open(player, radio);
                return;
            }
            // apply returns true only when the seek confirmation is showing, which must not be
            // covered by the menu; otherwise control continues to the reopen.
            case "apply" -> {
                if (apply(player, radio, tier, control, event)) return;
            }
            case "confirm_seek" -> {
                if (control && tier.allowSeekWithClientMod() && parts.length > 3) {
                    try {
                        // The target comes from the key, floored at 0 and capped at the current
                        // track's length: 250000 on a 180000 ms track becomes 180000.
                        long target = Math.max(0L, Long.parseLong(parts[3]));
                        Track track = radios.tracks().track(radio.currentTrackId()).orElse(null);
                        if (track != null) target = Math.min(Math.max(0L, track.durationMillis()), target);
                        radios.seek(player, radio, target);
                    } catch (NumberFormatException ignored) {}
                }
            }
            // Cancelling only reopens the menu.
            case "cancel_seek" -> {}
            case "mod" -> sendModLink(player);
            // Unknown actions neither act nor reopen.
            default -> { return; }
        }
        // Runs on the server's main thread on the next tick, showing the state after the action.
        plugin.getServer().getScheduler().runTask(plugin, () -> open(player, radio));
    }

    /**
     * Applies every submitted slider the tier and the player's rights allow; returns true only
     * when a seek confirmation dialog has replaced the menu.
     */
    private boolean apply(Player player, RadioInstance radio, RadioTier tier, boolean control, PlayerCustomClickEvent event) {
        DialogResponseView response = event.getDialogResponseView();
        // With no submitted values there is nothing to apply, and the caller reopens the menu.
        if (response == null) return false;
        // A slider the menu did not show when it opened, such as seek without a current track or a
        // control slider before the player was trusted, submits nothing and is skipped.
        if (tier.allowPrivateVolumeChange() && response.getFloat("private_volume") != null) {
            // Clamped, then truncated by the cast: 73.0 becomes 73.
            int value = (int) clamp(response.getFloat("private_volume"),
                    tier.minimumPrivateVolume(), tier.maximumPrivateVolume());
            int previous = radios.privateVolume(player.getUniqueId(), tier);
            // Only a real change is stored; modded players are told at once, others get the
            // deferred volume notice.
            if (value != previous) {
                radios.setPrivateVolume(player, radio, value);
                if (radios.clientMod().isModded(player)) {
                    plugin.messages().send(player, "private-volume-changed",
                            Map.of("volume", String.valueOf(value)));
                } else {
                    RadioCommand.sendDeferredVolume(plugin, player, value);
                }
            }
        }
        boolean globalVolumeChanged = false;
        boolean distanceChanged = false;
        if (control && tier.allowGlobalVolumeChange() && response.getFloat("global_volume") != null) {
            int value = (int) clamp(response.getFloat("global_volume"),
                    tier.minimumVolume(), tier.maximumVolume());
            if (value != radio.volume()) {
                radios.setGlobalVolume(radio, value);
                globalVolumeChanged = true;
            }
        }
        if (control && tier.allowDistanceChange() && response.getFloat("radio_distance") != null) {
            double value = clamp(response.getFloat("radio_distance"),
                    tier.minimumDistance(), tier.maxDistance());
            // Changes under half a block are ignored: an effective distance of 32 with 32.4
            // submitted keeps 32.
            if (Math.abs(value - radio.effectiveDistance(tier.maxDistance())) >= 0.5D) {
                radios.setDistance(radio, value);
                distanceChanged = true;
            }
        }
        if (globalVolumeChanged || distanceChanged) {
            // One notice covers both changes, named by which of the two settings changed.
            String settings = globalVolumeChanged && distanceChanged ? "Global volume and radio range"
                    : globalVolumeChanged ? "Global volume" : "Radio range";
            radios.notifyVanillaSettingsDeferred(player, radio, settings);
        }
        if (control && tier.allowSeekWithClientMod()) {
            Track track = radios.tracks().track(radio.currentTrackId()).orElse(null);
            Float seek = response.getFloat("seek");
            // Without a current track or a submitted seek value there is nothing to seek.
            if (track == null || seek == null) return false;
            float submittedPercentage = clamp(seek, 0D, 100D);
            MenuSession session = menuSessions.get(player.getUniqueId());
            // Counts as moved only if the session belongs to this radio, a slider was shown, and
            // the value differs by at least half a percent: initial 25 with 25 submitted does
            // nothing, while 40 seeks.
            boolean seekSliderChanged = session != null && session.radioId().equals(radio.id())
                    && !Float.isNaN(session.initialSeekPercentage())
                    && Math.abs(submittedPercentage - session.initialSeekPercentage()) >= 0.5F;
            if (!seekSliderChanged) return false;
            // 40 percent of a 180000 ms track gives a target of 72000 ms.
            long target = Math.round(track.durationMillis() * submittedPercentage / 100D);
            long current = radio.positionMillis(System.currentTimeMillis());
            // Jumps under one second from the live position are dropped.
            if (Math.abs(target - current) >= 1000L) {
                if (!radios.clientMod().isModded(player)) {
                    RadioCommand.sendClientModRequired(plugin, player, "mod-required-seek", Map.of());
                } else {
                    // With vanilla listeners present the player must confirm, and the seek runs
                    // later via confirm_seek.
                    if (radios.hasVanillaListeners(radio)) {
                        openSeekConfirmation(player, radio, track, target);
                        return true;
                    }
                    radios.seek(player, radio, target);
                }
            }
        }
        return false;
    }

    /**
     * NaN maps to the minimum; every caller checks for null before passing a value, so unboxing
     * succeeds.
     */
    private static float clamp(Float value, double min, double max) {
        float raw = value;
        if (Float.isNaN(raw)) return (float) min;
        return (float) Math.max(min, Math.min(max, raw));
    }

    private void openSeekConfirmation(Player player, RadioInstance radio, Track track, long target) {
        // Remaining time is floored at 0, so a target past the end shows zero.
        long remaining = Math.max(0L, track.durationMillis() - target);
        PlainMessageDialogBody body = DialogBody.plainMessage(plugin.messages().component("seek-confirm-body",
                Map.of("players", String.valueOf(radios.vanillaListenerCount(radio)),
                        "position", TimeFormat.duration(target), "time", TimeFormat.duration(remaining))));
        // The accept key carries the target in milliseconds as its fourth segment.
        List<ActionButton> buttons = List.of(
                button("seek-confirm-accept", action(radio, "confirm_seek/" + target)),
                button("seek-confirm-cancel", action(radio, "cancel_seek")));
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(plugin.messages().component("seek-confirm-title")).body(List.of(body))
                        .canCloseWithEscape(true).build())
                .type(DialogType.multiAction(buttons).columns(2).build()));
        player.showDialog(dialog);
    }

    private void sendModLink(Player player) {
        RadioCommand.sendMod(plugin, player);
    }

    /**
     * The radio and starting seek percentage from the player's latest open, read by apply.
     */
    private record MenuSession(UUID radioId, float initialSeekPercentage) {}

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        menuSessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Returns text for the "next" placeholder: empty while shuffling, then the queue head, then
     * the current track when looping, then the next playlist entry. Unknown ids fall back to the
     * raw id.
     */
    private String previewNext(RadioInstance radio) {
        if (radio.shuffle()) return "";
        if (!radio.queue().isEmpty()) {
            return radios.tracks().track(radio.queue().peekFirst()).map(Track::title).orElse(radio.queue().peekFirst());
        }
        if (radio.loop() && radio.currentTrackId() != null) {
            return radios.tracks().track(radio.currentTrackId()).map(Track::title).orElse(radio.currentTrackId());
        }
        if (radio.playlist().isEmpty()) return "—";
        // floorMod wraps past the end: index 4 in a five-track playlist previews entry 0.
        String id = radio.playlist().get(Math.floorMod(radio.resolvedPlaylistIndex() + 1,
                radio.playlist().size()));
        return radios.tracks().track(id).map(Track::title).orElse(id);
    }

    /**
     * Strips the tier's formatted display name to plain text for the title placeholder.
     */
    private String plainName(RadioTier tier) {
        return PlainTextComponentSerializer.plainText().serialize(plugin.messages().parse(tier.displayName()));
    }
}
