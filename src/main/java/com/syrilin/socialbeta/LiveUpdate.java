/*
 * Manages a web UI bundle kept in good, previous and staged directories, each holding a signed
 * manifest.json and a bundle.zip. check fetches and verifies a remote manifest. stage downloads
 * the archive it names, verifies it, renames it into staged and records its version as the
 * highwater floor. The next start opens staged as a trial guarded by a marker file. healthy then
 * promotes it, moving good to previous, while reject drops it and reopens good or previous. asset
 * serves entries from whichever archive is open.
 */
package com.syrilin.socialbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Signed, rollback-protected web bundle updates. */
final class LiveUpdate {
    private static final long MIN_UI_VERSION = 1796728185;
    private static final String BASE = "https://bundles.example/assets/yz-live-update/";
    /**
     * The lock is static, so separate instances in one process still never download into the
     * shared "download" directory at the same time.
     */
    private static final Object DOWNLOAD_LOCK = new Object();
    private final File root, good, previous, staged, attempt; private final byte[] publicKey;
    private final SharedPreferences prefs; private ZipFile active;
    private long currentVersion; private boolean trial;

    LiveUpdate(Context context) throws IOException {
        root = new File(context.getFilesDir(), "yz-live-v4");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("update dir");
        good = new File(root, "good"); previous = new File(root, "previous");
        staged = new File(root, "staged"); attempt = new File(root, "trial");
        prefs = context.getSharedPreferences("yz-live-v4", Context.MODE_PRIVATE);
        publicKey = BundleVerifier.readBound(
            context.getAssets().open("live-update-public.der"), 4096);
    }

    private static void remove(File file) {
        if (file.isDirectory()) { File[] items = file.listFiles(); if (items != null) for (File item : items) remove(item); }
        if (file.exists()) file.delete();
    }

    /**
     * Every open re-checks the version floor, the signature over the manifest fields, and the
     * archive's size, digest and entries. A bundle altered on disk after staging therefore fails
     * to open.
     */
    private Meta load(File directory) throws Exception {
        Meta meta = new Meta(BundleVerifier.readBound(
            new FileInputStream(new File(directory, "manifest.json")), 8192));
        if (meta.version < MIN_UI_VERSION) throw new IOException("older than APK baseline");
        BundleVerifier.verifySignature(publicKey, meta.version, meta.size, meta.sha, meta.signature);
        BundleVerifier.verifyZip(new File(directory, "bundle.zip"), meta.size, meta.sha);
        return meta;
    }

    private boolean open(File directory, boolean trialMode) {
        try {
            Meta meta = load(directory); active = new ZipFile(new File(directory, "bundle.zip"));
            currentVersion = meta.version; trial = trialMode; return true;
        } catch (Exception ignored) { return false; }
    }

    synchronized void start() {
        // A previous process died before the new layer proved itself; discard only that untrusted canary.
        if (attempt.exists()) { remove(staged); remove(attempt); }
        // Repairs a crash between healthy's two renames, when good had been moved to previous but
        // staged was not yet moved in.
        if (!good.exists() && previous.exists()) previous.renameTo(good);
        if (staged.exists()) {
            // The marker is created before opening. If the process dies before healthy or reject
            // runs, the marker survives and the next start discards staged.
            try { if (attempt.createNewFile() && open(staged, true)) return; } catch (IOException ignored) {}
            remove(staged); remove(attempt);
        }
        // The fallback order is good, then previous. A directory that fails verification is
        // deleted so it is not retried on later starts.
        if (!open(good, false)) { remove(good); if (!open(previous, false)) remove(previous); }
    }

    synchronized boolean trial() { return trial; }
    synchronized InputStream asset(String name) throws IOException {
        if (active == null) return null; ZipEntry entry = active.getEntry(name);
        return entry == null ? null : active.getInputStream(entry);
    }
    synchronized boolean hasActive() { return active != null; }

