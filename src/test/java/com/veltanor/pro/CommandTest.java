/*
 * Drives the /radio subcommands through console lines on a Host and checks the chat, sound, tab
 * and plugin-message lines they produce. Two tracks are made once for the class; each test gets
 * its own data folder, and most start from radio(), which builds the pack, places and plays a
 * radio and clears the output, so the checks see only the commands under test. Host.expect and has
 * match substrings in any line, so the order of expected parts is not checked except where lines()
 * is compared whole.
 */
package com.veltanor.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 7 and 15 to 24: the /radio subcommands. */
class CommandTest {
    @TempDir static Path tones;
    static Path alpha, beta;

    /**
     * Both tones last 30 seconds, which is why info and track list show 0:30; the titles are the
     * names seen in chat, and the tests address the tracks by the ids alpha and beta.
     */
    @BeforeAll static void tracks() throws Exception {
        alpha = Host.tone(tones, "alpha.ogg", 30, "Alpha Song");
        beta = Host.tone(tones, "beta.mp3", 30, "Beta Tune");
    }

    /** A playing default radio at 0 64 3 owned by the operator Alice, who listens; Bob (no op) stands beside her. */
    static Host radio(Path dir) throws Exception {
        // Alice stands at 0.5 64 0.5 and Bob one block east, both near the radio at 0 64 3, so
        // both count as listeners later; Alice gets op so she may give, place and control.
        Host host = new Host(dir).zip(alpha, beta).listener("Alice", 0.5, 64, 0.5).listener("Bob", 1.5, 64, 0.5)
                .run("op Alice", "radio give Alice default-radio", "place Alice 0 64 3", "use Alice 0 64 3", "click Alice play", "wait 15");
        // Asserted before clearing, so every caller starts from a radio already playing alpha to
        // Alice.
        host.expect("[Alice] sound veltanor:track.alpha.0");
        host.clear();
        return host;
    }

