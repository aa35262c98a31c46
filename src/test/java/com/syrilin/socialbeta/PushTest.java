package com.syrilin.socialbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;
    private String session;
    private AuraService service;
    private NotificationManager manager;

    @Before public void signIn() throws Exception {
        server = Env.server();
        session = Env.signIn();
        service = Robolectric.setupService(AuraService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    private void register() throws Exception {
        Env.until(() -> { service.onNewToken("new"); return AuraClient.bound(service); });
    }

    /** FCM's part: hands each message that the server sent to this device to the service. */
    private void deliver() {
        for (Map<String, String> data : server.take(FirebaseMessaging.getInstance().getToken().getResult())) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
            service.onMessageReceived(new RemoteMessage(bundle));
        }
    }

    private boolean test() throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        AuraClient.test(service, result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test public void registrationIsStoredAndA401DropsIt() throws Exception {
        register();
        assertTrue(AuraClient.uuid(AuraClient.prefs(service).getString("binding", "")));
        server.signOut(session);
        Env.until(() -> { service.onNewToken("new"); return AuraClient.prefs(service).getString("binding", "").isEmpty(); });
    }

    @Test public void malformedCookieOrNoPermissionRegistersNothing() throws Exception {
        register();
        CookieManager.getInstance().setCookie("https://social.example", "yz_session=short");
        assertFalse(test());
        assertEquals("", AuraClient.prefs(service).getString("binding", ""));
        Env.signIn();
        shadowOf(service.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(test());
        assertEquals("", AuraClient.prefs(service).getString("binding", ""));
    }

    @Test public void eventIsShownOnceAndOpensTheAppThere() throws Exception {
        register();
        String event = server.event(session, "story_like", "Sara liked it", "Your story got a heart");
        deliver();
        Notification shown = shadowOf(manager).getNotification("aura:" + event, 1);
        assertEquals("Sara liked it", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your story got a heart", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://app.example/?aura=" + event,
            shadowOf(Env.web(Robolectric.buildActivity(MainActivity.class, open).setup().get())).getLastLoadedUrl());
        manager.cancelAll();
        Bundle again = new Bundle();
        again.putString("yz", "aura1"); again.putString("kind", "story_like");
        again.putString("event", event); again.putString("binding", open.getStringExtra("binding"));
        service.onMessageReceived(new RemoteMessage(again));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void failedPreviewShowsTemplateAndUnknownKindNothing() throws Exception {
        register();
        // A preview over the client's 8 KiB bound fails while it is read.
        String event = server.event(session, "follow", "Long", "x".repeat(9000));
        server.event(session, "no_such_kind", "Hidden", "Hidden");
        deliver();
        assertEquals(AuraNotice.template("follow")[1],
            shadowOf(manager).getNotification("aura:" + event, 1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test public void testNotificationAnswersThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.call(activity, "auraTest");
        Env.until(() -> "window.yzAuraTest&&window.yzAuraTest(true)".equals(
            shadowOf(Env.web(activity)).getLastEvaluatedJavascript()));
    }
}
