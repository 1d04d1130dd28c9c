/*
 * Checks the radio block end to end through the Host harness: placing and saving, permission and
 * region checks, breaking and drops, the dialog menu and its actions, playback and sync for
 * players without the client mod, the hologram, particles, grief protection and crafting. Most
 * tests start from withRadio, which packs three tones and has Alice place a default radio at 0 64
 * 3 on a stone block. They then drive commands such as use, click, move and wait, and match the
 * captured output lines. Tests that change a tier either edit its file and issue radio reload, or
 * write a modified copy of the bundled default tier into the plugin folder before the Host starts.
 */
package com.veltanor.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 to 14, 26 and 28: placing, breaking, the menu, playback, holograms, particles, grief protection, crafting. */
class RadioTest {
    @TempDir static Path tones;
    static Path alpha, beta, gamma;

    /**
     * alpha and beta last 30 seconds so they are still playing during the checks, while gamma's 2
     * seconds lets a test reach the end of a track.
     */
    @BeforeAll static void tracks() throws Exception {
        alpha = Host.tone(tones, "alpha.ogg", 30, "Alpha Song");
        beta = Host.tone(tones, "beta.ogg", 30, "Beta Tune");
        gamma = Host.tone(tones, "gamma.ogg", 2, "Gamma Short");
    }

    /**
     * installed names extra plugins for the Host, such as WorldGuard. The stone at 0 63 3 is the
     * block under the radio head, which later tests break, push and drop to see what happens to
     * the radio above it.
     */
    static Host withRadio(Path dir, String... installed) throws Exception {
        return new Host(dir, installed).zip(alpha, beta, gamma).listener("Alice", 0.5, 64, 0.5)
                .run("op Alice", "setblock 0 63 3 STONE", "radio give Alice default-radio", "place Alice 0 64 3");
    }

