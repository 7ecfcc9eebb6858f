/*
 * Inspects a mod jar without loading it. The whole file is read for a SHA-256 prefix, then the jar
 * is opened as a zip to list mixin config entries and pull the access widener name out of
 * fabric.mod.json. The three values come back as a JarDetails record. A failure while reading the
 * zip leaves the mixin list with whatever was added so far and the widener empty, instead of
 * throwing.
 */
package com.echo.core;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

/** Lightweight static inspection of Fabric mod jars (no AI). */
public final class ModJarInspector {

    private ModJarInspector() {}

    public record JarDetails(
            String sha256Short,
            List<String> mixinConfigFiles,
            String accessWidener
    ) {}

    public static JarDetails inspect(Path jar) {
        if (jar == null || !Files.isRegularFile(jar)) {
            // A null or missing path yields an empty hash, no mixins and an empty widener.
            return new JarDetails("", List.of(), "");
        }
        String hash = hashFile(jar);
        List<String> mixins = new ArrayList<>();
        String aw = "";
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (var e : zip.stream().toList()) {
                String name = e.getName();
                if (name.endsWith(".mixins.json") || name.endsWith(".mixin.json")) {
                    mixins.add(name);
                }
            }
            var modJsonEntry = zip.getEntry("fabric.mod.json");
            if (modJsonEntry != null) {
                try (InputStream in = zip.getInputStream(modJsonEntry)) {
                    // The bytes are decoded with the platform default charset.
                    String json = new String(in.readAllBytes());
                    int idx = json.indexOf("\"accessWidener\"");
                    if (idx >= 0) {
                        // The quoted key is 15 characters long, so idx + 16 starts one character
                        // past it, and the next quote found opens the value. In "accessWidener":
                        // "x.accesswidener", the text between that quote and the next is kept.
                        int start = json.indexOf('"', idx + 16) + 1;
                        int end = json.indexOf('"', start);
                        if (end > start) {
                            aw = json.substring(start, end);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return new JarDetails(hash, mixins, aw);
    }

    private static String hashFile(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The whole file is read into memory. The exporter skips files over 32 MiB before
            // calling this.
            byte[] data = Files.readAllBytes(path);
            digest.update(data);
            String full = HexFormat.of().formatHex(digest.digest());
            // Keeps the first 12 hex characters, which are 48 bits of the digest. Any failure
            // gives an empty string.
            return full.substring(0, 12);
        } catch (Exception e) {
            return "";
        }
    }
}
