/*
 * Drives whole launcher jobs against a fresh temporary root: startup failure and retry in the
 * Swing window, refusal of foreign signatures and addresses, reuse of an intact build, full and
 * patch installs, and starting the game. Static helpers build file maps, zips, manifests and
 * unsigned releases, and RulesTest reuses them too. launcher() replaces only download(), so every
 * other step runs the launcher's own checks. The downloads list shows which archives a job
 * fetched.
 */
package welmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the launcher, through its own code; the update service is replaced only at download(). */
class LauncherTest {
    /**
     * The target build has the game jar plus one shared library, and later tests compare installs
     * against its manifest.
     */
    static final Map<String, byte[]> GAME = files("desktop/WorldOfDominion-legacy.jar", "game 2", "desktop/lib/shared.jar", "shared");
    @TempDir Path root;
    /**
     * Filled by the download override in launcher(), so an empty list proves that no archive was
     * fetched.
     */
    final List<URI> downloads = new ArrayList<>();

    /**
     * Takes path and text pairs and keeps their order, so zips and manifests list files as given.
     * An odd count fails on the missing text.
     */
    static Map<String, byte[]> files(String... pairs) {
        var files = new LinkedHashMap<String, byte[]>();
        for (int i = 0; i < pairs.length; i += 2) files.put(pairs[i], pairs[i + 1].getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * Gives 64 lowercase hex characters, the digest form that the manifests here carry.
     */
    static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    /**
     * Writes one entry per map item, in map order, with no folder entries.
     */
    static byte[] zip(Map<String, byte[]> files) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) { for (var file : files.entrySet()) { zip.putNextEntry(new ZipEntry(file.getKey())); zip.write(file.getValue()); } }
        return bytes.toByteArray();
    }

    static JsonArray manifest(Map<String, byte[]> files) throws Exception {
        var manifest = new JsonArray();
        // Each entry carries the path, the byte size and the digest, the fields the launcher
        // checks files against.
        for (var file : files.entrySet()) { var item = new JsonObject(); item.addProperty("path", file.getKey()); item.addProperty("size", file.getValue().length); item.addProperty("sha256", sha256(file.getValue())); manifest.add(item); }
        return manifest;
    }

    static Map<String, JsonObject> fileMap(Map<String, byte[]> files) throws Exception {
        // Runs the launcher's own parser, so a map built in a test passes the same validation as a
        // release.
        var body = new JsonObject(); body.add("files", manifest(files)); return WelmeLinLauncher.fileMap(body);
    }

    /** A release as verifyEnvelope() returns it; the signature is not the publisher's, which only fetchRelease() checks. */
    static WelmeLinLauncher.Release release(String build, Map<String, byte[]> files, byte[] archive, String sha256) throws Exception {
        // Sequence and minimum launcher version are fixed; only the build name varies between
        // releases.
        var body = new JsonObject(); body.addProperty("build", build); body.addProperty("sequence", 2); body.addProperty("minLauncher", 1);
        // Archive size and digest are taken as given, so a test can declare a digest that the
        // served archive does not match, as the build 3 and patch cases do.
        body.addProperty("bytes", archive.length); body.addProperty("sha256", sha256); body.addProperty("url", WelmeLinLauncher.ORIGIN + "/builds/" + build + ".zip"); body.add("files", manifest(files));
        // The payload is the body's exact JSON text and the signature is 64 bytes, the Ed25519
        // length, so the accepted-release record can be compared with both.
        return new WelmeLinLauncher.Release(body, body.toString().getBytes(StandardCharsets.UTF_8), new byte[64]);
    }

    static void install(Path build, Map<String, byte[]> files) throws IOException {
        // Parent folders are made first, and existing files are overwritten, which lets a test
        // plant a damaged copy.
        for (var file : files.entrySet()) { Files.createDirectories(build.resolve(file.getKey()).getParent()); Files.write(build.resolve(file.getKey()), file.getValue()); }
    }

