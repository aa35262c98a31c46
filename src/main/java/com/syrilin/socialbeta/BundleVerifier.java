/*
 * Validates update bundles in two stages. verifySignature checks that an RSA signature covers a
 * fixed text header built from version, size and a SHA-256 hex string. verifyZip then checks that
 * a file on disk has that size and digest, and walks its entries. Entry names must pass allowed,
 * and every REQUIRED name must appear. readBound caps how many bytes are buffered from a stream,
 * and hex gives digests the lowercase form that the signed header pattern demands.
 */
package com.syrilin.socialbeta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Allowlist, digest and signature checks for update bundles. */
final class BundleVerifier {
    static final int PROTOCOL = 4;
    static final long MAX_EXPANDED = 32L << 20;
    static final long MAX_ZIP = 12L << 20;
    static final Set<String> REQUIRED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "index.html","assets/yz-native.js","assets/yz-api-client.js","assets/yz-onboarding.js",
        "assets/yz-onboarding.css","app.webmanifest","yz-icon-192.png","yz-favicon.png")));

    /**
     * String.matches tests the whole name, so "x/index.html" fails. Art names need exactly 64
     * lowercase hex digits, and slides may only be numbered 1 to 4.
     */
    static boolean allowed(String name) {
        return REQUIRED.contains(name)
            || name.matches("assets/native-art/[a-f0-9]{64}\\.(png|jpeg|webp|gif)")
            || name.matches("assets/onboarding/slide-[1-4]\\.webp");
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        // The & 0xff mask turns a byte of -1 into "ff" rather than a sign-extended value, so a
        // 32-byte digest always yields 64 characters.
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    /**
     * The running total is checked after each read, so a stream of exactly limit bytes is accepted
     * and one byte more throws. Being a try-with-resources resource, input is closed on every
     * path.
     */
    static byte[] readBound(InputStream input, long limit) throws IOException {
        try (InputStream value = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; long total = 0; int count;
            while ((count = value.read(buffer)) != -1) {
                total += count; if (total > limit) throw new IOException("size limit");
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    static byte[] header(long version, long size, String sha) {
        // The signer must produce identical text. For example, version 7 and size 100 give
        // "YZ-LIVE-4\n7\n100\n" followed by the sha and a final newline, with the numbers in plain
        // decimal.
        return ("YZ-LIVE-4\n" + version + "\n" + size + "\n" + sha + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    static void verifySignature(byte[] publicKey, long version, long size, String sha, byte[] signature)
        throws GeneralSecurityException {
        if (version <= 0 || size <= 0 || size > MAX_ZIP || sha == null || !sha.matches("[a-f0-9]{64}")) {
            throw new GeneralSecurityException("metadata");
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key);
        verifier.update(header(version, size, sha));
        if (!verifier.verify(signature)) throw new GeneralSecurityException("signature");
    }

    static void verifyZip(File file, long size, String sha) throws IOException, GeneralSecurityException {
        if (!file.isFile() || file.length() != size || size <= 0 || size > MAX_ZIP) throw new IOException("size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        if (!hex(digest.digest()).equals(sha)) throw new GeneralSecurityException("digest");
        try (ZipFile zip = new ZipFile(file)) {
            Set<String> files = new HashSet<>(); Enumeration<? extends ZipEntry> entries = zip.entries();
            long expanded = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement(); String name = entry.getName();
                // The size test is written as MAX_EXPANDED - expanded so that adding sizes cannot
                // overflow. An unknown declared size (-1) is rejected, as is a 513th distinct
                // name.
                if (entry.isDirectory() || !allowed(name) || !files.add(name)
                    || files.size() > 512 || entry.getSize() < 0 || entry.getSize() > MAX_EXPANDED - expanded) {
                    throw new IOException("entry");
                }
                try (InputStream item = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[8192]; int count; long actual = 0;
                    while ((count = item.read(buffer)) != -1) {
                        actual += count; if (actual > entry.getSize() || actual > MAX_EXPANDED - expanded) {
                            throw new IOException("expanded limit");
                        }
                    }
                    if (actual != entry.getSize()) throw new IOException("entry size");
                    expanded += actual;
                }
            }
            if (!files.containsAll(REQUIRED)) throw new IOException("missing files");
        }
    }
}
