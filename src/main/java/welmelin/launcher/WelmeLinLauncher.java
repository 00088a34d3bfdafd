/*
 * Keeps a local game install in step with a signed release manifest, then starts the game and
 * waits for it to exit. A worker thread runs fetchRelease, then prepare, then launch, and any
 * exception is reported in a Swing window that offers a retry. fetchRelease downloads an
 * Ed25519-signed envelope from the update host and refuses a release whose sequence is lower than
 * the last accepted one. prepare either finds the build already intact or downloads a full or
 * patch archive, checks its hash, extracts it into a staging folder and moves that folder into
 * place. Only after that does it store the envelope as the new accepted release.
 */
package welmelin.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class WelmeLinLauncher {
    static final int VERSION = 8;
    static final String ORIGIN = "https://play.launcher.example";
    static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAv7jMweTpxdgFIsrmXbmL8J0CgijAlXs+UrKrTRYXnVE=";
    /**
     * Redirects are never followed, so a 3xx reply reaches get as a non-200 status and is
     * rejected, which keeps every request on the host that get checked.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Per-user data folder chosen in main; versions, logs, profile, downloads and the
     * accepted-release record all live under it.
     */
    final Path root;
    final JFrame window = new JFrame("WelmeLin");
    final JLabel status = new JLabel("Checking for updates...", SwingConstants.CENTER);
    final JProgressBar progress = new JProgressBar(0, 100);
    final JButton retry = new JButton("Retry");
    /**
     * Set by work before the worker thread starts and cleared in its finally block, so a retry
     * click during a run does nothing.
     */
    volatile boolean busy;

    WelmeLinLauncher(Path root) {
        this.root = root;
    }

    static final Color INK = new Color(231, 226, 212);
    static final Color MUTED = new Color(156, 169, 181);
    static final Color GOLD = new Color(204, 170, 104);
    /**
     * Secondary line under the status text; the two-argument message picks its wording from the
     * status text.
     */
    final JLabel detail = new JLabel("Preparing your next adventure");
    /**
     * Right-aligned percentage, left empty while the progress bar is indeterminate.
     */
    final JLabel amount = new JLabel("", SwingConstants.RIGHT);

    /**
     * Must run on the Swing event thread, which main ensures; it builds the window and then calls
     * work to begin the first update check.
     */
    void ui() {
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setResizable(false);
        // The panel paints a dark diagonal gradient across a 640 by 350 span plus a two-pixel
        // accent line along its top edge, and child panels are left non-opaque so this background
        // shows through.
        var content = new JPanel(new BorderLayout(0, 28)) {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics); var area = (Graphics2D) graphics.create();
                area.setPaint(new GradientPaint(0, 0, new Color(31, 42, 53), 640, 350, new Color(13, 19, 27)));
                area.fillRect(0, 0, getWidth(), getHeight()); area.setColor(new Color(96, 80, 51)); area.fillRect(0, 0, getWidth(), 2); area.dispose();
            }
        }; content.setBorder(BorderFactory.createEmptyBorder(30, 34, 24, 34));
        var header = new JPanel(new BorderLayout(22, 0)); header.setOpaque(false);
        // The logo is optional: when the resource is missing, the header shows only the title and
        // tagline.
        var icon = getClass().getResource("/welmelin-logo.png");
        if (icon != null) { var image = new ImageIcon(icon).getImage(); window.setIconImage(image); header.add(new JLabel(new ImageIcon(image.getScaledInstance(104, 104, Image.SCALE_SMOOTH))), BorderLayout.WEST); }
        var words = new JPanel(); words.setOpaque(false); words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
        var title = new JLabel("WelmeLin"); title.setForeground(INK); title.setFont(new Font(Font.SERIF, Font.BOLD, 34));
        var tagline = new JLabel("YOUR WORLD AWAITS"); tagline.setForeground(GOLD); tagline.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        words.add(Box.createVerticalGlue()); words.add(title); words.add(Box.createVerticalStrut(7)); words.add(tagline); words.add(Box.createVerticalGlue());
        header.add(words, BorderLayout.CENTER);

        var body = new JPanel(new BorderLayout(0, 12)); body.setOpaque(false);
        var headline = new JPanel(new BorderLayout(12, 0)); headline.setOpaque(false);
        status.setHorizontalAlignment(SwingConstants.LEFT); status.setForeground(INK); status.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        amount.setForeground(GOLD); amount.setFont(new Font("Segoe UI", Font.PLAIN, 13)); headline.add(status, BorderLayout.CENTER); headline.add(amount, BorderLayout.EAST);
        progress.setPreferredSize(new Dimension(550, 7)); progress.setBorderPainted(false); progress.setBackground(new Color(46, 57, 68)); progress.setForeground(GOLD);
        progress.setUI(new BasicProgressBarUI());
        detail.setForeground(MUTED); detail.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        body.add(headline, BorderLayout.NORTH); body.add(progress, BorderLayout.CENTER); body.add(detail, BorderLayout.SOUTH);

        var footer = new JPanel(new BorderLayout()); footer.setOpaque(false);
        var mark = new JLabel("WELMELIN  /  GAME CLIENT"); mark.setForeground(MUTED); mark.setFont(new Font("Segoe UI", Font.PLAIN, 10)); footer.add(mark, BorderLayout.WEST);
        // The retry button stays hidden until work fails.
        retry.setFont(new Font("Segoe UI", Font.BOLD, 12)); retry.setForeground(INK); retry.setBackground(new Color(56, 67, 78)); retry.setFocusPainted(false); retry.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(99, 90, 69)), BorderFactory.createEmptyBorder(7, 20, 7, 20))); retry.setVisible(false);
        retry.addActionListener(event -> work()); footer.add(retry, BorderLayout.EAST);
        content.add(header, BorderLayout.NORTH); content.add(body, BorderLayout.CENTER); content.add(footer, BorderLayout.SOUTH);
        // The minimum size is set after pack so the window is never smaller than 640 by 320, even
        // if the packed layout is smaller.
        window.setContentPane(content); window.pack(); window.setMinimumSize(new Dimension(640, 320)); window.setLocationRelativeTo(null); window.setVisible(true); work();
    }

    /**
     * Derives the detail line from the status wording: text starting with "Unable" gets the
     * reassurance shown after failures, text containing "Starting" gets the launch line, and
     * anything else gets the default line.
     */
    void message(String text, int value) {
        message(text, value, text.startsWith("Unable") ? "Your game files and character are safe. Retry when ready." : text.contains("Starting") ? "Opening the gates..." : "Preparing your next adventure");
    }

    /**
     * Safe to call from the worker thread because every widget change is posted to the event
     * thread; a negative value switches the bar to indeterminate and blanks the percentage.
     */
    void message(String text, int value, String context) {
        SwingUtilities.invokeLater(() -> { status.setText(text); progress.setIndeterminate(value < 0); if (value >= 0) progress.setValue(value); amount.setText(value < 0 ? "" : value + "%"); detail.setText(context); });
    }

    /**
     * Callback for long file jobs: bytes done and total bytes, plus files done and total files.
     */
    interface Progress { void update(long completed, long total, int files, int totalFiles); }
    static final Progress SILENT = (completed, total, files, totalFiles) -> {};

    /**
     * Values from 1 byte up to just under 1 MiB print as KB and all others as MB, so 512000 gives
     * "500.0 KB", 1048576 gives "1.0 MB" and 0 gives "0.0 MB".
     */
    static String size(long bytes) {
        return bytes > 0 && bytes < 1_048_576
                ? String.format(Locale.ROOT, "%.1f KB", bytes / 1_024.0)
                : String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * Wraps a status label in a Progress that turns counts into a percentage and a "done / total"
     * size line.
     */
    Progress phase(String label) {
        return new Progress() {
            long last;
            @Override public void update(long completed, long total, int files, int totalFiles) {
                long now = System.nanoTime();
                // Throttles screen updates to about one per 150 ms; the first call and the call
                // where files equals totalFiles always get through, so the start and the end are
                // always shown.
                if (last != 0 && files != totalFiles && now - last < 150_000_000L) return;
                last = now;
                // Uses bytes when a byte total exists, otherwise file counts, otherwise 100; for
                // example 50 of 200 bytes gives 25, and 1 of 4 files with no byte total also gives
                // 25.
                int value = total > 0 ? (int) Math.min(100, completed * 100 / total) : totalFiles > 0 ? files * 100 / totalFiles : 100;
                message(label, value, size(completed) + " / " + size(total));
            }
        };
    }

    /**
     * Builds the download line; speed appears only after one second has passed. At 50 MiB of 200
     * MiB after 10 s, this shows 25%, "50.0 MB / 200.0 MB | 150.0 MB remaining | 5.0 MB/s".
     */
    void downloading(long received, long total, long started) {
        double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
        String speed = seconds >= 1 && received > 0 ? "  |  " + size((long) (received / seconds)) + "/s" : "";
        message("Downloading update...", (int) (received * 100 / total), size(received) + " / " + size(total) + "  |  " + size(total - received) + " remaining" + speed);
    }

    /**
     * Runs one full check, update and launch cycle on a new platform thread so the event thread
     * stays responsive.
     */
    void work() {
        if (busy) return;
        busy = true; retry.setVisible(false);
        Thread.ofPlatform().name("WelmeLin update").start(() -> {
            // The window is disposed only after launch returns, which happens once the game
            // process has exited with code 0.
            try { launch(prepare(fetchRelease())); SwingUtilities.invokeLater(window::dispose); }
            catch (Exception error) {
                // The stack trace is written to logs/launcher-error.log, replacing any earlier
                // one, and failures while writing the log are ignored so the error message below
                // is still shown.
                try {
                    Files.createDirectories(root.resolve("logs"));
                    try (var log = new PrintWriter(Files.newBufferedWriter(root.resolve("logs/launcher-error.log")))) { error.printStackTrace(log); }
                } catch (IOException ignored) {}
                message("Unable to start. " + friendly(error), 0);
                // The window is made visible again because launch hides it while the game runs,
                // and a game that exits with an error comes through here.
                SwingUtilities.invokeLater(() -> { window.setVisible(true); retry.setVisible(true); });
            } finally { busy = false; }
        });
    }

    /**
     * Network failures map to a fixed hint; other messages are cut to 110 characters, and a null
     * message becomes "Please retry.".
     */
    static String friendly(Exception error) {
        if (error instanceof ConnectException || error instanceof UnknownHostException || error instanceof HttpTimeoutException) {
            return "Check your connection and retry.";
        }
        String message = error.getMessage();
        return message == null ? "Please retry." : message.length() > 110 ? message.substring(0, 110) : message;
    }

    /**
     * Archive downloads go through get, so they are held to the same host and scheme rules as the
     * manifest.
     */
    InputStream download(URI uri) throws Exception {
        return get(uri);
    }

    /**
     * Closes the wrapped stream once no read has completed for the idle deadline.
     * A watchdog checks at most once a second, so a stalled connection cannot hang forever.
     */
    static final class IdleStream extends FilterInputStream {
        /**
         * Time of the last completed read; the watchdog compares the current time against it.
         */
        volatile long activity = System.nanoTime();
        /**
         * Set by the watchdog before it closes the stream, so the reading thread can report its
         * failure as a timeout and not as a plain stream error.
         */
        volatile boolean timedOut;
        /**
         * A daemon thread, so a watchdog that is still scheduled never keeps the JVM alive.
         */
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(work -> {
            var thread = new Thread(work, "Update connection timeout");
            thread.setDaemon(true);
            return thread;
        });

        IdleStream(InputStream input, long idleMillis) {
            super(input);
            // With the 45000 ms deadline used by get, this runs every 1000 ms; a deadline below
            // one second runs it at that shorter period.
            timer.scheduleAtFixedRate(() -> {
                if (System.nanoTime() - activity > idleMillis * 1_000_000L) {
                    timedOut = true;
                    try { input.close(); } catch (IOException ignored) {}
                    timer.shutdown();
                }
            }, Math.min(1_000, idleMillis), Math.min(1_000, idleMillis), TimeUnit.MILLISECONDS);
        }

        void check() throws IOException {
            if (timedOut) throw new SocketTimeoutException("Download stopped responding. Check your connection and retry.");
        }

        /**
         * Checks the flag three times: before reading, after a read that returns late, and when
         * the read fails because the watchdog closed the stream underneath it; in each case the
         * caller gets the timeout exception.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            check();
            try {
                int count = in.read(buffer, offset, length);
                check();
                // Only a read that completed refreshes the idle clock, so a connection that sends
                // nothing is closed once the deadline passes.
                activity = System.nanoTime();
                return count;
            } catch (IOException error) { check(); throw error; }
        }

        @Override public int read() throws IOException {
            var one = new byte[1];
            // The single-byte read goes through the array path so it refreshes the idle clock too;
            // masking with 0xff turns the signed byte into the 0 to 255 range the stream contract
            // needs.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public void close() throws IOException {
            // Stops the watchdog first so it cannot fire on a stream that is already closed.
            timer.shutdownNow();
            in.close();
        }
    }

    /** Reads a response with a hard memory ceiling. */
    static byte[] readLimited(InputStream input, long maximum) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[32_768];
        long total = 0; int count;
        // The limit is checked before each chunk is kept, so at most one extra buffer of 32 KiB is
        // read past the maximum before the error.
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > maximum) throw new IOException("Response is too large.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /** Opens a GET stream, but only to the update host over plain https on its default port. */
    static InputStream get(URI uri) throws Exception {
        // An explicit port is rejected even when it is 443, because getPort is -1 only when the
        // URI names no port at all.
        if (!"https".equals(uri.getScheme()) || !"play.launcher.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null) {
            throw new IOException("Unexpected update address.");
        }
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(45)).header("Cache-Control", "no-cache").GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The body is closed before throwing so the connection is released.
            response.body().close();
            throw new IOException("Update service returned " + response.statusCode() + ". Please retry.");
        }
        return new IdleStream(response.body(), 45_000);
    }

    /**
     * The raw payload and signature are kept next to the parsed body so prepare can write back
     * exactly the bytes that were signed.
     */
    record Release(JsonObject body, byte[] payload, byte[] signature) {}

    static Release verifyEnvelope(byte[] envelopeBytes) throws Exception {
        var envelope = JsonParser.parseString(new String(envelopeBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // A missing payload or signature field makes the getAsString call fail, so the envelope is
        // rejected with an exception.
        var payload = Base64.getDecoder().decode(envelope.get("payload").getAsString());
        var signature = Base64.getDecoder().decode(envelope.get("signature").getAsString());
        var verifier = Signature.getInstance("Ed25519");
        // The public key is decoded from its X.509 SubjectPublicKeyInfo form on every call.
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        verifier.update(payload);
        // The signature covers the raw payload bytes, and the payload is parsed as JSON only after
        // that check passes.
        if (!verifier.verify(signature)) throw new SecurityException("Update signature could not be verified.");
        var body = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        // A release that needs a newer launcher than VERSION is refused with a hint to reinstall
        // the launcher.
        if (body.get("minLauncher").getAsInt() > VERSION) throw new IOException("Download the latest launcher from launcher.example.");
        // The build name becomes a folder name under versions, so it is limited to 1 to 64
        // characters of letters, digits, dot, underscore and hyphen.
        if (!body.get("build").getAsString().matches("[A-Za-z0-9._-]{1,64}")) throw new IOException("Invalid release name.");
        if (body.get("sequence").getAsLong() < 1 || body.get("bytes").getAsLong() < 1 || body.get("bytes").getAsLong() > 10_000_000_000L) throw new IOException("Invalid release size or sequence.");
        // Called here only for its checks; prepare builds the map again later.
        fileMap(body);
        return new Release(body, payload, signature);
    }

    /**
     * Returns a release that is signed, passes every check in verifyEnvelope, and is not older
     * than the stored accepted release.
     */
    Release fetchRelease() throws Exception {
        message("Checking for updates...", -1);
        byte[] envelopeBytes;
        // The manifest envelope is capped at 8,000,000 bytes.
        try (var input = get(URI.create(ORIGIN + "/updates/stable.json"))) { envelopeBytes = readLimited(input, 8_000_000); }
        var release = verifyEnvelope(envelopeBytes);
        Path accepted = root.resolve("accepted-release.json");
        if (Files.exists(accepted)) {
            // The stored record is verified again with the same key and checks, so a damaged or
            // edited file fails here and does not become the baseline for comparison.
            var previous = verifyEnvelope(Files.readAllBytes(accepted));
            // An equal sequence is accepted; only an older one is rejected.
            if (release.body.get("sequence").getAsLong() < previous.body.get("sequence").getAsLong()) {
                throw new SecurityException("An older update was received. Please retry.");
            }
        }
        return release;
    }

    /**
     * Checks every file entry and returns them keyed by path, in manifest order.
     */
    static Map<String, JsonObject> fileMap(JsonObject release) throws IOException {
        Map<String, JsonObject> result = new LinkedHashMap<>(); long total = 0;
        for (JsonElement item : release.getAsJsonArray("files")) {
            var object = item.getAsJsonObject(); String path = object.get("path").getAsString();
            safeName(path);
            // Only the main jar and files under desktop/classes/ or desktop/lib/ are allowed.
            boolean allowed = path.equals("desktop/WorldOfDominion-legacy.jar")
                    || path.startsWith("desktop/classes/") || path.startsWith("desktop/lib/");
            if (!allowed) throw new IOException("Unexpected game file.");
            // A duplicate path is caught because put returns the earlier entry; hashes must be 64
            // lowercase hex characters and sizes must not be negative.
            if (result.put(path, object) != null || !object.get("sha256").getAsString().matches("[a-f0-9]{64}") || object.get("size").getAsLong() < 0) throw new IOException("Invalid file manifest.");
            // addExact throws ArithmeticException on overflow, so a huge size cannot wrap the
            // total and slip past the limit below.
            total = Math.addExact(total, object.get("size").getAsLong());
        }
        // Limits are 50,000 files and 20,000,000,000 bytes in all, and the main jar must be
        // listed.
        if (result.size() > 50_000 || total > 20_000_000_000L || !result.containsKey("desktop/WorldOfDominion-legacy.jar")) throw new IOException("Invalid game manifest.");
        return result;
    }

    static void safeName(String path) throws IOException {
        // The split keeps trailing empty parts because of the -1 limit, so "desktop/lib/" and
        // "a//b" are rejected along with ".", "..", leading slashes, backslashes and colons.
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":") || Arrays.stream(path.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) throw new IOException("Unsafe update path.");
    }

    static String hash(Path path) throws Exception {
        return hash(path, bytes -> {});
    }

    /**
     * Streams the file through SHA-256 in 128 KiB chunks, reports each chunk's length to the
     * callback, and returns lowercase hex so the result can be compared directly with manifest
     * hashes.
     */
    static String hash(Path path, LongConsumer hashed) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[131_072]; int count;
            while ((count = input.read(buffer)) != -1) { digest.update(buffer, 0, count); hashed.accept(count); }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static long totalSize(Map<String, JsonObject> files) {
        return files.values().stream().mapToLong(file -> file.get("size").getAsLong()).sum();
    }

    static boolean intact(Path build, Map<String, JsonObject> files) throws Exception {
        return intact(build, files, SILENT);
    }

    /**
     * Returns false at the first missing, non-regular, wrong-size or wrong-hash file; files on
     * disk that are not in the map are not examined.
     */
    static boolean intact(Path build, Map<String, JsonObject> files, Progress progress) throws Exception {
        long totalBytes = totalSize(files); long[] completedBytes = {0}; int[] completedFiles = {0};
        // The zero update is sent before any checks so the screen resets even when the method
        // returns false right away.
        progress.update(0, totalBytes, 0, files.size());
        // A symbolic link is not followed here or for the files below, so a link does not count as
        // part of the build.
        if (!Files.isDirectory(build, LinkOption.NOFOLLOW_LINKS)) return false;
        for (var entry : files.entrySet()) {
            Path file = build.resolve(entry.getKey());
            // The cheap size check runs first, so a file of the wrong size is never hashed.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) != entry.getValue().get("size").getAsLong()
                    || !hash(file, bytes -> { completedBytes[0] += bytes; progress.update(completedBytes[0], totalBytes, completedFiles[0], files.size()); }).equals(entry.getValue().get("sha256").getAsString())) return false;
            // The single-element arrays hold the running counts because the hashing lambda can
            // only capture effectively final variables.
            completedFiles[0]++;
        }
        progress.update(totalBytes, totalBytes, files.size(), files.size());
        return true;
    }

    /**
     * A chosen patch: its manifest entry, the donor build folder, the files the patch archive
     * carries, and the files to take from the donor.
     */
    record Patch(JsonObject archive, Path base, Map<String, JsonObject> changed, Map<String, JsonObject> reused) {}

    /**
     * Returns the first listed patch whose donor build is present and intact for every file
     * outside the patch, or null when none qualifies; an invalid patch entry stops the search with
     * an exception.
     */
    Patch patch(JsonObject target, Map<String, JsonObject> files, Path versions) throws Exception {
        if (!target.has("patches")) return null;
        for (JsonElement item : target.getAsJsonArray("patches")) {
            var patch = item.getAsJsonObject(); String base = patch.get("from").getAsString();
            // The base build must be a safe folder name and must differ from the target build.
            if (!base.matches("[A-Za-z0-9._-]{1,64}") || base.equals(target.get("build").getAsString())) throw new IOException("Invalid patch base.");
            // A patch archive must be smaller than the full archive, or it would give no saving.
            if (patch.get("bytes").getAsLong() < 1 || patch.get("bytes").getAsLong() >= target.get("bytes").getAsLong() || !patch.get("sha256").getAsString().matches("[a-f0-9]{64}")) throw new IOException("Invalid patch archive.");
            // `changed` collects the paths the patch archive carries; `reused` keeps every other
            // manifest file, which must come from the donor build.
            var changed = new LinkedHashMap<String, JsonObject>(); var reused = new LinkedHashMap<>(files);
            // Each listed path must be a manifest file and may appear only once; it moves from
            // reused to changed.
            for (JsonElement pathItem : patch.getAsJsonArray("paths")) { String path = pathItem.getAsString(); safeName(path); if (!files.containsKey(path) || changed.put(path, files.get(path)) != null) throw new IOException("Invalid patch file."); reused.remove(path); }
            Path donor = versions.resolve(base);
            // The donor is checked against the target's own hashes, so a donor file is reused only
            // when it already matches the new release byte for byte.
            if (Files.isDirectory(donor, LinkOption.NOFOLLOW_LINKS) && intact(donor, reused, phase("Checking reusable game files..."))) return new Patch(patch, donor, changed, reused);
        }
        return null;
    }

    static void reuse(Patch patch, Path target) throws Exception {
        reuse(patch, target, SILENT);
    }

    static void reuse(Patch patch, Path target, Progress progress) throws Exception {
        reuse(patch, target, progress, false);
    }

    /**
     * Fills the staging folder with the donor files listed in reused, either as hard links or as
     * copies, and checks every result against the manifest.
     */
    static void reuse(Patch patch, Path target, Progress progress, boolean allowSharing) throws Exception {
        long totalBytes = totalSize(patch.reused); long[] completedBytes = {0}; int[] completedFiles = {0};
        progress.update(0, totalBytes, 0, patch.reused.size());
        for (var entry : patch.reused.entrySet()) {
            Path source = patch.base.resolve(entry.getKey()); Path destination = target.resolve(entry.getKey());
            // The parent folders are created first because the staging tree holds only what
            // extract wrote.
            Files.createDirectories(destination.getParent());
            boolean shared = false;
            if (allowSharing) {
                // A failed link just falls back to copying this file.
                try { Files.createLink(destination, source); shared = true; }
                catch (IOException | UnsupportedOperationException ignored) { shared = false; }
            }
            if (shared) {
                // A hard link shares content with the donor, so hashing the link checks the donor
                // file again just before it is used, and this hash also drives the progress for
                // linked files.
                if (Files.size(destination) != entry.getValue().get("size").getAsLong()
                        || !hash(destination, bytes -> { completedBytes[0] += bytes; progress.update(completedBytes[0], totalBytes, completedFiles[0], patch.reused.size()); }).equals(entry.getValue().get("sha256").getAsString())) {
                    throw new SecurityException("Reused game file verification failed.");
                }
            } else {
                // Free space is checked per file, with 64,000,000 bytes of margin above the file's
                // size.
                if (Files.getFileStore(target).getUsableSpace() < entry.getValue().get("size").getAsLong() + 64_000_000L) throw new IOException("More disk space is needed to copy this update safely.");
                // CREATE_NEW fails if extract already wrote this path, so a file is never
                // overwritten.
                try (InputStream input = Files.newInputStream(source); OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[131_072]; int count;
                    while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); completedBytes[0] += count; progress.update(completedBytes[0], totalBytes, completedFiles[0], patch.reused.size()); }
                }
                // The copy is hashed again after writing; this hash is silent because the copy
                // loop already reported the bytes.
                if (Files.size(destination) != entry.getValue().get("size").getAsLong() || !hash(destination).equals(entry.getValue().get("sha256").getAsString())) throw new SecurityException("Reused game file verification failed.");
            }
            completedFiles[0]++; progress.update(completedBytes[0], totalBytes, completedFiles[0], patch.reused.size());
        }
    }

    /**
     * Tests hard-link support inside the data folder by linking a one-byte file and checking that
     * both names point to the same file; any failure means false.
     */
    boolean canShareFiles() {
        try {
            Path temp = Files.createTempDirectory(root, "link-check-"); Path source = temp.resolve("source"); Path link = temp.resolve("link");
            // The finally block removes the probe files and the temporary folder on both success
            // and failure.
            try { Files.write(source, new byte[] { 1 }); Files.createLink(link, source); return Files.isSameFile(source, link); }
            finally { Files.deleteIfExists(link); Files.deleteIfExists(source); Files.deleteIfExists(temp); }
        } catch (IOException | UnsupportedOperationException ignored) { return false; }
    }

    static long spaceNeeded(Map<String, JsonObject> targetFiles, Patch patch, boolean hardLinks, long archiveBytes) {
        // With hard links only the patched files take new space; otherwise every target file does.
        // For example, 300 MB of changed files plus a 100 MB archive plus the 256,000,000-byte
        // margin needs about 656 MB.
        return Math.addExact(Math.addExact(totalSize(hardLinks && patch != null ? patch.changed : targetFiles), archiveBytes), 256_000_000L);
    }

    /**
     * Returns the desktop folder of a build that matches the manifest, downloading and installing
     * it first when the files on disk do not match.
     */
    Path prepare(Release release) throws Exception {
        JsonObject body = release.body;
        Map<String, JsonObject> files = fileMap(body);
        Path versions = root.resolve("versions"); Files.createDirectories(versions);
        Path build = versions.resolve(body.get("build").getAsString());
        if (!intact(build, files, phase("Checking game files..."))) {
            // With no usable patch, the release's own full archive is downloaded and every file is
            // extracted from it.
            Patch patch = patch(body, files, versions); JsonObject archive = patch == null ? body : patch.archive;
            boolean hardLinks = patch != null && canShareFiles(); long archiveSize = archive.get("bytes").getAsLong();
            long required = spaceNeeded(files, patch, hardLinks, archiveSize); long available = Files.getFileStore(root).getUsableSpace();
            if (available < required) throw new IOException("This update needs " + size(required) + " free; " + size(available) + " is available.");
            // Random names keep a failed run's leftovers from clashing with a new attempt.
            Path archivePath = root.resolve("download-" + UUID.randomUUID() + ".zip"); Path staged = versions.resolve("install-" + UUID.randomUUID());
            try {
                var digest = MessageDigest.getInstance("SHA-256"); long bytes = 0; byte[] buffer = new byte[131_072]; int count; long started = System.nanoTime();
                message("Connecting to download...", 0, "Update size: " + size(archiveSize) + "  |  Waiting for the update service");
                try (InputStream input = download(URI.create(archive.get("url").getAsString())); OutputStream output = Files.newOutputStream(archivePath, StandardOpenOption.CREATE_NEW)) {
                    downloading(bytes, archiveSize, started); long update = 0;
                    // The download is hashed and written in one pass and stops as soon as it runs
                    // past the signed size; the screen is refreshed at most every 150 ms.
                    while ((count = input.read(buffer)) != -1) { bytes += count; if (bytes > archiveSize) throw new IOException("Download size mismatch."); digest.update(buffer, 0, count); output.write(buffer, 0, count); if (System.nanoTime() - update > 150_000_000L) { downloading(bytes, archiveSize, started); update = System.nanoTime(); } }
                }
                // A short download fails the size check here, and the archive is opened only after
                // its hash matches the signed value.
                if (bytes != archiveSize || !HexFormat.of().formatHex(digest.digest()).equals(archive.get("sha256").getAsString())) throw new SecurityException("Download verification failed. Please retry.");
                downloading(bytes, archiveSize, started); extract(archivePath, staged, patch == null ? files : patch.changed, phase("Installing downloaded files..."));
                if (patch != null) reuse(patch, staged, phase(hardLinks ? "Reusing verified game files..." : "Copying verified game files..."), hardLinks);
                message("Finishing update...", 100, "All game files verified");
                // An existing build folder that failed the check is moved aside, not deleted, so
                // the move of the new build can succeed.
                if (Files.exists(build)) Files.move(build, versions.resolve("replaced-" + UUID.randomUUID()));
                // Once this move succeeds the staging folder no longer exists, so the cleanup
                // below removes only the downloaded archive.
                Files.move(staged, build, StandardCopyOption.ATOMIC_MOVE);
            } finally { Files.deleteIfExists(archivePath); if (Files.exists(staged)) deleteManaged(staged, versions); }
        }
        // Atomically record the accepted signed envelope only after its files are proven on disk.
        var accepted = new JsonObject();
        accepted.addProperty("payload", Base64.getEncoder().encodeToString(release.payload));
        accepted.addProperty("signature", Base64.getEncoder().encodeToString(release.signature));
        Path tmp = root.resolve("accepted-release.tmp");
        Files.writeString(tmp, JSON.toJson(accepted));
        // The write goes to a temporary file first and is then renamed over the old record, so a
        // crash leaves either the old record or the new one, never a partial file.
        Files.move(tmp, root.resolve("accepted-release.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The game runs from the desktop folder, matching the manifest path prefix.
        return build.resolve("desktop");
    }

    static void extract(Path archive, Path target, Map<String, JsonObject> expected) throws Exception {
        extract(archive, target, expected, SILENT);
    }

    /**
     * Extracts exactly the files in expected, writing and checking each entry's size and hash as
     * it streams.
     */
    static void extract(Path archive, Path target, Map<String, JsonObject> expected, Progress progress) throws Exception {
        long totalBytes = totalSize(expected); long[] completedBytes = {0};
        progress.update(completedBytes[0], totalBytes, 0, expected.size());
        // createDirectory fails if the target already exists, so extraction always starts from an
        // empty folder.
        Files.createDirectory(target); Set<String> seen = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) {
            byte[] buffer = new byte[131_072]; ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName(); safeName(name); JsonObject description = expected.get(name);
                // Any folder entry, unlisted file or repeated name stops the extraction.
                if (entry.isDirectory() || description == null || !seen.add(name)) throw new IOException("Unexpected archive entry.");
                // A second containment check on the resolved path, after safeName has already
                // checked the name.
                Path output = target.resolve(name).normalize(); if (!output.startsWith(target)) throw new IOException("Unsafe archive path.");
                Files.createDirectories(output.getParent()); long size = 0; var digest = MessageDigest.getInstance("SHA-256");
                try (OutputStream file = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    // Stops as soon as an entry grows past its listed size; while an entry is
                    // being written, seen already counts it, so the file count reported is
                    // seen.size() minus one.
                    int count; while ((count = input.read(buffer)) != -1) { size += count; if (size > description.get("size").getAsLong()) throw new IOException("Extracted file too large."); file.write(buffer, 0, count); digest.update(buffer, 0, count); completedBytes[0] += count; progress.update(completedBytes[0], totalBytes, seen.size() - 1, expected.size()); }
                }
                if (size != description.get("size").getAsLong() || !HexFormat.of().formatHex(digest.digest()).equals(description.get("sha256").getAsString())) throw new SecurityException("Game file verification failed.");
                progress.update(completedBytes[0], totalBytes, seen.size(), expected.size());
            }
        }
        // Every expected file must have appeared, so an archive missing any listed file is
        // rejected.
        if (!seen.equals(expected.keySet())) throw new IOException("Incomplete update archive.");
    }

    static void deleteManaged(Path directory, Path managedRoot) throws IOException {
        // Refuses to delete anything outside the managed folder, or the managed folder itself.
        if (!directory.normalize().startsWith(managedRoot.normalize()) || directory.equals(managedRoot)) throw new IOException("Unsafe cleanup path.");
        // Reverse path order puts children before their parents, so each folder is empty by the
        // time it is deleted.
        try (var walk = Files.walk(directory)) { for (Path item : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(item); }
    }

    /**
     * Starts the game with the bundled runtime and blocks until it exits; a nonzero exit code
     * becomes an error for work to show.
     */
    void launch(Path build) throws Exception {
        message("Starting WelmeLin...", -1);
        Path profile = root.resolve("profile"); Path logs = root.resolve("logs");
        Files.createDirectories(profile); Files.createDirectories(logs);
        // Uses javaw.exe from the running JVM's own java.home.
        Path javaw = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        if (!Files.exists(javaw)) throw new IOException("Bundled Java is missing. Download the launcher again.");
        // The classpath uses the ";" separator and relative entries, which resolve against the
        // working folder set below.
        var command = List.of(javaw.toString(), "--enable-native-access=ALL-UNNAMED", "-Xmx2g",
                "-XX:-UsePerfData", "-Dsw.gameTls=true", "-Dsw.serverRequired=true", "-Droa.gameHost=play.launcher.example",
                "-Droa.gamePort=43596", "-Dsw.authUrl=" + ORIGIN + "/auth", "-Duser.home=" + profile,
                "-Droa.accountDir=" + profile.resolve("identity"), "-Droa.saveDir=" + profile.resolve("saves"),
                "-Droa.worldStateDir=" + profile.resolve("world"), "-cp", "classes;WorldOfDominion-legacy.jar;lib/*",
                "wod.Desktop");
        // The game's output and errors go to separate files in logs, each replaced on every
        // launch.
        Process game = new ProcessBuilder(command).directory(build.toFile()).redirectOutput(logs.resolve("desktop.log").toFile())
                .redirectError(logs.resolve("desktop-error.log").toFile()).start();
        message("WelmeLin is running.", 100); SwingUtilities.invokeLater(() -> window.setVisible(false));
        // A clean exit returns normally, which lets work dispose the window.
        if (game.waitFor() != 0) throw new IOException("Game exited unexpectedly. See logs in " + root);
    }

    public static void main(String[] arguments) throws Exception {
        String localApp = System.getenv("LOCALAPPDATA");
        // LOCALAPPDATA is used when it is set, otherwise the user's home folder, and the path is
        // made absolute.
        Path root = Path.of(localApp == null ? System.getProperty("user.home") : localApp, "WelmeLin").toAbsolutePath();
        Files.createDirectories(root); var channel = FileChannel.open(root.resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // tryLock returns null when another process holds the lock, so a second copy shows a
        // notice and quits; the channel stays open for the life of the process to keep the lock.
        FileLock lock = channel.tryLock(); if (lock == null) { JOptionPane.showMessageDialog(null, "WelmeLin is already open."); channel.close(); return; }
        // The shutdown hook releases the lock on exit, and errors during release are ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { lock.release(); channel.close(); } catch (IOException ignored) {} }));
        // The launcher is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new WelmeLinLauncher(root).ui());
    }
}
