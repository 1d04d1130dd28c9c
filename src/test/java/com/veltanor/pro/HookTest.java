/*
 * Checks the veltanor:main channel used by the client mod, the WorldGuard flags and regions, and
 * the PlaceholderAPI placeholders. Each test starts from withPlayingRadio, which builds a
 * one-track pack and plays it to Alice, with the named plugins reported as installed. Plugin
 * messages appear in the output as lowercase hex, so text parts of expected payloads are built
 * with hex().
 */
package com.veltanor.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 25, 29 and 30: the client-mod channel, WorldGuard and PlaceholderAPI. */
class HookTest {
    @TempDir static Path tones;
    static Path alpha;

    @BeforeAll static void tracks() throws Exception { alpha = Host.tone(tones, "alpha.ogg", 30, "Alpha Song"); }

    /**
     * The output is not cleared here, unlike CommandTest.radio, so callers can still assert that
     * the first sound was played.
     */
    static Host withPlayingRadio(Path dir, String... installed) throws Exception {
        return new Host(dir, installed).zip(alpha).listener("Alice", 0.5, 64, 0.5)
                .run("op Alice", "radio give Alice default-radio", "place Alice 0 64 3", "use Alice 0 64 3", "click Alice play", "wait 12");
    }

    /**
     * Lowercase hex of the UTF-8 bytes, as payloads are shown in the output, so "ab" gives "6162".
     */
    static String hex(String text) { return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8)); }

    @Test void theHelloIsWelcomedAndMovesThePlayerFromVanillaSoundToTheModStream(@TempDir Path dir) throws Exception {
        try (Host host = withPlayingRadio(dir)) {
            host.expect("[Alice] sound veltanor:track.alpha.0");
            host.clear();
            // A hello with protocol 3 is logged as incompatible and gets no plugin message back.
            host.run("hello Alice 3", "wait 2");
            host.expect("Player Alice uses incompatible Proximity Radio Client protocol 3.");
            assertFalse(host.has("plugin-message"));
            host.run("hello Alice", "wait 2", "as Alice radio status");
            // A hello without a number is accepted: Alice gets a welcome message, her vanilla
            // sound is stopped, and a message carrying the pack URL and the track id follows,
            // after which status reports the mod as connected.
            host.expect("[Alice] plugin-message veltanor:main 01000000020005" + hex("1.0.0"), "[Alice] stopsound veltanor:track.alpha.0",
                    "[Alice] plugin-message veltanor:main 02", hex("http://localhost/pack.zip") + "0005" + hex("alpha"), "Client mod: CONNECTED");
            host.clear();
            // Applying global volume, radio distance and seek and then stopping must each send the
            // modded player a plugin message, and the notice meant for players without the mod
            // must not appear.
            host.run("use Alice 0 64 3", "click Alice apply global_volume=50 radio_distance=10 seek=50", "wait 2", "click Alice stop", "wait 2");
            for (String type : new String[] {"05", "06", "04", "03"}) host.expect("[Alice] plugin-message veltanor:main " + type);
            assertFalse(host.has("changed. Without the client mod"));
        }
    }

    @Test void theModAudioUrlFollowsTheBuiltInPackUrl(@TempDir Path dir) throws Exception {
        try (Host host = withPlayingRadio(dir)) {
            Host.edit(host.data().resolve("config.yml"), "hosting-mode: EXTERNAL", "hosting-mode: BUILTIN");
            Host.edit(host.data().resolve("config.yml"), "port: 8765", "port: " + Host.freePort());
            host.run("radio reload", "hello Alice", "wait 2");
            host.expect(hex("http://127.0.0.1:8765/audio/alpha.ogg"));
        }
    }

    /**
     * Both flags must be registered as state flags. Bob has admin control permission and is a
     * region member, yet use=deny still stops him, while the operator Alice gets the dialog. The
     * place flag is not denied, so Bob can place, but break=deny adds a second refusal; with
     * veltanor.admin he then breaks the radio and the block turns to air.
     */
    @Test void worldGuardFlagsRegisterAndRegionsRulePlaceUseAndBreakWithAnAdminBypass(@TempDir Path dir) throws Exception {
        try (Host host = withPlayingRadio(dir, "WorldGuard")) {
            assertInstanceOf(StateFlag.class, WorldGuard.getInstance().getFlagRegistry().get("proximity-radio-use"));
            assertInstanceOf(StateFlag.class, WorldGuard.getInstance().getFlagRegistry().get("proximity-radio-break"));
            host.run("join Bob 1 64 1", "perm Bob veltanor.admin.control", "region spawn -5 0 -5 5 100 5 member=Bob proximity-radio-use=deny", "use Bob 0 64 3", "use Alice 0 64 3");
            host.expect("[Bob] chat [Radio] This region does not allow that.", "[Alice] dialog Radio");
            host.run("radio give Bob default-radio", "place Bob 2 64 2", "region spawn -5 0 -5 5 100 5 member=Bob proximity-radio-break=deny", "break Bob 2 64 2");
            host.expect("[Bob] chat [Radio] Radio placed.");
            assertEquals(2, host.lines("[Bob] chat [Radio] This region does not allow that.").size());
            host.run("perm Bob veltanor.admin", "break Bob 2 64 2");
            host.expect("[Bob] chat [Radio] Radio removed.");
            assertEquals(Material.AIR, host.server.world().getBlockAt(2, 64, 2).getType());
        }
        // A new Host in a subfolder, with WorldGuard not installed: a region that denies place has
        // no effect, and diagnose reports WorldGuard as disabled.
        try (Host host = new Host(dir.resolve("without"))) {
            host.run("region spawn -5 0 -5 5 100 5 proximity-radio-place=deny", "join Bob", "radio give Bob default-radio", "place Bob 1 64 1", "radio diagnose");
            host.expect("[Bob] chat [Radio] Radio placed.", "WorldGuard: DISABLED / NOT INSTALLED");
        }
    }

    /**
     * Alice sets a private volume of 30, and Bob joins 100 blocks away, out of range. Each answer
     * is taken from a '[papi]' line with its first 7 characters cut off, in the order the
     * placeholders were asked.
     */
    @Test void thePlaceholderExpansionAnswersForTheNearestRadio(@TempDir Path dir) throws Exception {
        try (Host host = withPlayingRadio(dir, "PlaceholderAPI")) {
            host.run("as Alice radio volume 30", "join Bob 100 64 100");
            for (String key : new String[] {"nearby", "tier", "state", "track", "artist", "elapsed", "duration", "remaining", "listeners", "volume",
                    "private_volume", "loop", "shuffle", "modded", "radio_id"}) host.run("papi Alice veltanor_" + key);
            host.run("papi Bob veltanor_nearby", "papi Bob veltanor_track", "papi Alice veltanor_bogus");
            java.util.List<String> answers = host.lines("[papi]").stream().map(line -> line.substring(7)).toList();
            // Index 7, remaining, is checked apart because it may read 0:29 or 0:30 depending on
            // elapsed time. Artist is empty because the tone has only a title, volume is the
            // radio's own 60 and private_volume is Alice's 30.
            assertEquals(java.util.List.of("true", "default-radio", "PLAYING", "Alpha Song", "", "0:00", "0:30", answers.get(7), "1", "60", "30", "false", "false", "false"), answers.subList(0, 14));
            assertTrue(answers.get(7).matches("0:(29|30)"));
            assertTrue(answers.get(14).matches("[0-9a-f-]{36}"));
            // For Bob, nearby is false and track is empty, and an unknown key comes back
            // unreplaced as %veltanor_bogus%.
            assertEquals(java.util.List.of("false", "", "%veltanor_bogus%"), answers.subList(15, 18));
        }
    }
}