    /** Serves one archive for every download and records what was asked for. */
    WelmeLinLauncher launcher(byte[] archive) {
        // Each call opens a new stream over the same bytes, so every download in one job receives
        // this archive.
        return new WelmeLinLauncher(root) { @Override InputStream download(URI uri) { downloads.add(uri); return new ByteArrayInputStream(archive); } };
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 600 tries, about 30 seconds, and the final assert turns a
        // timeout into a test failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static List<Path> leftovers(Path folder) throws IOException {
        // matches() needs the whole name to fit, so only names starting with download- or install-
        // count as leftovers.
        try (var list = Files.list(folder)) { return list.filter(path -> path.getFileName().toString().matches("(download|install)-.*")).toList(); }
    }

    @Test void startShowsTheFailureAndRetryRunsTheWorkAgain() throws Exception {
        var launcher = new WelmeLinLauncher(root); Path log = root.resolve("logs/launcher-error.log");
        // ui() runs on the event thread. The startup work it begins fails in this run and must end
        // with retry shown and the error log written.
        SwingUtilities.invokeAndWait(launcher::ui);
        try {
            await(() -> launcher.retry.isVisible() && Files.exists(log));
            assertEquals("Unable to start. Check your connection and retry.", launcher.status.getText());
            // The log is deleted first, so if it appears again after the click, only the retried
            // work can have written it.
            Files.delete(log); SwingUtilities.invokeAndWait(launcher.retry::doClick);
            await(() -> launcher.retry.isVisible() && Files.exists(log));
            // The window stays open through both failures.
            assertTrue(launcher.window.isVisible());
        } finally { SwingUtilities.invokeAndWait(launcher.window::dispose); }
    }

