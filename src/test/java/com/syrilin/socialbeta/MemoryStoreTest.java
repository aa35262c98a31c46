package com.syrilin.socialbeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MemoryStoreTest {
    private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3 };
    private StandInServer server;
    private String session;
    private Activity activity;

    @Before public void start() throws Exception {
        server = Env.server();
        session = Env.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void responseReadsBackUntilTheSessionChanges() throws Exception {
        String lease = (String) Env.call(activity, "scope");
        Env.call(activity, "write", lease, "/stories", "{\"items\":[1]}");
        Env.call(activity, "write", lease, "/admin/secrets", "{}");
        assertEquals("{\"items\":[1]}", Env.call(activity, "read", lease, "/stories"));
        assertEquals("", Env.call(activity, "read", lease, "/admin/secrets"));
        Env.signIn();
        assertEquals("", Env.call(activity, "read", lease, "/stories"));
        String next = (String) Env.call(activity, "scope");
        assertNotEquals(lease, next);
        assertEquals("", Env.call(activity, "read", next, "/stories"));
    }

    @Test public void imageIsFetchedOnceThenServedFromTheCache() throws Exception {
        String path = "/api/v1/avatars/" + UUID.randomUUID();
        server.image(path, JPEG);
        for (int i = 0; i < 2; i++) assertArrayEquals(JPEG, Env.load(activity, path).getData().readAllBytes());
        assertEquals(1, server.hits("app.example", path));
    }

    @Test public void nonJpegIsRefusedAnd401EndsTheStore() throws Exception {
        String path = "/api/v1/stories/" + UUID.randomUUID() + "/image";
        server.image(path, "<html>".getBytes());
        assertNull(Env.load(activity, path));
        String lease = (String) Env.call(activity, "scope");
        Env.call(activity, "write", lease, "/auth/me", "{\"me\":1}");
        server.signOut(session);
        assertEquals(401, Env.load(activity, path).getStatusCode());
        assertEquals("", Env.call(activity, "read", Env.call(activity, "scope"), "/auth/me"));
    }
}
