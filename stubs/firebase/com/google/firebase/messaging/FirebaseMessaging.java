// Stand-in for Firebase Cloud Messaging's client: the push token is made on this device, once per
// process, and handed out as a completed Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;
    private boolean autoInit;

    private FirebaseMessaging() {
        byte[] raw = new byte[48];
        new SecureRandom().nextBytes(raw);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public boolean isAutoInitEnabled() { return autoInit; }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public Task<String> getToken() { return Tasks.forResult(token); }
}
