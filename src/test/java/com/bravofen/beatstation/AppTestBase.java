/*
 * Resets the static singletons and engine listeners before each test and stops playback after it.
 * waitFor lets a test wait on work posted to the main looper.
 */
package com.bravofen.beatstation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.PurchaseManager;
import app.core.SongsetManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared set-up of the tests: each test starts from a fresh app, as after a new install, on the one
 * engine the JVM has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshApp() {
        SongsetManager.instance = null;
        PurchaseManager.instance = null;
        TAudioInterface.listeners.clear();
    }

    @After
    public void stopEngine() {
        TAudioInterface.stopPlayback();
        // The result of the wait is ignored, so a slow stop does not fail the test.
        waitFor(() -> !TAudioInterface.isEnginePlaying());
    }

    /** Runs the main looper until the condition holds or two seconds pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 200 rounds of a 10 ms sleep plus a looper drain make the two-second limit. The condition
        // is checked first, so one that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
