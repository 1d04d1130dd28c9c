/*
 * Covers enabling and disabling the plugin, reload, saving and loading across a restart, and
 * metrics setup. Restart tests open one Host after another on the same folder, so the second reads
 * what the first saved. Closing a Host disables the plugins, which is when stopped sounds, removed
 * displays and saved files are checked.
 */
package com.veltanor.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 3, 27 and 31: start and stop, reload, persistence, metrics. */
class LifecycleTest {
    @TempDir static Path tones;
    static Path alpha;

    @BeforeAll static void tracks() throws Exception { alpha = Host.tone(tones, "alpha.ogg", 30, "Alpha Song"); }

    /**
     * Not in try-with-resources, because the test closes the Host itself and then checks the
     * output and files that disabling leaves.
     */
    @Test void startWritesDefaultsAndStopStopsSoundRemovesHologramsAndSaves(@TempDir Path dir) throws Exception {
        Host host = new Host(dir);
        // Each default file is written on the first start; the file name is the failure message.
        for (String file : List.of("config.yml", "messages.yml", "radios/default-radio.yml", "radios/admin-radio.yml"))
            assertTrue(Files.isRegularFile(host.data().resolve(file)), file);
        host.expect("Loaded 2 radio tier(s)");
        // The outgoing veltanor:main channel used for the client mod is registered on enable.
        assertTrue(host.server.plugins().isOutgoingChannelRegistered(host.server.plugins().getPlugin("VeltaNor"), "veltanor:main"));
        host.zip(alpha).listener("Alice", 0.5, 64, 0.5)
                .run("op Alice", "radio give Alice admin-radio", "place Alice 0 64 3", "use Alice 0 64 3", "click Alice play", "wait 25");
        host.expect("[Alice] sound veltanor:track.alpha.0");
        // Playing spawns a text display hologram above the radio.
        assertTrue(host.has("text display") && host.has("spawned"));
        host.clear();
        // Closing must stop Alice's sound, remove the display and write radios.yml with the admin
        // radio still marked as playing.
        host.close();
        host.expect("[Alice] stopsound veltanor:track.alpha.0");
        host.expect("removed");
        String saved = Files.readString(host.data().resolve("data/radios.yml"));
        assertTrue(saved.contains("tier: admin-radio") && saved.contains("playing: true"), saved);
    }

    @Test void reloadRestoresAChangedTierIdAndRereadsTheConfig(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // Changing the admin tier's id makes reload restore the file and put the id back, so
            // two tiers still load.
            Host.edit(host.data().resolve("radios/admin-radio.yml"), "id: admin-radio", "id: my-radio");
            // With world listed as disabled, the place after the reload is refused.
            Host.edit(host.data().resolve("config.yml"), "disabled-worlds: []", "disabled-worlds: [world]");
            host.clear();
            host.run("radio reload", "join Alice", "op Alice", "radio give Alice default-radio", "place Alice 0 64 3");
            host.expect("Restoring radios/admin-radio.yml");
            assertTrue(Files.readString(host.data().resolve("radios/admin-radio.yml")).contains("id: admin-radio"));
            host.expect("Loaded 2 radio tier(s)");
            assertTrue(host.has("[Alice] chat [Radio] Radios are disabled in this world."), String.join("\n", host.lines()));
        }
    }

    @Test void radiosAndVolumesComeBackAfterARestartAndPlaybackResumesOnlyWhereTheTierAllows(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // The default radio at 0 64 3 gets loop on but is never played, and the admin radio at
            // 5 64 3 is played. alpha is queued, Alice's volume is set to 77, and the radio with
            // the first printed id trusts Bob before 50 ticks pass and the Host closes.
            host.zip(alpha).listener("Alice", 0.5, 64, 0.5).run("join Bob 30 64 30", "op Alice",
                    "radio give Alice default-radio", "place Alice 0 64 3", "use Alice 0 64 3", "click Alice loop",
                    "radio give Alice admin-radio", "place Alice 5 64 3", "use Alice 5 64 3", "click Alice play",
                    "as Alice radio queue add alpha", "as Alice radio volume 77");
            String shortId = host.lines("Radio id: ").getFirst().replaceAll(".*Radio id: (\\w+).*", "$1");
            host.run("as Alice radio trust " + shortId + " add Bob", "wait 50");
        }
        try (Host host = new Host(dir)) {
            host.listener("Alice", 0.5, 64, 0.5).run("join Bob 30 64 30", "op Alice", "wait 20");
            // The leading greedy (?s).* makes the pattern keep the last short-id in the saved
            // file.
            String shortId = Files.readString(host.data().resolve("data/radios.yml")).replaceAll("(?s).*short-id: (\\w{5}).*", "$1");
            host.clear();
            // Moving to 5.5 64 0.5 puts Alice nearest the admin radio, which must be playing
            // again, while using the default radio must show loop on and stopped; the volume of 77
            // must also survive the restart.
            host.run("as Alice radio trust " + shortId + " list", "as Alice radio queue list", "move Alice 5.5 64 0.5", "as Alice radio status", "use Alice 0 64 3");
            host.expect("[Alice] chat [Radio] Trusted players on radio " + shortId + ": Bob");
            host.expect("[Alice] chat alpha");
            host.expect("Playback: PLAYING");
            host.expect("Loop: on");
            host.expect("Stopped");
            assertTrue(Files.readString(host.data().resolve("data/player-volumes.yml")).contains(": 77"));
        }
    }

    @Test void perRadioPrivateVolumesOfOlderSavesMoveToThePlayerMap(@TempDir Path dir) throws Exception {
        // A first start and stop creates the data folders, which are then overwritten by hand
        // below.
        new Host(dir).close();
        String player = "11111111-2222-3333-4444-555555555555";
        // The hand-written radios.yml keeps a private volume of 33 inside the radio entry, under
        // private-volumes keyed by player UUID.
        Files.writeString(dir.resolve("plugins/VeltaNor/data/radios.yml"), """
                radios:
                  aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee:
                    owner: %s
                    tier: default-radio
                    world: {uuid: 00000000-0000-0000-0000-000000000000, name: world}
                    x: 1
                    y: 64
                    z: 1
                    private-volumes:
                      %s: 33
                """.formatted(player, player));
        try (Host host = new Host(dir)) {
            // The next start moves that volume into player-volumes.yml under the player and
            // removes private-volumes from radios.yml.
            assertTrue(Files.readString(host.data().resolve("data/player-volumes.yml")).contains(player + ": 33"));
            assertFalse(Files.readString(host.data().resolve("data/radios.yml")).contains("private-volumes"));
        }
    }

    @Test void metricsRegisterWithSendingSwitchedOff(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // bStats writes its config with sending switched off and a server UUID, and no 'could
            // not start' line is logged.
            String bStats = Files.readString(dir.resolve("plugins/bStats/config.yml"));
            assertTrue(bStats.contains("enabled: false") && bStats.contains("serverUuid"), bStats);
            assertEquals(List.of(), host.lines("could not start"));
        }
    }
}
