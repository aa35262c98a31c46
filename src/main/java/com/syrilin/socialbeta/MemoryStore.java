/*
 * Keeps a cache of API responses and JPEG images on disk, bound to the current session cookie.
 * Each file is sealed with AES-GCM under an Android Keystore key, and its file name and associated
 * data both include a digest of that cookie. Callers first get a lease from session() or scope().
 * read, write and remove do nothing unless that lease still matches, and any cookie change wipes
 * the directory and issues new leases. Images come from the cache when present, with a background
 * refresh after five minutes, and are otherwise fetched over HTTPS with the instance lock released
 * during network I/O.
 */
package com.syrilin.socialbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted on-disk response and image cache, bound to the current
 * session cookie.
 */
public final class MemoryStore {
  /**
   * Cap on one plaintext payload; readEntry allows 64 more bytes on disk for the IV, timestamp and
   * GCM tag.
   */
  private static final int MAX_ENTRY = 2 * 1024 * 1024;

  /**
   * trim deletes the least recently used files until both limits hold.
   */
  private static final int MAX_FILES = 256;
  private static final long MAX_TOTAL = 32L * 1024 * 1024;
  private static final long DAY = 86_400_000L;
  private static final String ORIGIN = "https://app.example";
  private static final String ALIAS = "yz_memory_aes_v1";

