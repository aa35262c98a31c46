package com.syrilin.socialbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void showsTheSiteWithBridgeAndClient() {
        WebView web = Env.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("YZNative"));
        assertNotNull(shadowOf(web).getWebViewClient());
    }
}
