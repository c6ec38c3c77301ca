/*
 * Starts a stub server on port 8089, the port of the default base URL in ProxyClientConfig, then
 * runs this class's single test through JUnit under the Robolectric runner and exits with 0 only
 * if it passed. The test launches the app's launcher intent as SplashActivity. For up to three
 * screens, it idles the main looper until that screen starts another activity, prints the visible
 * texts of the screen's view tree, and builds the started activity next.
 */
package com.pritalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritalia.stubserver.StubServer;
import com.pritalia.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: starts the stub server, then the app from its launcher activity under
 * Robolectric, follows the screens that it opens and prints the texts that each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Set before the Robolectric runner starts, so it instruments the framework jars at run
        // time instead of using pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = StubServer.start(8089);
        // The server is stopped before System.exit, whether or not the test passed.
        boolean ok = JUnitCore.runClasses(AppStart.class).wasSuccessful();
        server.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                .setup().get();
        // Stops after three screens, or earlier when a screen starts no activity within the wait
        // below.
        for (int screen = 0; screen < 3 && activity != null; screen++) {
            Intent next = null;
            // Up to 250 rounds of idling the looper with 20 ms sleeps, about 5 seconds, which
            // gives background work time to post the next start.
            for (int i = 0; i < 250 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) Thread.sleep(20);
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            // The started intent's component names the activity class, which is built with that
            // same intent.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void print(View view) {
        // An invisible view is skipped with its whole subtree; texts print depth first, and empty
        // ones are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
