package app.lorsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start command (README): starts the app as Android does, from the manifest's launcher entry, with
// the config server stand-in serving the folder -Dconfig names (default stubs/app-config), and prints
// what the screen shows. The test command leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ConfigServer server = new ConfigServer(System.getProperty("config", "stubs/app-config"));
        try {
            Activity activity = start();
            System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.wvPage)).getLastLoadedUrl());
            boolean shown = activity.findViewById(R.id.linearLayoutMenu).getVisibility() == View.VISIBLE;
            System.out.println("bottom menu: " + (shown ? "shown" : "gone"));
        } finally {
            server.stop();
        }
    }

    // starts the launcher activity and runs the main looper until the config answer is handled
    static Activity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        WebView webView = activity.findViewById(R.id.wvPage);
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
