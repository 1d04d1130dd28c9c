/*
 * Drives a Host test harness through building the resource pack from sample tones, refusing
 * builds, reporting progress, offering the pack to joining players, kicking in required mode and
 * serving the pack over HTTP. Each test opens its own Host on a fresh temporary folder, issues
 * console-style commands through run, and checks the captured output with expect, has, lines and
 * await. clear is called wherever earlier output would otherwise satisfy a later check. The four
 * tones are written once into a shared static folder, and each config edit is followed by a radio
 * reload before the behaviour it changes is checked.
 */
package com.veltanor.pro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4, 5 and 6: building the pack, sending it, and the built-in pack host. */
class PackTest {
    /**
     * Static, so it is created once for the class and filled by tracks before the first test runs;
     * every test reads the same tone files.
     */
    @TempDir static Path tones;
    static Path alpha, beta, gamma, tooLong;

    @BeforeAll static void tracks() throws Exception {
        // The third argument is a length in seconds, as the 0:30 shown for a 30-second tone in
        // RadioTest's hologram check confirms; the fourth is a title.
        alpha = Host.tone(tones, "alpha.ogg", 3, "Alpha Song");
        // The file name has a space, capitals and a '!', which the build turns into the key
        // beta_tune checked in the manifest and in sounds.json.
        beta = Host.tone(tones, "Beta Tune!.mp3", 4, "Beta Tune");
        // An empty title makes the manifest fall back to the file stem, giving the title: gamma
        // entry.
        gamma = Host.tone(tones, "gamma.wav", 2, "");
        // At 361 seconds this is the one track the build must drop, with a warning that names
        // long.ogg.
        tooLong = Host.tone(tones, "long.ogg", 361, "Too Long");
    }