    /**
     * Bob, without op, gets the player lines of help but never the admin give line, while the
     * console gets the give line; an unknown subcommand is answered with the usage hint.
     */
    @Test void helpShowsAdminLinesOnlyToAdminsAndUnknownSubcommandsAreAnswered(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Bob", "as Bob radio", "radio help", "radio nonsense");
            host.expect("[Bob] chat Radio commands", "[Bob] chat /radio mute", "[console] /radio give", "[console] [Radio] Unknown subcommand. Use /radio help.");
            assertFalse(host.has("[Bob] chat /radio give"));
        }
    }

    /**
     * The first give puts 3 heads as one stack in slot 0, leaving 35 of the 36 main slots free, so
     * 36 gives of 64 admin radios leave exactly one stack that cannot fit, and that stack is
     * dropped into the world.
     */
    @Test void giveFillsTheInventoryDropsTheOverflowAndAnswersMistakes(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "radio give Alice default-radio 3");
            ItemStack first = host.player("Alice").getInventory().getItem(0);
            assertEquals(Material.PLAYER_HEAD, first.getType());
            assertEquals(3, first.getAmount());
            for (int i = 0; i < 36; i++) host.run("radio give Alice admin-radio 64");
            assertEquals(1, host.server.world().droppedItems().size());
            host.clear();
            // An offline player, an unknown tier and a count that is not a number are each
            // answered with their own message.
            host.run("radio give Nobody default-radio", "radio give Alice gold-radio", "radio give Alice default-radio lots");
            host.expect("Player Nobody is not online.", "Radio tier gold-radio does not exist.", "lots is not a valid number.", "Gave 1 x default-radio to Alice.");
        }
    }

    /**
     * streamermode on answers like mute on and stops Alice's current sound at once. For the next
     * 20 ticks no sound line of any kind appears, and within 15 ticks of mute off the alpha sound
     * starts again.
     */
    @Test void muteStopsTheSoundAtOnceAndUnmuteLetsTheNextScanAddThePlayerBack(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("as Alice radio streamermode on");
            host.expect("[Alice] stopsound veltanor:track.alpha.0", "All radios are now muted for you.");
            host.clear();
            host.run("wait 20");
            assertFalse(host.has("[Alice] sound"));
            host.run("as Alice radio mute off", "wait 15");
            host.expect("Radios are no longer muted for you.", "[Alice] sound veltanor:track.alpha.0");
        }
    }

    @Test void privateVolumeIsClampedKeptPerPlayerAndLiveOnlyForModdedPlayers(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            // 150 is clamped to 100 and saved in data/player-volumes.yml under Alice's UUID. Alice
            // sent no hello, so the answer says the volume applies from the next track; the file
            // is read only after the 50 ticks.
            host.run("as Alice radio volume 150", "as Alice radio volume loud", "wait 50");
            host.expect("Your radio volume is saved as 100%. It takes effect when the next track starts. [ GET CLIENT MOD ]", "loud is not a valid number.");
            assertTrue(Files.readString(host.data().resolve("data/player-volumes.yml")).contains(host.player("Alice").getUniqueId() + ": 100"));
            // After hello Bob counts as modded, so his volume applies at once and a plugin message
            // starting 05 goes to him; once he has moved 100 blocks away, the same command is
            // refused because no radio is in range.
            host.run("hello Bob", "wait 2", "as Bob radio volume 20");
            host.expect("[Bob] chat [Radio] Your radio volume is now 20%.", "[Bob] plugin-message veltanor:main 05");
            host.run("move Bob 100 64 100", "as Bob radio volume 20");
            host.expect("[Bob] chat [Radio] There is no radio in range.");
        }
    }

    /**
     * Partial seconds are dropped, so elapsed still shows 0:00 of 0:30; beta is next, and
     * Listeners counts both Alice and Bob.
     */
    @Test void infoAndStatusDescribeTheNearestRadio(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("as Alice radio info", "as Alice radio status");
            host.expect("[Alice] chat Now playing: Alpha Song (0:00 / 0:30)", "[Alice] chat Next: Beta Tune", "Global mute: OFF", "Client mod: NOT DETECTED",
                    "Nearby radio: default-radio", "Playback: PLAYING — Alpha Song", "Listeners: 2");
        }
    }

    /**
     * Page 9 of a one-page list is answered as page 1 of 1, and a track with only a title tag
     * shows Unknown artist. Alice's play of beta stops alpha and starts beta for every listener,
     * Bob included, while Bob's own play is refused for lack of permission.
     */
    @Test void trackListPagesTheTierTracksAndPlaySwitchesForAllListeners(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("as Alice radio track list 9", "as Alice radio track play beta", "as Alice radio track play nope", "as Bob radio track play alpha");
            host.expect("Tracks (page 1 of 1)", "alpha Alpha Song - Unknown artist (0:30)", "beta Beta Tune", "Now playing Beta Tune.",
                    "[Alice] stopsound veltanor:track.alpha.0", "[Bob] sound veltanor:track.beta.0", "Track nope was not found.",
                    "[Bob] chat [Radio] You do not have permission to do that.");
        }
    }

    /**
     * After next, the radio plays the queued alpha again and beta is still next, so the queue goes
     * before the playlist. Beta is added and the queue then cleared, and the test expects exactly
     * two 'The queue is empty.' lines; the queue was not empty at the earlier list, so one line
     * comes from clear and one from list.
     */
    @Test void queuePlaysBeforeThePlaylistGoesOn(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("as Alice radio queue add alpha", "as Alice radio queue add nope", "as Alice radio queue list");
            host.expect("Added Alpha Song to the queue.", "Track nope was not found.", "[Alice] chat alpha");
            host.run("use Alice 0 64 3", "click Alice next", "as Alice radio info");
            host.expect("[Alice] chat Now playing: Alpha Song", "[Alice] chat Next: Beta Tune");
            host.run("as Alice radio queue add beta", "as Alice radio queue clear", "as Alice radio queue list");
            assertEquals(2, host.lines("The queue is empty.").size());
        }
    }

    /**
     * Using the radio prints its id, and the regex keeps only the word after 'Radio id: '.
     */
    @Test void theOwnerManagesTrustAndTrustedPlayersMayControl(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("use Alice 0 64 3");
            String id = host.lines("Radio id: ").getFirst().replaceAll(".*Radio id: (\\w+).*", "$1");
            // Bob is refused until Alice trusts him and is then allowed to play. Carol is offline,
            // so adding her is answered instead. Bob owns no radio, so he cannot list trust on
            // Alice's radio, and the unknown id ZZZZZ gets the same answer.
            host.run("as Bob radio track play beta", "as Alice radio trust " + id + " add Bob", "as Bob radio track play beta",
                    "as Alice radio trust " + id + " list", "as Alice radio trust " + id + " remove Bob", "as Alice radio trust " + id + " add Carol",
                    "as Bob radio trust " + id + " list", "as Alice radio trust ZZZZZ list");
            host.expect("[Bob] chat [Radio] You do not have permission to do that.", "Bob can now control radio " + id, "[Bob] chat [Radio] Now playing Beta Tune.",
                    "Trusted players on radio " + id + ": Bob", "Bob can no longer control radio " + id, "Player Carol is not online.",
                    "[Bob] chat [Radio] You own no radio with the id " + id, "You own no radio with the id ZZZZZ");
        }
    }

    /**
     * Only the two built-in tiers are listed, and create answers with the Pro notice without
     * writing radios/gold.yml.
     */
    @Test void tiersListTheTwoFreeTiersAndCreateAnswersTheProNotice(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.run("radio tier list", "radio tier create gold");
            host.expect("- default-radio", "- admin-radio", "Custom radio tiers are a Pro feature.", "[ GET PRO ]");
            assertFalse(Files.exists(host.data().resolve("radios/gold.yml")));
        }
    }

    /**
     * WorldGuard is reported as installed and PlaceholderAPI is not. Host never zips here, so the
     * pack shows as not built, and the default hosting mode leaves the HTTP server stopped. The
     * pack URL is the one Host writes into config.yml.
     */
    @Test void diagnoseAndModAnswer(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir, "WorldGuard")) {
            host.run("radio diagnose", "radio mod");
            host.expect("Tiers: 2", "FFmpeg: /", "FFprobe: /", "WorldGuard: CONNECTED", "PlaceholderAPI: DISABLED / NOT INSTALLED", "HTTP server: STOPPED",
                    "Resource pack: NOT BUILT", "Pack URL: http://localhost/pack.zip", "[ GET CLIENT MOD ]", "The client mod is optional.");
        }
    }

    /**
     * lines() is compared whole, so the order and exact text of each completion count. 'radio q'
     * offers only queue, force offers the online players plus all, give offers the tier ids, track
     * play offers the track ids and track list offers only page 1. trust offers the caller's own
     * radio ids, so Bob, who owns none, gets an empty completion.
     */
    @Test void tabCompletesSubcommandsPlayersTiersTracksPagesAndOwnRadioIds(@TempDir Path dir) throws Exception {
        try (Host host = radio(dir)) {
            host.run("use Alice 0 64 3");
            String id = host.lines("Radio id: ").getFirst().replaceAll(".*Radio id: (\\w+).*", "$1");
            host.clear();
            host.run("tab Alice radio q", "tab Alice radio force ", "tab Alice radio give Alice ", "tab Alice radio track play ", "tab Alice radio track list ",
                    "tab Alice radio trust ", "tab Bob radio trust ");
            assertEquals(java.util.List.of("[Alice] tab queue", "[Alice] tab Alice Bob all", "[Alice] tab admin-radio default-radio", "[Alice] tab alpha beta",
                    "[Alice] tab 1", "[Alice] tab " + id, "[Bob] tab "), host.lines());
        }
    }

    /**
     * volume needs a player, so the console is refused.
     */
    @Test void theConsoleIsToldThatPlayerCommandsNeedAPlayer(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.run("radio volume 10");
            host.expect("[console] [Radio] Only players can use this command.");
        }
    }
}