    @Test void updatesSignedByAnotherKeyAndOtherAddressesAreRefused() throws Exception {
        // A real Ed25519 signature from a fresh key pair over a well-formed payload, so the
        // refusal comes from the key and not the format.
        var payload = release("2", GAME, new byte[1], sha256(new byte[1])).payload(); var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate()); signer.update(payload);
        var envelope = new JsonObject(); envelope.addProperty("payload", Base64.getEncoder().encodeToString(payload)); envelope.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        assertEquals("Update signature could not be verified.", assertThrows(SecurityException.class, () -> WelmeLinLauncher.verifyEnvelope(envelope.toString().getBytes(StandardCharsets.UTF_8))).getMessage());
        // Each address differs from the update URL in one part: plain http, another host, an
        // explicit port 443, or user info. All four must be refused.
        for (var address : List.of("http://play.launcher.example/updates/stable.json", "https://launcher.example/updates/stable.json", "https://play.launcher.example:443/updates/stable.json", "https://user@play.launcher.example/updates/stable.json"))
            assertEquals("Unexpected update address.", assertThrows(IOException.class, () -> WelmeLinLauncher.get(URI.create(address))).getMessage());
    }

    @Test void anIntactBuildIsNotDownloadedAndItsReleaseIsRecorded() throws Exception {
        // The installed copy matches the manifest and the served archive is empty, so any download
        // would show up in downloads.
        var release = release("2", GAME, new byte[1], sha256(new byte[1])); install(root.resolve("versions/2"), GAME);
        // prepare() answers with the build's desktop folder, the folder the game runs from.
        assertEquals(root.resolve("versions/2/desktop"), launcher(new byte[0]).prepare(release));
        assertEquals(List.of(), downloads);
        // The accepted release is stored as the Base64 text of the exact payload and signature
        // bytes.
        var accepted = JsonParser.parseString(Files.readString(root.resolve("accepted-release.json"))).getAsJsonObject();
        assertEquals(Base64.getEncoder().encodeToString(release.payload()), accepted.get("payload").getAsString());
        assertEquals(Base64.getEncoder().encodeToString(release.signature()), accepted.get("signature").getAsString());
    }

    @Test void aFullUpdateInstallsTheVerifiedArchiveAndKeepsTheOldCopy() throws Exception {
        // The existing versions/2 has a wrong game jar and no shared.jar, so prepare() must
        // rebuild it from the full archive.
        var archive = zip(GAME); install(root.resolve("versions/2"), files("desktop/WorldOfDominion-legacy.jar", "damaged"));
        var release = release("2", GAME, archive, sha256(archive)); launcher(archive).prepare(release);
        assertTrue(WelmeLinLauncher.intact(root.resolve("versions/2"), WelmeLinLauncher.fileMap(release.body())));
        // The damaged copy is moved, not deleted, and exactly one replaced- folder holds it.
        try (var list = Files.list(root.resolve("versions"))) { var replaced = list.filter(path -> path.getFileName().toString().startsWith("replaced-")).toList(); assertEquals(1, replaced.size()); assertEquals("damaged", Files.readString(replaced.get(0).resolve("desktop/WorldOfDominion-legacy.jar"))); }
        // After success, no download- or install- entries remain in the root or in versions.
        assertEquals(List.of(), leftovers(root)); assertEquals(List.of(), leftovers(root.resolve("versions")));

        Path other = root.resolve("versions/3");
        // Build 3 declares the digest of one zero byte while the real archive is served, so
        // verification must fail.
        var error = assertThrows(SecurityException.class, () -> launcher(archive).prepare(release("3", GAME, archive, sha256(new byte[1]))));
        assertEquals("Download verification failed. Please retry.", error.getMessage());
        // A failed download leaves neither the target folder nor any staging entries behind.
        assertFalse(Files.exists(other)); assertEquals(List.of(), leftovers(root)); assertEquals(List.of(), leftovers(root.resolve("versions")));
    }

    @Test void aPatchDownloadsOnlyTheChangedFilesAndLeavesTheDonorAlone() throws Exception {
        var donor = files("desktop/WorldOfDominion-legacy.jar", "game 1", "desktop/lib/shared.jar", "shared"); install(root.resolve("versions/1"), donor);
        // The full archive is declared one byte larger than the served bytes and with a wrong
        // digest, so choosing the full download instead of the patch would fail.
        var archive = zip(files("desktop/WorldOfDominion-legacy.jar", "game 2")); var release = release("2", GAME, new byte[archive.length + 1], sha256(new byte[1]));
        // The patch names build 1 as its donor and lists only the game jar, so shared.jar must
        // come from the donor.
        var patch = new JsonObject(); patch.addProperty("from", "1"); patch.addProperty("bytes", archive.length); patch.addProperty("sha256", sha256(archive));
        patch.addProperty("url", WelmeLinLauncher.ORIGIN + "/builds/1-2.zip"); var paths = new JsonArray(); paths.add("desktop/WorldOfDominion-legacy.jar"); patch.add("paths", paths);
        var patches = new JsonArray(); patches.add(patch); release.body().add("patches", patches);
        launcher(archive).prepare(release);
        // Only the patch address is fetched.
        assertEquals(List.of(URI.create(WelmeLinLauncher.ORIGIN + "/builds/1-2.zip")), downloads);
        assertTrue(WelmeLinLauncher.intact(root.resolve("versions/2"), WelmeLinLauncher.fileMap(release.body())));
        // The donor still matches its own files, so taking shared.jar from it left it unchanged.
        assertTrue(WelmeLinLauncher.intact(root.resolve("versions/1"), fileMap(donor)));
    }

    @Test void theGameRunsWithTheProfileSettingsAndAFailedGameIsAnError() throws Exception {
        Path game = root.resolve("versions/2/desktop"); Files.createDirectories(game);
        // Needs a WorldOfDominion-legacy.jar under target, and the log checks below expect it to
        // print its settings as name=value lines.
        Files.copy(Path.of("target/WorldOfDominion-legacy.jar"), game.resolve("WorldOfDominion-legacy.jar"));
        new WelmeLinLauncher(root).launch(game);
        var log = Files.readString(root.resolve("logs/desktop.log"));
        // The game's output lands in logs/desktop.log. The game must run in the build folder, with
        // home and saves under root/profile, and the log text is the failure message.
        assertTrue(log.contains("working folder=" + game) && log.contains("user.home=" + root.resolve("profile")) && log.contains("roa.saveDir=" + root.resolve("profile/saves")), log);

        Files.delete(game.resolve("WorldOfDominion-legacy.jar"));
        // With the jar gone the game cannot start, and launch() reports that as an IOException.
        assertTrue(assertThrows(IOException.class, () -> new WelmeLinLauncher(root).launch(game)).getMessage().startsWith("Game exited unexpectedly."));
    }
}