    @Test void zipConvertsTracksWritesTheManifestAndBuildsThePackLeavingOutLongTracks(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // Four files go in; only three keys may come out.
            host.zip(alpha, beta, gamma, tooLong);
            host.expect("Building the resource pack...", "Resource pack built: ", "A track was left out of the resource pack: long.ogg.");
            String manifest = Files.readString(host.data().resolve("tracks.yml"));
            assertTrue(manifest.contains("beta_tune:") && manifest.contains("title: Beta Tune") && manifest.contains("title: gamma") && !manifest.contains("long"), manifest);
            Path pack = host.data().resolve("resourcepack/resourcepack.zip");
            // The SHA-1 is recomputed from the written zip and must equal the hash the build
            // printed, which ties the message to the file on disk.
            String sha1 = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack)));
            host.expect("SHA-1: " + sha1);
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                assertTrue(new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes()).contains("\"pack_format\": 64"));
                String sounds = new String(zip.getInputStream(zip.getEntry("assets/veltanor/sounds.json")).readAllBytes());
                assertTrue(sounds.contains("\"track.alpha\"") && sounds.contains("\"track.beta_tune.127\"") && !sounds.contains("track.alpha.128"));
                // Splitting on the "sounds" key yields one more piece than there are occurrences.
                // Three kept tracks times 129 entries each fits a plain event plus numbered events
                // .0 through .127, as the checks above bound.
                assertEquals(3 * 129, sounds.split("\"sounds\"").length - 1);
                // The .ogg input is copied byte for byte rather than converted.
                assertArrayEquals(Files.readAllBytes(alpha), zip.getInputStream(zip.getEntry("assets/veltanor/sounds/tracks/alpha.ogg")).readAllBytes());
                // gamma.wav shows up as a non-empty .ogg, so WAV input is converted.
                assertTrue(zip.getEntry("assets/veltanor/sounds/tracks/gamma.ogg").getSize() > 0);
            }
        }
    }

    @Test void zipRefusesOverTwelveFilesAndASecondBuildWhileOneRuns(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // One track gives the first build something to work on.
            Files.copy(beta, host.data().resolve("tracks/beta.mp3"));
            // The second zip is issued while the first is still running and must be refused.
            host.run("radio zip", "radio zip");
            host.expect("A resource pack build is already running.");
            // Waits for the first build to finish before more files are added.
            host.await("SHA-1", 200);
            // Twelve copies plus beta.mp3 make 13 files, one over the free limit of 12, hence the
            // message 'Remove 1 track'.
            for (int i = 1; i <= 12; i++) Files.copy(alpha, host.data().resolve("tracks/t" + i + ".ogg"));
            // Drops the first build's output so that the has("Building") check below only sees the
            // refused attempt.
            host.clear();
            host.run("radio zip", "wait 5");
            host.expect("The resource pack was not built.", "Proximity Radio Free supports up to 12 tracks, but 13 supported track files were found. Remove 1 track or upgrade to Pro.", "[ GET PRO ]");
            // The limit is checked before any build starts and before the manifest is rewritten,
            // so no t1 entry appears in tracks.yml.
            assertFalse(host.has("Building"));
            assertFalse(Files.readString(host.data().resolve("tracks.yml")).contains("t1"));
        }
    }

    @Test void zipReportsProgressWhileItRuns(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // A one-second interval makes a progress line appear during a build that lasts only
            // seconds; the reload applies it.
            Host.edit(host.data().resolve("config.yml"), "build-progress-notification-interval-seconds: 15", "build-progress-notification-interval-seconds: 1");
            host.run("radio reload");
            // Six 300-second WAV files all have to be converted, which keeps the build running
            // long enough.
            for (int i = 1; i <= 6; i++) Files.copy(Host.tone(tones, "slow" + i + ".wav", 300, ""), host.data().resolve("tracks/slow" + i + ".wav"));
            host.run("radio zip");
            // The prefix matches an elapsed time from 0:00 to 0:09, so the first progress line
            // must come early.
            host.await("Still building the resource pack (0:0", 400);
            host.await("SHA-1", 1200);
        }
    }

    @Test void thePackIsOfferedOnJoinAndLoadingMakesThePlayerReady(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.zip(alpha);
            // There is no offer after 19 waits and there is one after the 20th, so the pack is
            // sent after a fixed delay from joining, not at once.
            host.run("join Alice 0.5 64 0.5", "wait 19");
            assertFalse(host.has("[Alice] resourcepack"));
            host.run("wait 1");
            host.expect("[Alice] resourcepack 7545af85-191d-4a37-a6e8-50524f616469 http://localhost/pack.zip ");
            // Alice places and starts a radio before loading the pack. The check that follows
            // shows that no sound is sent to a player who has not loaded it.
            host.run("op Alice", "radio give Alice default-radio", "place Alice 0 64 3", "use Alice 0 64 3", "click Alice play", "wait 12");
            assertFalse(host.has("[Alice] sound"));
            // Once the pack is reported loaded, the same playing radio reaches her.
            host.run("pack Alice SUCCESSFULLY_LOADED", "wait 12", "radio force Alice", "radio force all", "radio force Nobody");
            host.expect("[Alice] sound veltanor:track.alpha.0", "Resource pack sent to Alice.", "Resource pack sent to all online players.", "Player Nobody is not online.");
            // One offer comes on join, one from force Alice and one from force all with only Alice
            // online. The unknown name sends nothing.
            assertEquals(3, host.lines("[Alice] resourcepack").size());
        }
    }

    @Test void requiredModeKicksAfterTheGraceTimeOrWithoutOneOnlyOnADeclineAndNotRequiredNeverKicks(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            host.zip(alpha);
            // The grace is cut from 20 seconds to 1 so the kicks come within the waits below.
            Host.edit(host.data().resolve("config.yml"), "required-kick-delay-seconds: 20", "required-kick-delay-seconds: 1");
            // Three players get three outcomes: a decline and a failed download are kicked, and a
            // successful load is not.
            host.run("radio reload", "join Alice", "join Bob", "join Carol", "wait 20", "pack Alice DECLINED", "pack Bob FAILED_DOWNLOAD", "pack Carol SUCCESSFULLY_LOADED");
            host.await("[Alice] kicked You must accept the radio resource pack", 40);
            host.await("[Bob] kicked The radio resource pack could not be loaded.", 40);
            assertFalse(host.has("[Carol] kicked"));
            Host.edit(host.data().resolve("config.yml"), "required: true", "required: false");
            Host.edit(host.data().resolve("config.yml"), "notify-on-load: false", "notify-on-load: true");
            // Carol reports a load again so the newly enabled notify-on-load message can be
            // checked.
            host.run("radio reload", "join Dave", "wait 20", "pack Dave DECLINED", "pack Carol SUCCESSFULLY_LOADED");
            // Lets more than the one-second grace pass in real time as well as in waits, so a
            // pending kick for Dave would have fired.
            Thread.sleep(1500);
            host.run("wait 40");
            assertFalse(host.has("[Dave] kicked"));
            host.expect("[Carol] chat [Radio] The radio resource pack is loaded.");
            Host.edit(host.data().resolve("config.yml"), "required: false", "required: true");
            // With a zero grace there is no timed kick. Erin stays after 40 waits without
            // answering, and only her decline kicks her.
            Host.edit(host.data().resolve("config.yml"), "required-kick-delay-seconds: 1", "required-kick-delay-seconds: 0");
            host.run("radio reload", "join Erin", "wait 40");
            // The first offer line carries ' true ', marking the pack as required.
            assertTrue(host.lines("[Erin] resourcepack").getFirst().contains(" true "));
            assertFalse(host.has("[Erin] kicked"));
            host.run("pack Erin DECLINED", "wait 1");
            host.expect("[Erin] kicked You must accept the radio resource pack");
        }
    }

    @Test void theBuiltInHostServesThePackAndEachTrackBesideIt(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            // A free port is picked before the config is edited so the built-in server can bind to
            // it.
            int port = Host.freePort();
            host.zip(alpha, beta);
            Host.edit(host.data().resolve("config.yml"), "hosting-mode: EXTERNAL", "hosting-mode: BUILTIN");
            Host.edit(host.data().resolve("config.yml"), "port: 8765", "port: " + port);
            // The URL path /packs/radio.zip sets where the server serves the pack, and tracks are
            // served under audio/ in the same folder.
            Host.edit(host.data().resolve("config.yml"), "http://127.0.0.1:8765/resourcepack.zip", "http://127.0.0.1:" + port + "/packs/radio.zip");
            host.run("radio reload", "radio diagnose");
            host.expect("HTTP server: RUNNING", "Pack URL: http://127.0.0.1:" + port + "/packs/radio.zip");
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + port + "/packs/";
            assertArrayEquals(Files.readAllBytes(host.data().resolve("resourcepack/resourcepack.zip")), get(client, base + "radio.zip").body());
            // beta came in as MP3, so the served file is the converted OGG from the cache, under
            // the key beta_tune.
            assertArrayEquals(Files.readAllBytes(host.data().resolve("cache/converted/beta_tune.ogg")), get(client, base + "audio/beta_tune.ogg").body());
            // Unknown track names and paths outside /packs/ both give 404.
            assertEquals(404, get(client, base + "audio/nope.ogg").statusCode());
            assertEquals(404, get(client, "http://127.0.0.1:" + port + "/other").statusCode());
            // Switching back to EXTERNAL must stop the server on reload.
            Host.edit(host.data().resolve("config.yml"), "hosting-mode: BUILTIN", "hosting-mode: EXTERNAL");
            host.run("radio reload", "radio diagnose");
            host.expect("HTTP server: STOPPED");
        }
    }

    /**
     * A plain GET that returns the body as bytes. HttpClient returns non-2xx responses instead of
     * throwing, so the 404 status can be read.
     */
    private static HttpResponse<byte[]> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
