package com.syrilin.socialbeta;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private StandInServer server;

    @Before public void start() throws Exception { server = Env.server(); }

    /** Starts the app and waits for its policy check to end. */
    private MainActivity started() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApkUpdate apk = Env.field(activity, "apk");
        Env.until(() -> { try { return !(Boolean) Env.field(apk, "checking"); } catch (Exception e) { return false; } });
        return activity;
    }

    @Test public void newerPolicyGatesTheAppAndARefusedDownloadOffersARetry() throws Exception {
        server.apk(new byte[4096], 40);
        MainActivity activity = started();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        ApkUpdate apk = Env.field(activity, "apk");
        TextView status = Env.field(apk, "status");
        assertTrue(status.getText().toString().contains("V40"));
        WebView web = Env.web(activity);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/x"));
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.until(() -> "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647".equals(
            gate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
    }

    @Test public void policyNotNewerOrSignedByAnotherKeyGatesNothing() throws Exception {
        server.apk(new byte[4096], 30);
        started();
        assertNull(ShadowDialog.getLatestDialog());
        PrivateKey signer = server.signer;
        server.signer = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        try {
            server.apk(new byte[4096], 40);
        } finally {
            server.signer = signer;
        }
        started();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
