/*
 * Checks the launcher's static rules one at a time with small hand-made inputs: archive
 * extraction, manifest and path validation, disk-space arithmetic, size text, the idle-timeout
 * stream, the response ceiling, cleanup bounds and the choice of patch donor. It borrows the file,
 * zip and manifest helpers from LauncherTest. Most cases compare exact exception messages, so
 * rewording a message breaks them.
 */
package welmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static welmelin.launcher.LauncherTest.fileMap;
import static welmelin.launcher.LauncherTest.files;
import static welmelin.launcher.LauncherTest.install;
import static welmelin.launcher.LauncherTest.manifest;
import static welmelin.launcher.LauncherTest.zip;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the update jobs rest on. */
class RulesTest {
    @TempDir Path root;

    /**
     * Builds manifest entries that carry only a size, named desktop/lib/0.jar, 1.jar and so on,
     * because files.size() is read before each put.
     */
    static Map<String, JsonObject> sized(long... sizes) {
        var files = new LinkedHashMap<String, JsonObject>();
        for (long size : sizes) { var file = new JsonObject(); file.addProperty("size", size); files.put("desktop/lib/" + files.size() + ".jar", file); }
        return files;
    }

    /**
     * Extracts into a staged- folder named after the temporary zip and returns the message of
     * whatever exception follows. A run that does not throw fails the test.
     */
    String refusal(byte[] archive, Map<String, JsonObject> expected) throws IOException {
        Path zip = Files.write(Files.createTempFile(root, "archive", ".zip"), archive);
        return assertThrows(Exception.class, () -> WelmeLinLauncher.extract(zip, root.resolve("staged-" + zip.getFileName()), expected)).getMessage();
    }

    @Test void extractRefusesAnythingButTheDeclaredFiles() throws Exception {
        // Declares the game jar and desktop/lib/a.jar, which holds the single byte a.
        var expected = fileMap(files("desktop/WorldOfDominion-legacy.jar", "game", "desktop/lib/a.jar", "a"));
        assertEquals("Unexpected archive entry.", refusal(zip(files("desktop/lib/other.jar", "a")), expected));
        // Renamed after zipping, since ZipOutputStream itself refuses a repeated name.
        var repeated = new String(zip(files("desktop/lib/a.jar", "a", "desktop/lib/b.jar", "a")), StandardCharsets.ISO_8859_1).replace("desktop/lib/b.jar", "desktop/lib/a.jar");
        // ISO-8859-1 maps each byte to one char and back, and both names have the same length, so
        // the edited archive keeps valid offsets while listing a.jar twice.
        assertEquals("Unexpected archive entry.", refusal(repeated.getBytes(StandardCharsets.ISO_8859_1), expected));
        // A folder entry is refused as a path, even though that folder is expected.
        assertEquals("Unsafe update path.", refusal(zip(files("desktop/lib/", "")), expected));
        assertEquals("Unsafe update path.", refusal(zip(files("desktop/../desktop/lib/a.jar", "a")), expected));
        // Two bytes arrive where one is declared, so the size check fires before the digest check.
        assertEquals("Extracted file too large.", refusal(zip(files("desktop/lib/a.jar", "ab")), expected));
        // The size is right but the content is not.
        assertEquals("Game file verification failed.", refusal(zip(files("desktop/lib/a.jar", "b")), expected));
        // Only a.jar is present and correct, and the missing game jar makes the archive
        // incomplete.
        assertEquals("Incomplete update archive.", refusal(zip(files("desktop/lib/a.jar", "a")), expected));
    }

    @Test void theManifestAndItsPathsAreChecked() throws Exception {
        // A file outside the accepted set, here desktop/run.bat, is refused even when it sits
        // beside the game jar.
        assertEquals("Unexpected game file.", assertThrows(IOException.class, () -> fileMap(files("desktop/WorldOfDominion-legacy.jar", "", "desktop/run.bat", ""))).getMessage());
        // A manifest without the game jar is refused.
        assertEquals("Invalid game manifest.", assertThrows(IOException.class, () -> fileMap(files("desktop/lib/a.jar", ""))).getMessage());
        // The same entry listed twice is refused.
        var body = new JsonObject(); var manifest = manifest(files("desktop/WorldOfDominion-legacy.jar", "")); manifest.addAll(manifest.deepCopy()); body.add("files", manifest);
        assertEquals("Invalid file manifest.", assertThrows(IOException.class, () -> WelmeLinLauncher.fileMap(body)).getMessage());
        // After the copy is dropped, an uppercase digest of the right length is refused as well.
        manifest.remove(1); manifest.get(0).getAsJsonObject().addProperty("sha256", "A".repeat(64));
        assertEquals("Invalid file manifest.", assertThrows(IOException.class, () -> WelmeLinLauncher.fileMap(body)).getMessage());
        // Empty, absolute, backslash, drive-letter, doubled-slash, dot and dot-dot paths, and a
        // trailing slash, all count as unsafe. The path itself is the assertion message.
        for (var path : List.of("", "/desktop/lib/a.jar", "desktop\\lib\\a.jar", "C:desktop", "desktop//a.jar", "desktop/./a.jar", "desktop/../a.jar", "desktop/lib/"))
            assertEquals("Unsafe update path.", assertThrows(IOException.class, () -> WelmeLinLauncher.safeName(path)).getMessage(), path);
    }

