/*
 * Runs the whole app under Robolectric and prints the first real screen. launch() is shared with
 * other tests: it grants permissions, starts the launcher, and polls until the launcher asks for
 * another activity. It then builds MainActivity from exactly that intent. start() walks the
 * content view tree through print(), and main() runs the same test from a plain JVM.
 */
package com.bravofen.beatstation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the Android host. It creates MainApplication, launches the launcher
 * activity with the permissions granted as a user grants them, lets the loading thread run, follows
 * the hand-over to MainActivity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test in Start passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches the app and returns its main screen once the launcher hands over. */
    public static MainActivity launch() throws InterruptedException {
        // These are granted before the launcher is created, so permission checks made during its
        // setup already see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Intent next = null;
        // Polls at most 500 times, 10 ms apart, for about 5 s in all. Idling the main looper runs
        // whatever the loading thread posted back, including the start of the next activity. If
        // nothing starts in time, next stays null and buildActivity gets a null intent.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // setup() drives MainActivity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void start() throws InterruptedException {
        MainActivity main = launch();
        System.out.println("Main screen: " + main.titleView.getText());
        print(main.findViewById(R.id.content_layout));
    }

    /**
     * A hidden view skips its whole subtree. TextView is checked first, so an empty TextView
     * prints nothing and is not searched further.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A visible TextView with text needs an id, since getResourceEntryName throws
            // Resources.NotFoundException for one without.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof PadButton) {
            System.out.println("  pad: " + ((PadButton) view).label);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