  private final File dir;
  private final SharedPreferences prefs;
  private final ThreadPoolExecutor imageWorker =
      new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
          new ArrayBlockingQueue<Runnable>(8));
  /**
   * Holds lease+path keys of image refreshes that are queued or running, so one image is refreshed
   * at most once at a time per lease.
   */
  private final Set<String> refreshing = new HashSet<>();
  private SecretKey cachedKey;
  /**
   * Set by close() or when purge cannot delete a file; once set, sync returns false and every
   * lease check fails.
   */
  private boolean closed;
  /**
   * fingerprint is the cookie digest last seen by sync, and it keys file names and AAD. lease is
   * rotated on every data invalidation. identityLease changes only when the fingerprint changes or
   * on clear.
   */
  private String fingerprint = "";
  private String lease = "";
  private String identityLease = "";

  /**
   * Moves the old directory out of the cache dir into the no-backup dir; if the rename fails, the
   * files in the old directory are deleted instead.
   */
  MemoryStore(Context context) {
    dir = new File(context.getNoBackupFilesDir(), "yz-memory-v1");
    File legacy = new File(context.getCacheDir(), "yz-memory-v1");
    if (!dir.exists() && legacy.isDirectory() && !legacy.renameTo(dir)) {
      File[] files = legacy.listFiles();
      if (files != null) for (File file : files) file.delete();
    }
    prefs = context.getSharedPreferences("yz-memory-v1", Context.MODE_PRIVATE);
    dir.mkdirs();
  }

  /**
   * Returns lowercase hex SHA-256, always 64 characters; a byte 0x0a becomes "0a".
   */
  static String digest(String value) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b));
    return out.toString();
  }

  /**
   * Message and group routes get a six-hour TTL in read instead of one day.
   */
  static boolean privatePath(String path) {
    return path.startsWith("/messages/") || path.startsWith("/groups-v28/");
  }

  /**
   * Route allowlist. The query string is stripped only for matching, so "/users/alice?x=1" passes
   * as "/users/alice" but is still cached under its full string. Null, over 512 chars, '#' or a
   * newline are rejected.
   */
  static boolean allowed(String path) {
    if (path == null || path.length() > 512 || path.indexOf('#') >= 0
        || path.indexOf('\n') >= 0) return false;
    String route = path.split("\\?", 2)[0];
    return route.equals("/auth/me")
        || route.matches("/(stories|explore/stories|music|playlists|circles|"
            + "site/content|site/settings|users/me/style|users/me/following|"
            + "companions|black-heart/posts|black-heart/explore)")
        || (route.matches("/users/(?:yz|[a-z0-9_]{3,30})") && !route.equals("/users/me"))
        || route.matches("/users/[a-z0-9_]{2,30}/(?:followers|following)")
        || route.matches("/stories/[0-9a-f-]{36}(?:/comments)?")
        || route.matches("/circles/[a-z][a-z0-9]{0,40}/posts")
        || route.matches("/playlists/[0-9a-f-]{36}/tracks")
        || route.matches("/messages/(?:threads|contacts|requests|requests/outgoing|"
            + "threads/[0-9a-f-]{36}/messages)");
  }

  /**
   * Returns the SHA-256 of the full "yz_session=..." pair only when its value is exactly 43
   * URL-safe characters; otherwise returns "", which sync treats as signed out.
   */
  private String cookieFingerprint() throws Exception {
    String cookie = CookieManager.getInstance().getCookie(
        ORIGIN + "/api/v1/auth/me");
    if (cookie == null) return "";
    for (String part : cookie.split(";")) {
      String trimmed = part.trim();
      if (trimmed.matches("yz_session=[A-Za-z0-9_-]{43}")) {
        return digest(trimmed);
      }
    }
    return "";
  }

  /**
   * A null keep deletes everything. A failed delete disables the store through closed.
   */
  private void purge(File keep) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (!file.equals(keep) && file.exists() && !file.delete()) closed = true;
    }
  }

  private void rotate() {
    lease = UUID.randomUUID().toString();
  }

  /**
   * All files are purged before the new scope is committed, so a crash between the two steps
   * leaves the old scope and the next sync purges again. New leases are issued when the in-memory
   * fingerprint differs or none exists yet. Returns true only when a valid session cookie is
   * present.
   */
  private boolean sync() throws Exception {
    if (closed) return false;
    String current = cookieFingerprint();
    if (!current.equals(prefs.getString("scope", ""))) {
      purge(null);
      if (closed) return false;
      if (!prefs.edit().putString("scope", current).commit()) {
        throw new IOException("scope persistence");
      }
      CookieManager.getInstance().flush();
    }
    if (!current.equals(fingerprint) || lease.isEmpty()) {
      fingerprint = current;
      rotate();
      identityLease = UUID.randomUUID().toString();
    }
    return !current.isEmpty();
  }

  /**
   * Both tokens are "" when there is no session or sync throws.
   */
  public synchronized JSONObject session() throws JSONException {
    boolean ready = false;
    try {
      ready = sync();
    } catch (Exception ignored) {}
    return new JSONObject().put("scope", ready ? lease : "")
        .put("identity", ready ? identityLease : "");
  }

  public synchronized String scope() {
    try {
      return sync() ? lease : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  public synchronized String identityScope() {
    try {
      return sync() ? identityLease : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * sync runs first, so a cookie change rotates the lease and every older token fails here.
   */
  private boolean valid(String candidate) throws Exception {
    return candidate != null && sync() && lease.equals(candidate);
  }

  /**
   * Deleting the keystore alias makes any file left behind undecryptable. Keystore errors are
   * ignored.
   */
  public synchronized void clear() {
    cachedKey = null;
    purge(null);
    rotate();
    identityLease = UUID.randomUUID().toString();
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(ALIAS);
    } catch (Exception ignored) {}
  }

  /**
   * Returns false when a failed delete during purge has closed the store.
   */
  public synchronized boolean clearCache() {
    clear();
    return !closed;
  }

  /**
   * Keeps only the /auth/me entry and rotates the lease, so callers must fetch a new scope;
   * identityLease is left unchanged.
   */
  public synchronized void invalidateData(String token) {
    try {
      if (valid(token)) {
        purge(file("/auth/me"));
        rotate();
      }
    } catch (Exception ignored) {}
  }

  /**
   * The same route under a different session maps to a different file name.
   */
  private File file(String route) throws Exception {
    return new File(dir, digest(fingerprint + "\n" + route) + ".bin");
  }

  /**
   * readEntry passes false, so a missing key fails the read instead of creating a key that could
   * not open old files. writeEntry passes true.
   */
  private SecretKey key(boolean create) throws Exception {
    if (cachedKey != null) return cachedKey;
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey value;
    if (store.containsAlias(ALIAS)) {
      value = (SecretKey) store.getKey(ALIAS, null);
    } else {
      if (!create) throw new IOException("missing key");
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build());
      value = generator.generateKey();
    }
    cachedKey = value;
    return value;
  }

  /**
   * Copying or renaming a file to another route or session makes GCM authentication fail, and
   * readEntry then deletes the file.
   */
  private byte[] aad(String route) {
    return ("YZ-MEMORY-1\n" + fingerprint + "\n" + route)
        .getBytes(StandardCharsets.UTF_8);
  }

  private static final class Entry {
    final byte[] data;
    final long stamp;

    Entry(byte[] data, long stamp) {
      this.data = data;
      this.stamp = stamp;
    }
  }

  // File layout: 12-byte IV, then the GCM-sealed timestamp and payload.
  private Entry readEntry(String lease, String route, long ttl) throws Exception {
    if (!valid(lease)) return null;
    File file = file(route);
    if (!file.isFile()) return null;
    // Deleted without decrypting; the fixed overhead is 12 IV + 8 stamp + 16 tag = 36 bytes.
    if (file.length() < 38 || file.length() > MAX_ENTRY + 64) {
      file.delete();
      return null;
    }
    try {
      ByteBuffer stored = ByteBuffer.wrap(new AtomicFile(file).readFully());
      byte[] iv = new byte[12];
      stored.get(iv);
      byte[] ciphertext = new byte[stored.remaining()];
      stored.get(ciphertext);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
      cipher.updateAAD(aad(route));
      ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(ciphertext));
      long stamp = plain.getLong();
      long age = System.currentTimeMillis() - stamp;
      // A negative age (the clock moved back) also discards the entry. With a six-hour TTL, an
      // entry stamped 10:00 is deleted when read after 16:00.
      if (age < 0 || age > ttl) {
        file.delete();
        return null;
      }
      byte[] data = new byte[plain.remaining()];
      plain.get(data);
      // Touching the file marks it as recently used for trim's oldest-first eviction.
      file.setLastModified(System.currentTimeMillis());
      return new Entry(data, stamp);
    } catch (Exception ignored) {
      file.delete();
      return null;
    }
  }

  /**
   * Sorts oldest first and deletes until there are at most 256 files and 32 MiB. For example, 258
   * small files lose their two oldest. Files that cannot be deleted are skipped and still count
   * toward the totals.
   */
  private void trim() {
    File[] files = dir.listFiles((directory, name) -> name.endsWith(".bin"));
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    int count = files.length;
    for (File file : files) {
      if (count <= MAX_FILES && total <= MAX_TOTAL) return;
      long size = file.length();
      if (file.delete()) {
        total -= size;
        count--;
      }
    }
  }

  private void writeEntry(String lease, String route, byte[] value)
      throws Exception {
    // Returns without writing when the value is too large, the lease is stale or the directory
    // cannot be created.
    if (value.length > MAX_ENTRY || !valid(lease)
        || !(dir.isDirectory() || dir.mkdirs())) return;
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed; the randomized keystore key generates one, which is read back and stored in
    // front of the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    cipher.updateAAD(aad(route));
    byte[] iv = cipher.getIV();
    if (iv.length != 12) return;
    // Plaintext is an 8-byte big-endian millisecond timestamp followed by the value.
    byte[] sealed = cipher.doFinal(ByteBuffer.allocate(value.length + 8)
        .putLong(System.currentTimeMillis()).put(value).array());
    // AtomicFile commits only in finishWrite; failWrite discards the partial file, so readers
    // never see a half-written entry.
    AtomicFile target = new AtomicFile(file(route));
    FileOutputStream output = target.startWrite();
    try {
      output.write(iv);
      output.write(sealed);
      target.finishWrite(output);
    } catch (Exception error) {
      target.failWrite(output);
      throw error;
    }
    trim();
  }

  public synchronized String read(String lease, String route) {
    try {
      if (!valid(lease) || !allowed(route)) return "";
      // Any miss or error returns "", so callers cannot tell a miss from a failure.
      Entry entry = readEntry(lease, route, privatePath(route) ? 6 * 3_600_000L : DAY);
      return entry == null ? "" : new String(entry.data, StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return "";
    }
  }

  public synchronized void write(String lease, String route, String payload) {
    try {
      // This checks the character count; writeEntry rechecks the UTF-8 byte length, which can be
      // larger.
      if (payload == null || payload.length() > MAX_ENTRY || !valid(lease)
          || !allowed(route)) return;
      writeEntry(lease, route, payload.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }

  public synchronized void remove(String lease, String route) {
    try {
      if (!valid(lease) || !allowed(route)) return;
      file(route).delete();
      // Rotating the lease makes the caller's token stale, so later calls need a fresh scope().
      rotate();
    } catch (Exception ignored) {}
  }

  /**
   * Matches full /api/v1 paths of story, avatar and black-heart images with 36-character
   * hex-and-dash ids.
   */
  static boolean imagePath(String route) {
    return route != null && route.matches("/api/v1/(?:stories/[0-9a-f-]{36}/image|"
        + "avatars/[0-9a-f-]{36}|black-heart/posts/[0-9a-f-]{36}/image)");
  }

  private WebResourceResponse imageResponse(byte[] value) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    return new WebResourceResponse("image/jpeg", null, 200, "OK", headers,
        new ByteArrayInputStream(value));
  }

  /**
   * Any status other than 404, 410 or 401 is reported as Forbidden, with an empty body.
   */
  private WebResourceResponse unavailable(int status) {
    String reason = status == 404 ? "Not Found" : status == 410 ? "Gone"
        : status == 401 ? "Unauthorized" : "Forbidden";
    return new WebResourceResponse("text/plain", "UTF-8", status, reason,
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(new byte[0]));
  }

  private WebResourceResponse fetchImage(String lease, String path, String cookie) {
    HttpsURLConnection connection = null;
    try {
      synchronized (this) {
        // The lease is checked under the lock, then released for the network call and checked
        // again before caching. An image fetched for a session that ended meanwhile is therefore
        // never stored under the new fingerprint.
        if (!valid(lease)) return null;
      }
      connection = (HttpsURLConnection) new URL(ORIGIN + path)
          .openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(8_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Accept", "image/jpeg");
      connection.setRequestProperty("Accept-Encoding", "identity");
      int status = connection.getResponseCode();
      if (status == 401 || status == 403 || status == 404 || status == 410) {
        synchronized (this) {
          if (valid(lease)) {
            // 401 wipes the whole store, while 403, 404 and 410 drop only this image. Both happen
            // only if the lease is still current.
            if (status == 401) clear();
            else file("image:" + path).delete();
          }
        }
        return unavailable(status);
      }
      // Content-Type must equal image/jpeg exactly, with no parameters, and the declared length
      // must fit MAX_ENTRY.
      if (status != 200 || !"image/jpeg".equalsIgnoreCase(connection.getContentType())
          || connection.getContentLengthLong() > MAX_ENTRY) return null;
      byte[] value = BundleVerifier.readBound(connection.getInputStream(), MAX_ENTRY);
      // Body must start with the JPEG SOI marker.
      if (value.length < 3 || (value[0] & 0xFF) != 0xFF
          || (value[1] & 0xFF) != 0xD8 || (value[2] & 0xFF) != 0xFF) return null;
      // Re-entered lock: the session may have changed while downloading.
      synchronized (this) {
        if (!valid(lease)) return null;
        writeEntry(lease, "image:" + path, value);
      }
      return imageResponse(value);
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Only the cache lookup holds the lock; a miss is fetched outside it by fetchImage.
   */
  WebResourceResponse image(String path) {
    if (!imagePath(path)) return null;
    try {
      final String lease;
      final String cookie;
      synchronized (this) {
        lease = scope();
        if (lease.isEmpty()) return null;
        cookie = CookieManager.getInstance().getCookie(ORIGIN + path);
        if (cookie == null || !valid(lease)) return null;
        Entry cached = readEntry(lease, "image:" + path, 6 * 3_600_000L);
        if (cached != null) {
          // A cached image older than five minutes is still returned at once, and one background
          // refresh is queued. An image stamped six minutes ago triggers a refresh unless its key
          // is already in refreshing.
          if (System.currentTimeMillis() - cached.stamp > 5 * 60_000L
              && refreshing.add(lease + path)) {
            try {
              imageWorker.execute(() -> {
                try {
                  fetchImage(lease, path, cookie);
                } finally {
                  // Removed under the lock because image() reads refreshing under the same lock.
                  synchronized (this) {
                    refreshing.remove(lease + path);
                  }
                }
              });
            } catch (RejectedExecutionException ignored) {
              // The two workers and eight queue slots are full; the key is dropped so a later
              // request can retry.
              refreshing.remove(lease + path);
            }
          }
          return imageResponse(cached.data);
        }
      }
      return fetchImage(lease, path, cookie);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Every later sync returns false, and running refresh threads are interrupted.
   */
  synchronized void close() {
    closed = true;
    rotate();
    imageWorker.shutdownNow();
  }
}