    @Test void hardLinksNeedSpaceOnlyForTheChangedFiles() {
        // The patch changes one file of 100,000,000 bytes and reuses one of 200,000,000 bytes, and
        // the archive is 120,000,000 bytes.
        var patch = new WelmeLinLauncher.Patch(new JsonObject(), root, sized(100_000_000), sized(200_000_000));
        // Without hard links the reused file is copied, so the space needed equals the full
        // install below.
        assertEquals(676_000_000L, WelmeLinLauncher.spaceNeeded(sized(100_000_000, 200_000_000), patch, false, 120_000_000));
        // Hard links drop exactly the reused file: 676,000,000 - 200,000,000 = 476,000,000.
        assertEquals(476_000_000L, WelmeLinLauncher.spaceNeeded(sized(100_000_000, 200_000_000), patch, true, 120_000_000));
        // With no patch there is nothing to link, so the flag changes nothing.
        assertEquals(676_000_000L, WelmeLinLauncher.spaceNeeded(sized(100_000_000, 200_000_000), null, true, 120_000_000));
    }

    @Test void sizesSwitchToMegabytesAtOneMebibyte() {
        // Zero is shown in MB, not in KB.
        assertEquals("0.0 MB", WelmeLinLauncher.size(0));
        // 512,000 / 1024 = 500.0 KB.
        assertEquals("500.0 KB", WelmeLinLauncher.size(512_000));
        // One byte under 1,048,576 stays in KB and rounds up to 1024.0 at one decimal.
        assertEquals("1024.0 KB", WelmeLinLauncher.size(1_048_575));
        assertEquals("1.0 MB", WelmeLinLauncher.size(1_048_576));
    }

    @Test @Timeout(10) void aStalledDownloadTimesOutInsteadOfEnding() throws Exception {
        var closed = new CountDownLatch(1);
        var stalled = new InputStream() {
            // read() blocks until close() releases the latch, so the read only ends if IdleStream
            // closes the source after 200 ms without data. @Timeout fails the test if nothing
            // does.
            @Override public int read() throws IOException { try { closed.await(); } catch (InterruptedException error) { throw new IOException(error); } return -1; }
            @Override public void close() { closed.countDown(); }
        };
        // The stalled read must surface as SocketTimeoutException rather than as end of stream.
        try (var input = new WelmeLinLauncher.IdleStream(stalled, 200)) { assertThrows(SocketTimeoutException.class, () -> input.read(new byte[8])); }
    }

    @Test void responsesStopAtTheirCeiling() throws Exception {
        // Exactly the ceiling is accepted, and one byte more is refused.
        assertArrayEquals(new byte[8], WelmeLinLauncher.readLimited(new ByteArrayInputStream(new byte[8]), 8));
        assertEquals("Response is too large.", assertThrows(IOException.class, () -> WelmeLinLauncher.readLimited(new ByteArrayInputStream(new byte[9]), 8)).getMessage());
    }

    @Test void cleanupStaysInsideItsRoot() throws Exception {
        Path versions = Files.createDirectories(root.resolve("versions")); Files.createDirectories(root.resolve("profile"));
        // A path that leads out of versions through .. is refused, and so is versions itself.
        assertEquals("Unsafe cleanup path.", assertThrows(IOException.class, () -> WelmeLinLauncher.deleteManaged(versions.resolve("../profile"), versions)).getMessage());
        assertEquals("Unsafe cleanup path.", assertThrows(IOException.class, () -> WelmeLinLauncher.deleteManaged(versions, versions)).getMessage());
        // A staged folder inside versions is removed together with its contents.
        Path staged = Files.createDirectories(versions.resolve("install-1/desktop")); WelmeLinLauncher.deleteManaged(staged.getParent(), versions);
        assertFalse(Files.exists(staged.getParent()));
    }

    @Test void aPatchComesFromTheFirstDonorThatVerifies() throws Exception {
        var game = files("desktop/WorldOfDominion-legacy.jar", "game 3", "desktop/lib/shared.jar", "shared");
        // Build 1 has a damaged shared.jar, so it cannot supply the unchanged file.
        install(root.resolve("versions/1"), files("desktop/WorldOfDominion-legacy.jar", "game 1", "desktop/lib/shared.jar", "damaged"));
        install(root.resolve("versions/2"), files("desktop/WorldOfDominion-legacy.jar", "game 2", "desktop/lib/shared.jar", "shared"));
        var target = LauncherTest.release("3", game, new byte[100], LauncherTest.sha256(new byte[1])).body(); var patches = new JsonArray();
        // Patches from 0, which is not installed, then 1, then 2 are listed in that order.
        for (var base : List.of("0", "1", "2")) {
            var patch = new JsonObject(); patch.addProperty("from", base); patch.addProperty("bytes", 10); patch.addProperty("sha256", "0".repeat(64));
            var paths = new JsonArray(); paths.add("desktop/WorldOfDominion-legacy.jar"); patch.add("paths", paths); patches.add(patch);
        }
        target.add("patches", patches);
        // patch() passes over 0 and 1 and picks 2, the first donor whose unchanged files verify.
        var chosen = new WelmeLinLauncher(root).patch(target, WelmeLinLauncher.fileMap(target), root.resolve("versions"));
        assertEquals(root.resolve("versions/2"), chosen.base());
        // The patch's paths become the changed files, and the rest of the manifest is reused from
        // the donor.
        assertEquals(List.of("desktop/WorldOfDominion-legacy.jar"), List.copyOf(chosen.changed().keySet()));
        assertEquals(List.of("desktop/lib/shared.jar"), List.copyOf(chosen.reused().keySet()));
    }
}