    @Test void placingRegistersTheRadioAndSavesIt(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            host.expect("[Alice] chat [Radio] Radio placed.");
            host.run("wait 50");
            String saved = Files.readString(host.data().resolve("data/radios.yml"));
            // A placed default radio gets a five-character short id from an alphabet without I, O,
            // 0 or 1, and the first radio uses sound channel 0.
            assertTrue(saved.matches("(?s).*short-id: [A-HJ-NP-Z2-9]{5}.*sound-channel: 0.*"), saved);
            // All three packed tracks are saved as the radio's playlist.
            assertTrue(saved.contains("- alpha") && saved.contains("- beta") && saved.contains("- gamma"), saved);
            // The head block carries the radio id in its persistent data under veltanor:radio_id.
            assertTrue(host.server.world().getBlockAt(0, 64, 3).getState() instanceof org.bukkit.block.Skull skull
                    && skull.getPersistentDataContainer().get(new NamespacedKey("veltanor", "radio_id"), org.bukkit.persistence.PersistentDataType.STRING) != null);
            // An admin radio is saved with an empty short id, and as the second radio it gets
            // channel 1.
            host.run("radio give Alice admin-radio", "place Alice 2 64 3", "wait 50");
            assertTrue(Files.readString(host.data().resolve("data/radios.yml")).contains("short-id: ''"));
            assertTrue(Files.readString(host.data().resolve("data/radios.yml")).contains("sound-channel: 1"));
        }
    }

    @Test void placingIsRefusedWithoutPermissionInADisabledWorldAndByWorldGuard(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir, "WorldGuard")) {
            // Carol is not op, so the admin radio is refused and the place event itself is
            // cancelled.
            host.run("join Carol", "radio give Carol admin-radio", "place Carol 0 64 3");
            host.expect("[Carol] chat [Radio] You do not have permission to do that.", "place at 0 64 3 cancelled");
            // Bob is not a member of the spawn region, so placing inside it is refused.
            host.run("join Bob", "radio give Bob default-radio 2", "region spawn -5 0 -5 5 100 5", "place Bob 1 64 1");
            host.expect("[Bob] chat [Radio] This region does not allow that.");
            // Membership alone is not enough when the region sets proximity-radio-place to deny;
            // the count of 2 shows a second refusal.
            host.run("region spawn -5 0 -5 5 100 5 member=Bob proximity-radio-place=deny", "place Bob 1 64 1");
            assertEquals(2, host.lines("This region does not allow that.").size());
            // A member with no deny flag may place.
            host.run("region spawn -5 0 -5 5 100 5 member=Bob", "place Bob 1 64 1");
            host.expect("[Bob] chat [Radio] Radio placed.");
            // disabled-worlds is matched against the world name WORLD, and the reload applies it
            // before the next placement.
            Host.edit(host.data().resolve("config.yml"), "disabled-worlds: []", "disabled-worlds: [WORLD]");
            host.run("radio reload", "place Bob 3 64 3");
            host.expect("[Bob] chat [Radio] Radios are disabled in this world.");
        }
    }

    @Test void breakingFollowsTheOwnerRuleDropsTheTierHeadAndRemovesRadioAndHologram(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // Bob is not the owner, so breaking the head and breaking the block under it are both
            // refused, giving 2 messages.
            host.run("join Bob 1 64 1", "wait 25", "break Bob 0 64 3", "break Bob 0 63 3");
            assertEquals(2, host.lines("[Bob] chat [Radio] Only the owner of this radio can break it.").size());
            host.clear();
            host.run("break Alice 0 64 3");
            host.expect("[Alice] chat [Radio] Radio removed.");
            // A text display line ending in ' removed' shows that the hologram went with the
            // radio.
            assertTrue(host.lines("text display").stream().anyMatch(line -> line.endsWith(" removed")), String.join("\n", host.lines()));
            List<ItemStack> drops = host.server.world().droppedItems();
            assertEquals(1, drops.size());
            // The single drop is the tier's head item, named Radio.
            assertEquals("Radio", standin.Output.plain(drops.getFirst().getItemMeta().displayName()));
            // Alice goes to creative for her later break. Bob gets the admin break permission and
            // breaks the stone below, which removes the radio above it.
            host.run("radio give Alice default-radio", "place Alice 0 64 3", "gamemode Alice CREATIVE", "perm Bob veltanor.admin.break", "break Bob 0 63 3");
            host.expect("[Bob] chat [Radio] Radio removed.");
            assertEquals(Material.AIR, host.server.world().getBlockAt(0, 64, 3).getType());
            // The drop count goes from 1 to 3 after Bob's break.
            assertEquals(3, host.server.world().droppedItems().size());
            host.run("place Alice 0 64 3", "break Alice 0 64 3");
            // Alice is the owner but in creative mode; her break adds no drop, so the count stays
            // at 3.
            assertEquals(3, host.server.world().droppedItems().size());
        }
    }

    @Test void theMenuShowsStateSlidersControlsAndTracks(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            host.run("join Bob 1 64 1", "use Bob 0 64 3", "use Alice 0 64 3");
            // Bob is not the owner and sees the state, his own volume slider at 40 and the client
            // mod link.
            host.expect("[Bob] dialog Radio", "[Bob]   Stopped", "[Bob]   input private_volume Your volume 0..100 = 40", "[Bob]   button [Get the client mod]");
            // Owner-only parts stay hidden from him: the play controls, the radio id and the
            // global volume.
            assertFalse(host.has("[Bob]   button [Play]") || host.has("[Bob]   Radio id") || host.has("[Bob]   input global_volume"));
            // Alice, the owner, also sees the id, global volume 60, range 4 to 32 set at 32, play,
            // and the track list with ▶ on the current track, alpha.
            host.expect("[Alice]   Radio id: ", "[Alice]   input global_volume Radio volume 0..100 = 60", "[Alice]   input radio_distance Radio range 4..32 = 32",
                    "[Alice]   button [Play]", "[Alice]   button [▶ Alpha Song]", "[Alice]   button [Beta Tune]", "[Alice]   button [Gamma Short]", "[Alice]   button [« Previous page]");
        }
    }

    @Test void menuActionsControlPlayback(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // Without the client mod, pause only sends a notice.
            host.run("use Alice 0 64 3", "click Alice play", "wait 12", "click Alice pause", "wait 2");
            host.expect("[Alice] sound veltanor:track.alpha.0", "Pausing needs the client mod.");
            // next moves from alpha to beta, previous goes back, then gamma is chosen directly.
            // loop and shuffle are toggled, and the reopened menu shows the new labels.
            host.run("click Alice next", "wait 2", "click Alice previous", "wait 2", "click Alice track/gamma", "wait 2", "click Alice loop", "wait 2", "click Alice shuffle", "wait 2");
            host.expect("[Alice] sound veltanor:track.beta.0", "[Alice] sound veltanor:track.gamma.0", "[Alice]   button [Shuffle: on]", "[Alice]   button [Loop: off]");
            // page/5 and refresh must not break the flow, and stop sends a stopsound for the
            // current track, gamma.
            host.run("click Alice page/5", "click Alice refresh", "click Alice mod", "wait 2", "click Alice stop", "wait 2");
            host.expect("[Alice] stopsound veltanor:track.gamma.0", "[Alice] chat [Radio] The client mod is optional.", "[Alice]   Stopped");
            host.clear();
            // 150 is clamped to the slider's top of 100, while range 10 lies within 4 to 32 and is
            // kept.
            host.run("click Alice apply global_volume=150 private_volume=30 radio_distance=10", "wait 2");
            host.expect("Your radio volume is saved as 30%.", "Global volume and radio range changed.", "input global_volume Radio volume 0..100 = 100", "input radio_distance Radio range 4..32 = 10");
        }
    }

    @Test void seekingNeedsTheModAndAsksForConfirmationWhenVanillaListenersAreNear(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // Bob is a listener without the client mod near the radio. Alice has no mod yet
            // either, so seeking is refused.
            host.listener("Bob", 1.5, 64, 0.5).run("use Alice 0 64 3", "click Alice play", "wait 12", "click Alice apply seek=50", "wait 2");
            host.expect("Seeking needs the client mod.");
            // After hello Alice the seek is accepted, as the confirmation dialog shows.
            host.run("hello Alice", "wait 2", "use Alice 0 64 3", "click Alice apply seek=50");
            // seek=50 on a 30-second track lands at 0:15, the 15000 ms later passed to
            // confirm_seek. Bob would be out of sync for that long.
            host.expect("[Alice] dialog Move the track position?", "1 player(s) without the client mod cannot follow a jump to 0:15. They will be out of sync for 0:15.");
            host.run("click Alice cancel_seek", "wait 2");
            // Cancelling sends no seek message to Alice's client.
            assertFalse(host.has("[Alice] plugin-message veltanor:main 04"));
            host.run("click Alice apply seek=50", "click Alice confirm_seek/15000", "wait 2");
            // Confirming sends the plugin message and tells Bob when he will be back in sync.
            host.expect("[Alice] plugin-message veltanor:main 04", "[Bob] chat [Radio] Alice moved the track position. You will be in sync again in 0:15.");
        }
    }

    @Test void applyingSkipsSlidersTheMenuDidNotShowWhenItOpenedAndReopensTheMenu(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // No tracks are packed yet, so the menus open without a seek slider, and Bob, who is
            // not trusted, gets no global volume.
            host.run("join Alice 0.5 64 0.5", "join Bob 1.5 64 0.5", "op Alice", "radio give Alice default-radio", "place Alice 0 64 3", "use Alice 0 64 3", "use Bob 0 64 3");
            assertFalse(host.has("input seek") || host.has("[Bob]   input global_volume"));
            // Reads the radio's short id from Alice's menu to name it in the trust command.
            String id = host.lines("Radio id: ").getFirst().replaceAll(".*Radio id: (\\w+).*", "$1");
            // Tracks are added and played, and Bob is trusted, while both menus are still the old
            // ones. Each apply then carries only the sliders that menu showed.
            host.zip(alpha).run("as Alice radio track play alpha", "as Alice radio trust " + id + " add Bob", "wait 2", "click Alice apply private_volume=30", "click Bob apply private_volume=20", "wait 2");
            // Applying reopens the menu. Both menus now show the playing track, and Bob, now
            // trusted, sees global volume.
            host.expect("Your radio volume is saved as 30%.", "[Alice]   Now playing: Alpha Song", "[Bob]   Now playing: Alpha Song", "[Bob]   input global_volume");
            // A logged SEVERE would mean the apply failed on a slider its menu never had.
            assertFalse(host.has("SEVERE"));
        }
    }

    @Test void vanillaPlayersArrivingMidTrackFollowTheTierJoinBehaviour(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // Bob starts 100 blocks away, out of range.
            host.listener("Bob", 100, 64, 100).run("use Alice 0 64 3", "click Alice play", "wait 12");
            // Real time passes so the track is more than a second in when Bob arrives.
            Thread.sleep(1100);
            host.run("move Bob 1 64 1", "wait 12");
            // The default tier waits for sync: Bob is told and shown a countdown but gets no
            // sound.
            host.expect("[Bob] chat [Radio] This radio is in the middle of a track.", "[Bob] actionbar ♪ Alpha Song - you will be in sync in");
            assertFalse(host.has("[Bob] sound"));
            host.clear();
            // A muted Bob is left out of sync tracking, so after next all listeners count as in
            // sync and he gets no sync message.
            host.run("as Bob radio mute", "use Alice 0 64 3", "click Alice next", "wait 2");
            host.expect("[Alice]   All listeners are in sync.");
            assertFalse(host.has("[Bob] chat [Radio] You are now in sync with the radio."));
        }
        // Each other join behaviour gets its own Host in a subfolder, with the tier file written
        // before that Host starts.
        for (String behaviour : List.of("PLAY_FROM_START", "RESTART_TRACK")) {
            Path folder = dir.resolve(behaviour);
            Files.createDirectories(folder.resolve("plugins/VeltaNor/radios"));
            try (var stream = getClass().getResourceAsStream("/radios/default-radio.yml")) {
                // Copies the bundled default tier with only WAIT_FOR_SYNC replaced.
                Files.writeString(folder.resolve("plugins/VeltaNor/radios/default-radio.yml"), new String(stream.readAllBytes()).replace("WAIT_FOR_SYNC", behaviour));
            }
            try (Host host = withRadio(folder)) {
                host.listener("Bob", 100, 64, 100).run("use Alice 0 64 3", "click Alice play", "wait 12");
                Thread.sleep(1100);
                // Clears Alice's first play line so the RESTART_TRACK check below must see a new
                // one.
                host.clear();
                host.run("move Bob 1 64 1", "wait 12");
                // Both behaviours give Bob the sound from the start of the track.
                host.expect("[Bob] sound veltanor:track.alpha.0");
                host.expect(behaviour.equals("RESTART_TRACK") ? "The track was restarted so you hear it from the beginning." : "You hear this track from its start, out of sync");
                // Restarting also replays the track for Alice.
                if (behaviour.equals("RESTART_TRACK")) host.expect("[Alice] sound veltanor:track.alpha.0");
            }
        }
    }

    @Test void theTrackEndMovesOnAndLeavingStopsTheSound(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // gamma lasts 2 seconds. Once it ends the radio moves on, wrapping round to alpha as
            // the first track.
            host.run("use Alice 0 64 3", "click Alice track/gamma", "wait 12");
            host.await("[Alice] sound veltanor:track.alpha.0", 80);
            // With loop turned on, gamma is chosen again.
            host.run("click Alice loop", "click Alice track/gamma", "wait 12");
            // Sleeps past gamma's two seconds and then clears, so the gamma line seen next comes
            // from the loop replay.
            Thread.sleep(2100);
            host.clear();
            host.run("wait 12");
            host.expect("[Alice] sound veltanor:track.gamma.0");
            // Leaving range stops the sound and sends an action bar update.
            host.run("move Alice 100 64 100", "wait 12");
            host.expect("[Alice] stopsound veltanor:track.gamma.0", "[Alice] actionbar ");
        }
    }

    @Test void aHologramShowsTheTierLinesAndGoesWithTheRadio(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            host.run("wait 25");
            // The hologram sits above the centre of the head's block. Its text joins the tier
            // lines with |: name, state and track, time with time left, and the next track.
            host.expect("spawned at 0.50 65.55 3.50", "text: Radio | STOPPED: Alpha Song  | 0:00 / 0:30 (0:30 left) | Next: Beta Tune");
            host.run("use Alice 0 64 3", "click Alice shuffle", "wait 25");
            // With shuffle on, the next track is not known, so there is no Next: line.
            assertFalse(host.lines("text: ").getLast().contains("Next:"));
            // Exactly one text display exists, and breaking the radio removes it.
            assertEquals(1, host.server.world().getEntitiesByClass(org.bukkit.entity.TextDisplay.class).size());
            host.run("break Alice 0 64 3");
            assertEquals(0, host.server.world().getEntitiesByClass(org.bukkit.entity.TextDisplay.class).size());
        }
    }

    @Test void playingRadiosSendNoteParticlesAndAmbientBurstsWhenTheTierEnablesThem(@TempDir Path dir) throws Exception {
        // The tier file is written before the Host starts, with ambient-area enabled.
        Files.createDirectories(dir.resolve("plugins/VeltaNor/radios"));
        try (var stream = getClass().getResourceAsStream("/radios/default-radio.yml")) {
            Files.writeString(dir.resolve("plugins/VeltaNor/radios/default-radio.yml"), new String(stream.readAllBytes()).replace("  ambient-area:\n    enabled: false", "  ambient-area:\n    enabled: true"));
        }
        try (Host host = withRadio(dir)) {
            host.run("wait 20");
            // A stopped radio emits no particles.
            assertFalse(host.has("particle"));
            host.run("use Alice 0 64 3", "click Alice play", "wait 20");
            assertTrue(host.lines("[Alice] particle NOTE").size() > 3);
            // The radio stands at x 0.5, so note lines there read 'at 0.'. A line elsewhere is an
            // ambient burst away from the radio.
            assertTrue(host.lines("[Alice] particle NOTE").stream().anyMatch(line -> !line.contains("at 0.") && !line.contains("at -0.")));
        }
    }

    @Test void protectedRadiosSurviveExplosionsPistonsAndFallsAndUnprotectedOnesGo(@TempDir Path dir) throws Exception {
        try (Host host = withRadio(dir)) {
            // The dirt beside the radio is the unprotected control. The explosion, the piston and
            // the fall target the radio or the stone under it.
            host.run("setblock 1 64 3 DIRT", "explode 0 64 2 3", "piston 0 64 2 SOUTH", "fall 0 63 3");
            assertEquals(Material.PLAYER_HEAD, host.server.world().getBlockAt(0, 64, 3).getType());
            assertEquals(Material.STONE, host.server.world().getBlockAt(0, 63, 3).getType());
            assertEquals(Material.AIR, host.server.world().getBlockAt(1, 64, 3).getType());
            // The stone beneath is protected too: the piston push and its fall are cancelled.
            host.expect("piston cancelled", "entity change at STONE at 0 63 3 cancelled");
            // Turning explosion protection off in the tier lets the next blast remove the head,
            // and the radio is then gone from the registry.
            Host.edit(host.data().resolve("radios/default-radio.yml"), "protect-from-explosions: true", "protect-from-explosions: false");
            host.run("radio reload", "explode 0 64 2 3", "as Alice radio info");
            assertEquals(Material.AIR, host.server.world().getBlockAt(0, 64, 3).getType());
            host.expect("There is no radio in range.");
        }
    }

    @Test void craftingRegistersTheTierRecipeReplacesItOnReloadAndSkipsABadIngredient(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // No recipe exists while crafting is disabled.
            assertTrue(host.server.recipes().isEmpty());
            Host.edit(host.data().resolve("radios/default-radio.yml"), "crafting:\n  enabled: false", "crafting:\n  enabled: true");
            // Reloading twice checks that a second registration replaces the first.
            host.run("radio reload", "radio reload");
            ShapedRecipe recipe = (ShapedRecipe) host.server.recipes().get(new NamespacedKey("veltanor", "craft_default-radio"));
            // Ingredients are keyed by slot letter; slot E is the middle, configured as "5".
            assertEquals(List.of("ABC", "DEF", "GHI"), List.of(recipe.getShape()));
            assertTrue(recipe.getChoiceMap().get('E').test(new ItemStack(Material.NOTE_BLOCK)));
            assertEquals(Material.PLAYER_HEAD, recipe.getResult().getType());
            // An unknown material name makes registration fail with the message below.
            Host.edit(host.data().resolve("radios/default-radio.yml"), "\"5\": NOTE_BLOCK", "\"5\": NOPE");
            host.run("radio reload");
            host.expect("Could not register crafting recipe for tier 'default-radio': No value present");
            // The earlier recipe is removed, not kept, when the new one fails.
            assertTrue(host.server.recipes().isEmpty());
        }
    }
}
