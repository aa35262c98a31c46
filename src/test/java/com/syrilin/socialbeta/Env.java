package com.syrilin.socialbeta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The stand-ins up, a signed-in session, and waiting on the app's background work. */
final class Env {
    private Env() {}

    static StandInServer server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return StandInServer.up();
    }

    /** A new session cookie, as the site's sign-in sets it; returns its value. */
    static String signIn() {
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        CookieManager.getInstance().setCookie("https://app.example", "yz_session=" + session);
        CookieManager.getInstance().setCookie("https://social.example", "yz_session=" + session);
        return session;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A request of the page for a path of the site, as the app's WebViewClient answers it. */
    static WebResourceResponse load(Activity activity, String path) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://app.example" + path);
    }

    /** Calls the page's bridge as the WebView would. */
    static Object call(Activity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("YZNative");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
