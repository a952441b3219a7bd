/*
 * Drives one real startup path against the stub server and prints where it leads. launch is static
 * and public, so it can also be called on its own with chosen extras.
 */
package co.kr.tordeno.cafelunb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import shared.stamp.app.core.PayRequestCodes;
import stubs.server.StubServer;

/**
 * The app's start in its host here, Robolectric (not a test: run it as the README says). It starts
 * the stub server, installs the package with a signing certificate, launches the launcher activity,
 * runs the main looper until the splash screen routes, and prints the screen it reached and the URL
 * each of its web views loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server has to be running before the launch, since it listens at the same baseUrl
        // that the app reads.
        StubServer.start(PayRequestCodes.baseUrl);
        // launch returns only after the splash screen has started another activity, and that
        // Intent names the screen to build.
        Intent next = shadowOf(launch(null)).getNextStartedActivity();
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the same Intent, so the screen sees the extras that the splash screen set.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        printWebViews(screen.getWindow().getDecorView());
    }

    /**
     * Installs the package as an installer would, with a signing certificate, launches the launcher
     * activity with the given extras and returns it once it has routed.
     */
    public static Activity launch(Bundle extras) throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        // Written into the package manager's mutable PackageInfo, so signature lookups for this
        // package return a certificate.
        info.signatures = new Signature[]{new Signature("cafelunb-release-certificate".getBytes())};

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        if (extras != null) {
            // Added to the launcher Intent, so the splash screen finds them through getIntent.
            launcher.putExtras(extras);
        }
        Class<? extends Activity> splash = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(splash, launcher).setup().get();

        // Polls up to 100 times. Each round sleeps 50 ms of real time so background threads can
        // progress, then runs the main looper 100 ms ahead. It gives up after about 5 s of wall
        // time and 10 s of looper time.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A route must have happened, because otherwise the caller would get an activity with no
        // next screen.
        if (shadowOf(activity).peekNextStartedActivity() == null) {
            throw new IllegalStateException("the splash screen did not route");
        }
        return activity;
    }

    /**
     * Walks the view tree depth first, printing each WebView's id name and the last URL it loaded.
     */
    static void printWebViews(View view) {
        if (view instanceof WebView) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
