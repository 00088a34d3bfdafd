/*
 * Computes the release, its patch archives and the signed envelope once at start, keeps them all
 * in one map from path to bytes, and then only answers lookups. Each request is logged with its
 * method, URI and status, and any path not in the map gets a 404 with an empty body.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update service at https://play.launcher.example, a game's server that is not to
 * be had here. It serves, over HTTPS on 127.0.0.1 port 443, the signed release envelope and the zip
 * archives computed from a folder whose subfolders are builds (folder name = build name, files under
 * desktop/...). The newest build in name order is the release; each older build gets a patch when
 * its patch archive is smaller than the full one. The Ed25519 key is made at each start, so it is
 * never the publisher's and the launcher refuses the envelope.
 * Usage: java -cp 'target/lib/*' stubs/UpdateService.java BUILDS KEYSTORE PASSWORD
 */
public class UpdateService {
    static final String ORIGIN = "https://play.launcher.example";

    static Map<String, byte[]> files(Path build) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (var walk = Files.walk(build.resolve("desktop"))) { for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) files.put(build.relativize(file).toString(), Files.readAllBytes(file)); }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) { for (var file : files.entrySet()) { zip.putNextEntry(new ZipEntry(file.getKey())); zip.write(file.getValue()); } }
        return bytes.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    /** Describes an archive and registers it for serving under its url. */
    static JsonObject archive(Map<String, byte[]> served, String path, byte[] archive) throws Exception {
        var description = new JsonObject(); description.addProperty("bytes", archive.length); description.addProperty("sha256", sha256(archive)); description.addProperty("url", ORIGIN + path);
        served.put(path, archive); return description;
    }

    public static void main(String[] arguments) throws Exception {
        Path builds = Path.of(arguments[0]); Map<String, byte[]> served = new HashMap<>();
        String[] names; try (var list = Files.list(builds)) { names = list.filter(Files::isDirectory).map(path -> path.getFileName().toString()).sorted().toArray(String[]::new); }
        String build = names[names.length - 1]; var files = files(builds.resolve(build)); var full = zip(files);
        var release = archive(served, "/builds/" + build + ".zip", full); release.addProperty("build", build); release.addProperty("sequence", names.length); release.addProperty("minLauncher", 1);
        var manifest = new JsonArray(); release.add("files", manifest);
        for (var file : files.entrySet()) { var item = new JsonObject(); item.addProperty("path", file.getKey()); item.addProperty("size", file.getValue().length); item.addProperty("sha256", sha256(file.getValue())); manifest.add(item); }
        var patches = new JsonArray(); release.add("patches", patches);
        for (String base : Arrays.copyOf(names, names.length - 1)) {
            var before = files(builds.resolve(base)); Map<String, byte[]> changed = new LinkedHashMap<>(files);
            changed.entrySet().removeIf(file -> Arrays.equals(file.getValue(), before.get(file.getKey())));
            var archive = zip(changed); if (archive.length >= full.length) continue;
            var patch = archive(served, "/builds/" + base + "-" + build + ".zip", archive); patch.addProperty("from", base);
            var paths = new JsonArray(); changed.keySet().forEach(paths::add); patch.add("paths", paths); patches.add(patch);
        }
        // Signs the exact payload bytes that the envelope carries.
        var payload = release.toString().getBytes(StandardCharsets.UTF_8); var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate()); signer.update(payload);
        var envelope = new JsonObject(); envelope.addProperty("payload", Base64.getEncoder().encodeToString(payload)); envelope.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        served.put("/updates/stable.json", envelope.toString().getBytes(StandardCharsets.UTF_8));

        char[] password = arguments[2].toCharArray(); var keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(arguments[1]))) { keys.load(input, password); }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keyManagers.init(keys, password);
        var tls = SSLContext.getInstance("TLS"); tls.init(keyManagers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath()); int code = body == null ? 404 : 200;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (var output = exchange.getResponseBody()) { if (body != null) output.write(body); }
        });
        server.start(); System.out.println("Update service for " + build + " on " + ORIGIN + " (127.0.0.1:443)");
    }
}
