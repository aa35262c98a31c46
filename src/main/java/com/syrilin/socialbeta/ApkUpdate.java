/*
 * Checks a signed update policy on a server and, when it names a version code newer than the
 * installed app, shows a dialog that cannot be dismissed and that downloads, verifies and installs
 * the new APK. check() runs readPolicy() on a worker thread, then stores a newer result in policy
 * and calls show(). The dialog button calls start(), which re-reads the policy, runs download() on
 * a worker thread and passes the verified file to install(). Worker threads touch UI fields only
 * through runOnUiThread. The volatile closed flag set by close() stops pending callbacks and the
 * download loop.
 */
package com.syrilin.socialbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApkUpdate {
  /**
   * Each request path is appended to this origin; connection() turns off redirects, so a redirect
   * reply fails the callers' 200 checks instead of being followed.
   */
  private static final String BASE = "https://updates.example";
  /**
   * Upper bound on the signed APK size: 80 << 20 = 83,886,080 bytes (80 MiB).
   */
  private static final long MAX = 80L << 20;
  // SHA-256 of the only certificate allowed to sign the update APK.
  private static final String CERT = "4db6eaa73acedd49d7137f93abca87cb2178b0175c199a3fddf530dd350c1902";

  /**
   * Holds the three values covered by the policy signature, in the same order header() writes
   * them.
   */
  static final class Policy {
    final long version;
    final long size;
    final String hash;
    Policy(long version, long size, String hash) {
      this.version = version; this.size = size; this.hash = hash;
    }
  }

  private final Activity activity;
  /**
   * Version code read once at construction; 0 when the package lookup fails, and check() then
   * never starts a request.
   */
  private final long installed;
  private boolean checking;
  /**
   * Starts at -120,000 ms so the first check() passes the 60-second throttle even just after boot:
   * elapsedRealtime() minus -120,000 is at least 120,000.
   */
  private long lastCheck = -120_000;
  /**
   * Set only to non-null values once a newer signed policy is accepted, so it stops further checks
   * and keeps blocked() true.
   */
  private Policy policy;
  /**
   * APK that passed every download() check; start() installs it again without downloading while
   * the file still exists.
   */
  private File verified;
  private AlertDialog gate;
  private ProgressBar progress;
  private TextView status;
  private boolean downloading;
  /**
   * Volatile because the download loop reads it on a worker thread while close() writes it on
   * another thread.
   */
  private volatile boolean closed;

  ApkUpdate(Activity activity) {
    this.activity = activity;
    this.installed = installedCode(activity);
  }

  /**
   * Returns 0 when the app's own package cannot be found.
   */
  static long installedCode(Context context) {
    try {
      return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * Uses the long version code on API 28 and up, and the int versionCode below that.
   */
  private static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Connect timeout is 9 s and read timeout is 15 s, and caching is off so each check reaches the
   * server. Callers must disconnect the returned connection.
   */
  private static HttpsURLConnection connection(String path) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection)
      new URL(BASE + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(9000);
    connection.setReadTimeout(15000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  // Payload covered by the policy signature.
  static byte[] header(long version, long size, String hash) {
    // Example: version 20, size 2048 gives "YZ-APK-1\n20\n2048\n" + hash + "\n" in ASCII. The
    // server must sign exactly these bytes.
    return ("YZ-APK-1\n" + version + '\n' + size + '\n' + hash + '\n')
      .getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Returns a Policy only when the JSON fields pass the range checks and the RSA signature
   * verifies. Any failure throws, and both callers treat that as no usable update.
   */
  private Policy readPolicy() throws Exception {
    HttpsURLConnection connection = connection("/api/v1/android-update");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("policy response");
      // The reply body is capped at 8 << 10 = 8192 bytes before parsing.
      JSONObject policyJson = new JSONObject(new String(
        BundleVerifier.readBound(connection.getInputStream(), 8 << 10),
        StandardCharsets.UTF_8)).getJSONObject("data");
      long version = policyJson.getLong("versionCode");
      long size = policyJson.getLong("size");
      String sha256 = policyJson.getString("sha256");
      // Example: version 15, size 1023, or a hash with uppercase hex digits is rejected, because
      // the pattern allows only 64 lowercase hex characters.
      if (policyJson.getInt("protocol") != 1 || version < 16 || version > 2_100_000_000L
          || size < 1024 || size > MAX || !sha256.matches("[a-f0-9]{64}")) {
        throw new IOException("policy metadata");
      }
      // The verification key is an X.509 DER public key read from app assets, capped at 2048
      // bytes.
      byte[] publicKey = BundleVerifier.readBound(
        activity.getAssets().open("live-update-public.der"), 2048);
      Signature rsa = Signature.getInstance("SHA256withRSA");
      rsa.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(publicKey)));
      rsa.update(header(version, size, sha256));
      if (!rsa.verify(Base64.decode(policyJson.getString("signature"), Base64.DEFAULT))) {
        throw new GeneralSecurityException("policy signature");
      }
      return new Policy(version, size, sha256);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Skips the check when the object is closed, a check is running, the installed code is unknown,
   * a policy is already accepted, or less than 60 s have passed. lastCheck is set before the
   * request, so a failed request still counts toward the throttle.
   */
  void check() {
    if (closed || checking || installed <= 0 || policy != null
        || SystemClock.elapsedRealtime() - lastCheck < 60_000) return;
    checking = true;
    lastCheck = SystemClock.elapsedRealtime();
    new Thread(() -> {
      Policy latest = null;
      // Network, parse and signature errors are swallowed; result stays null and the UI callback
      // only clears checking.
      try { latest = readPolicy(); } catch (Exception ignored) { }
      Policy result = latest;
      activity.runOnUiThread(() -> {
        checking = false;
        // Checked again on the UI thread because close() may run while the request is in flight.
        if (closed || result == null || result.version <= installed) return;
        policy = result;
        show();
      });
    }, "yz-apk-policy").start();
  }

  boolean blocked() { return policy != null; }

  /**
   * Converts dp to pixels with rounding; example: density 2.625 gives dp(24) = round(63.0) = 63.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * The gate check stops a second dialog from opening. The dialog cannot be cancelled by back or
   * an outside touch.
   */
  private void show() {
    if (closed || activity.isFinishing() || activity.isDestroyed() || gate != null) return;
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(28), dp(24), dp(20));
    layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    GradientDrawable background = new GradientDrawable(
      GradientDrawable.Orientation.TL_BR, new int[] { 0xff40245e, 0xff21152f });
    background.setCornerRadius(dp(24));
    layout.setBackground(background);
    TextView title = new TextView(activity);
    title.setText("\u0648\u0627\u06cc\u200c\u0632\u062f \u062a\u0627\u0632\u0647\u200c\u062a\u0631 \u0634\u062f\u0647! \u2728");
    title.setTextColor(0xffffffff);
    title.setTextSize(24);
    layout.addView(title);
    status = new TextView(activity);
    status.setText("\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f V" + policy.version + " \u0622\u0645\u0627\u062f\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u060c "
      + "\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u06a9\u0646. \u062d\u0633\u0627\u0628 \u0648 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062a\u0648 \u0645\u062d\u0641\u0648\u0638 \u0645\u06cc\u200c\u0645\u0627\u0646\u0646\u062f.");
    status.setTextColor(0xffe8d8fa);
    status.setTextSize(16);
    status.setPadding(0, dp(16), 0, dp(16));
    layout.addView(status);
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setVisibility(View.GONE);
    layout.addView(progress);
    gate = new AlertDialog.Builder(activity).setView(layout).setCancelable(false)
      .setPositiveButton("\u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u06a9\u0646", null).create();
    gate.setCanceledOnTouchOutside(false);
    gate.show();
    // The listener is attached after show(), because getButton() returns the button only once the
    // dialog is shown. Replacing the click listener also keeps the dialog from dismissing when the
    // button is pressed.
    gate.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> start());
  }

  /**
   * No-op until show() has created the status view.
   */
  private void message(String value) { if (status != null) status.setText(value); }

  private void button(boolean enabled, String value) {
    if (gate == null) return;
    Button positive = gate.getButton(AlertDialog.BUTTON_POSITIVE);
    positive.setEnabled(enabled);
    positive.setText(value);
  }

  /**
   * downloading guards against a second press starting another worker. A file already verified is
   * installed directly.
   */
  private void start() {
    if (closed || downloading || policy == null) return;
    if (verified != null && verified.isFile()) { install(); return; }
    downloading = true;
    button(false, "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026");
    progress.setVisibility(View.VISIBLE);
    progress.setProgress(0);
    message("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0648\u0627\u06cc\u200c\u0632\u062f\u2026");
    Policy target = policy;
    new Thread(() -> {
      Policy stable = target;
      try {
        Policy latest = readPolicy();
        // A failed re-read or an older reply keeps the version first shown; only an equal or newer
        // signed policy replaces it.
        if (latest.version >= stable.version) stable = latest;
      } catch (Exception ignored) { }
      final Policy latest = stable;
      File file = null;
      try {
        // Publishes the chosen policy before the download so the field matches what is being
        // fetched.
        activity.runOnUiThread(() -> { if (!closed) policy = latest; });
        file = download(stable);
        File ready = file;
        activity.runOnUiThread(() -> {
          downloading = false;
          // When closed mid-download, the verified file is deleted instead of being kept or
          // installed.
          if (closed) { ready.delete(); return; }
          verified = ready;
          button(true, "\u0646\u0635\u0628 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f");
          message("\u0641\u0627\u06cc\u0644 \u0648 \u0627\u0645\u0636\u0627 \u062a\u0623\u06cc\u06cc\u062f \u0634\u062f\u0646\u062f.");
          install();
        });
      } catch (Exception e) {
        // download() deletes its own partial output when it fails; this deletes a file it had
        // already returned.
        if (file != null) file.delete();
        activity.runOnUiThread(() -> {
          downloading = false;
          if (closed) return;
          button(true, "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647");
          message("\u062f\u0631\u06cc\u0627\u0641\u062a \u06cc\u0627 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f. \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.");
        });
      }
    }, "yz-apk-download").start();
  }

  /**
   * Returns the APK only after size, SHA-256, package name, version code and single signer
   * certificate all match. On any throw, output is deleted and the error is rethrown.
   */
  private File download(Policy target) throws Exception {
    File directory = new File(activity.getCacheDir(), "yz-apk-updates");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("storage");
    File[] old = directory.listFiles();
    // Removes cached files older than 24 * 3,600,000 = 86,400,000 ms, for example leftovers from
    // earlier interrupted runs.
    if (old != null) for (File candidate : old) if (candidate.isFile()
        && System.currentTimeMillis() - candidate.lastModified() > 24 * 3_600_000L)
      candidate.delete();
    File output = File.createTempFile("update-", ".apk", directory);
    // Requires twice the APK size plus 5 MiB; example: a 40 MiB APK needs 85 MiB usable.
    if (directory.getUsableSpace() < target.size * 2 + (5L << 20)) {
      output.delete();
      throw new IOException("space");
    }
    HttpsURLConnection connection = connection("/download/app.apk");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("APK response");
      long declaredSize = connection.getContentLengthLong();
      // A missing Content-Length (-1) is allowed; the loop and the final total check still enforce
      // the exact size.
      if (declaredSize >= 0 && declaredSize != target.size) throw new IOException("size");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = connection.getInputStream();
           FileOutputStream stream = new FileOutputStream(output)) {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int lastPercent = -1;
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops on close() or as soon as the bytes exceed the signed size, before writing the
          // extra chunk.
          if (closed || (total += read) > target.size) throw new IOException("cancel/size");
          stream.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Posts to the UI only when the whole percent changes, so a run posts at most 101
          // updates.
          int percent = (int) (total * 100 / target.size);
          if (percent != lastPercent) {
            lastPercent = percent;
            activity.runOnUiThread(() -> {
              if (!closed && progress != null) progress.setProgress(percent);
            });
          }
        }
        // Flushes the file to disk before the final size and hash comparison.
        stream.getFD().sync();
        if (total != target.size
            || !BundleVerifier.hex(digest.digest()).equals(target.hash)) {
          throw new GeneralSecurityException("APK hash");
        }
      }
      PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
        output.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
      // The archive must be this app, match the signed version code exactly and still be newer
      // than the installed code.
      if (archive == null || !activity.getPackageName().equals(archive.packageName)
          || code(archive) != target.version || code(archive) <= installed) {
        throw new GeneralSecurityException("APK package/version");
      }
      android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners()
        : archive.signatures;
      // Requires exactly one signer whose certificate SHA-256 matches CERT.
      if (signatures == null || signatures.length != 1 || !CERT.equals(BundleVerifier.hex(
          MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())))) {
        throw new GeneralSecurityException("APK signer");
      }
      return output;
    } catch (Throwable e) {
      output.delete();
      throw e;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Without install permission, this opens the system setting for this package and returns. The
   * user presses the button again, and start() comes back here with the same verified file.
   */
  private void install() {
    if (closed || verified == null) return;
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        message("\u0628\u0631\u0627\u06cc \u0646\u0635\u0628\u060c \u0627\u062c\u0627\u0632\u0647 \u0646\u0635\u0628 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0632 \u0648\u0627\u06cc\u200c\u0632\u062f \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646 \u0648 \u0633\u067e\u0633 \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u06a9\u0645\u0647 \u0646\u0635\u0628 \u0631\u0627 \u0628\u0632\u0646.");
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      // The FileProvider authority is the package name plus ".apkupdate"; the URI is also set as
      // ClipData.
      Uri uri = FileProvider.getUriForFile(activity,
        activity.getPackageName() + ".apkupdate", verified);
      Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      install.setClipData(ClipData.newRawUri("YZ update", uri));
      activity.startActivity(install);
      message("\u0646\u0635\u0628 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0631\u0627 \u062f\u0631 \u067e\u0646\u062c\u0631\u0647 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646.");
    } catch (RuntimeException e) {
      message("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0646\u0635\u0628\u200c\u06a9\u0646\u0646\u062f\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.");
    }
  }

  /**
   * Running threads are not interrupted; they stop at their next closed check, and the download
   * loop checks it on each chunk.
   */
  void close() {
    closed = true;
    if (gate != null) { gate.dismiss(); gate = null; }
  }
}
