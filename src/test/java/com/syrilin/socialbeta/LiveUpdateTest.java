package com.syrilin.socialbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    private static final long BASELINE = 1796728185L;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private File root;

    @Before public void start() throws Exception {
        server = Env.server();
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yz-live-v4");
    }

    /** Publishes a bundle whose index.html says the text, and returns a started app. */
    private ActivityController<MainActivity> publish(long version, String text) throws Exception {
        File site = folder.newFolder();
        for (String name : BundleVerifier.REQUIRED) {
            File file = new File(site, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (name.equals("index.html") ? text : name).getBytes(StandardCharsets.UTF_8));
        }
        server.bundle(site, version);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String index(Activity activity) throws Exception {
        return new String(Env.load(activity, "/").getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits for the app's background update work to end, and sees that it staged a bundle. */
    private void staged(ActivityController<MainActivity> app) throws Exception {
        ((ExecutorService) Env.field(app.get(), "worker")).submit(() -> {}).get(20, TimeUnit.SECONDS);
        assertTrue(new File(root, "staged").isDirectory());
    }

    private ActivityController<MainActivity> stageAndRestart(ActivityController<MainActivity> app) throws Exception {
        Env.call(app.get(), "liveAllowAuto");
        staged(app);
        app.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test public void bundleIsStagedTriedAndKeptWhenHealthy() throws Exception {
        ActivityController<MainActivity> app = stageAndRestart(publish(BASELINE + 1, "<p>one</p>"));
        assertEquals("<p>one</p>", index(app.get()));
        Env.call(app.get(), "liveHealthy");
        assertTrue(new File(root, "good").isDirectory());
        assertFalse(new File(root, "staged").exists());
    }

    @Test public void failedOrDeadTrialFallsBackToTheLastGoodLayer() throws Exception {
        ActivityController<MainActivity> app = stageAndRestart(publish(BASELINE + 10, "<p>good</p>"));
        Env.call(app.get(), "liveHealthy");
        // Allowed now: the next start stages the new version by itself.
        app.pause().stop().destroy();
        app = publish(BASELINE + 11, "<p>broken</p>");
        staged(app);
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("<p>broken</p>", index(app.get()));
        WebView web = Env.web(app.get());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "https://app.example/");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("<p>good</p>", index(app.get()));
        // A version already seen is not offered again; a trial whose process died is discarded.
        LiveUpdate live = Env.field(app.get(), "live");
        assertNull(live.check());
        app = publish(BASELINE + 12, "<p>dead</p>");
        staged(app);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("<p>good</p>", index(app.get()));
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (String name : names) { output.putNextEntry(new ZipEntry(name)); output.write(1); output.closeEntry(); }
        }
        return bytes.toByteArray();
    }

    private void verify(byte[] archive, long size, String sha) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), archive);
        BundleVerifier.verifyZip(file, size, sha);
    }

    private static String sha(byte[] archive) throws Exception {
        return BundleVerifier.hex(MessageDigest.getInstance("SHA-256").digest(archive));
    }

    @Test public void bundleVerifierRefusesBadArchivesAndSignatures() throws Exception {
        String[] required = BundleVerifier.REQUIRED.toArray(new String[0]);
        byte[] good = zip(required);
        verify(good, good.length, sha(good));
        assertThrows(IOException.class, () -> verify(good, good.length + 1, sha(good)));
        assertThrows(GeneralSecurityException.class, () -> verify(good, good.length, "0".repeat(64)));
        String[] extra = Arrays.copyOf(required, required.length + 1);
        extra[required.length] = "evil.js";
        byte[] unknown = zip(extra);
        extra[required.length] = "indey.html";
        // The extra entry renamed in place to a second index.html.
        byte[] duplicate = new String(zip(extra), StandardCharsets.ISO_8859_1).replace("indey.html", "index.html")
            .getBytes(StandardCharsets.ISO_8859_1);
        for (byte[] bad : new byte[][] { unknown, duplicate, zip(Arrays.copyOf(required, required.length - 1)) }) {
            assertThrows(IOException.class, () -> verify(bad, bad.length, sha(bad)));
        }
        PrivateKey signer = server.signer;
        server.signer = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        try {
            publish(BASELINE + 20, "<p>forged</p>");
        } finally {
            server.signer = signer;
        }
        assertThrows(GeneralSecurityException.class, () -> new LiveUpdate(RuntimeEnvironment.getApplication()).check());
    }
}
