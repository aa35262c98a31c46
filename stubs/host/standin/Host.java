// The start command's host part, standing in for a device: starts the stand-ins (servers,
// keystore), then the app in Robolectric, and prints what the screen shows. It asserts nothing.
// Run: mvn test -Dtest=Host [-Dapk=FILE -DapkVersion=CODE]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrilin.socialbeta.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test public void run() throws Exception {
        StandInServer server = StandInServer.up();
        String apk = System.getProperty("apk");
        if (apk != null) server.apk(Files.readAllBytes(Paths.get(apk)), Long.parseLong(System.getProperty("apkVersion")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        // The APK policy is fetched in the background; its gate, if any, comes within seconds.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog gate = ShadowDialog.getLatestDialog();
        if (gate != null) print(gate.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println("Gate: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