    synchronized void healthy() {
        if (!trial) return;
        try {
            if (good.exists()) { remove(previous); if (!good.renameTo(previous)) throw new IOException("backup"); }
            // If promotion fails, the backup is moved back so good is not left missing. trial and
            // the marker remain, so the next start discards staged.
            if (!staged.renameTo(good)) { if (!good.exists()) previous.renameTo(good); throw new IOException("promote"); }
            trial = false; remove(attempt);
        } catch (IOException ignored) {}
    }

    synchronized void reject() {
        if (!trial) return;
        try { active.close(); } catch (Exception ignored) {}
        active = null; trial = false; remove(staged); remove(attempt);
        if (!open(good, false)) open(previous, false);
    }

    private static byte[] get(String path, long limit) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(BASE + path).openConnection();
        // Redirects are refused and compression is not requested, so the limit applies to the raw
        // body as served.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000); connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http");
            // A missing length of -1 passes this check. readBound still enforces the limit while
            // reading.
            if (connection.getContentLengthLong() > limit) throw new IOException("size");
            return BundleVerifier.readBound(connection.getInputStream(), limit);
        } finally { connection.disconnect(); }
    }

    /**
     * Verifies the signature before comparing versions. It returns null, not an error, when a
     * trial is running or the version is not above both the open bundle and highwater. For
     * example, current 10 with highwater 12 gives floor 12, so only version 13 or above is
     * returned, provided it also meets MIN_UI_VERSION.
     */
    Meta check() throws Exception {
        Meta meta = new Meta(get("manifest.json", 8192));
        BundleVerifier.verifySignature(publicKey, meta.version, meta.size, meta.sha, meta.signature);
        synchronized (this) {
            long floor = Math.max(currentVersion, prefs.getLong("highwater", 0));
            return meta.version >= MIN_UI_VERSION && meta.version > floor && !trial ? meta : null;
        }
    }

    boolean auto() { return prefs.getBoolean("auto", false); }
    void allowAuto() { prefs.edit().putBoolean("auto", true).apply(); }

    /**
     * Repeats the signature and floor checks inside the lock, because meta may be stale or a trial
     * may have started since check ran.
     */
    boolean stage(Meta meta) throws Exception {
        synchronized (DOWNLOAD_LOCK) {
            BundleVerifier.verifySignature(
                publicKey, meta.version, meta.size, meta.sha, meta.signature
            );
            synchronized (this) {
                long floor = Math.max(currentVersion, prefs.getLong("highwater", 0));
                if (trial || meta.version < MIN_UI_VERSION || meta.version <= floor) return false;
            }
            File next = new File(root, "download"); remove(next);
            if (!next.mkdir()) throw new IOException("staging dir");
            try {
                byte[] archive = get(meta.sha + ".zip", meta.size);
                File archiveFile = new File(next, "bundle.zip");
                try (FileOutputStream output = new FileOutputStream(archiveFile)) {
                    output.write(archive); output.getFD().sync();
                }
                BundleVerifier.verifyZip(archiveFile, meta.size, meta.sha);
                // Signature metadata is persisted only after its archive is valid.
                try (FileOutputStream output = new FileOutputStream(new File(next, "manifest.json"))) {
                    output.write(meta.raw); output.getFD().sync();
                }
                remove(staged); if (!next.renameTo(staged)) throw new IOException("stage");
                // Remember the staged version so it is not offered or downloaded again.
                if (!prefs.edit().putLong("highwater", meta.version).commit()) {
                    remove(staged); throw new IOException("version persistence");
                }
                return true;
            } finally {
                // Cleans up after any failure. After a successful rename the directory no longer
                // exists.
                remove(next);
            }
        }
    }

    synchronized void close() {
        try { if (active != null) active.close(); } catch (IOException ignored) {}
        active = null;
    }

    static final class Meta {
        final byte[] raw; final long version, size; final String sha; final byte[] signature;
        Meta(byte[] raw) throws Exception {
            this.raw = raw; JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (json.getInt("protocol") != BundleVerifier.PROTOCOL) throw new IOException("protocol");
            version = json.getLong("version"); size = json.getLong("size");
            sha = json.getString("sha256"); signature = Base64.decode(json.getString("signature"), Base64.DEFAULT);
        }
    }
}
