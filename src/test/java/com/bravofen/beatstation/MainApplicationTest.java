/*
 * Tests of app-wide display scaling and of the weak lifecycle-callback wrapper. DisplayScaler
 * keeps its base density and font scale in static fields. Each test instance captures them when it
 * is built, and the @After hook writes them back, so one test's scaling cannot leak into the next.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import app.core.DisplayScaler;
import app.lifecycle.WeakLifecycleCallbacks;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MainApplicationTest extends AppTestBase {

    /**
     * Captured per test, since JUnit builds a new instance for every test method.
     */
    final float base = DisplayScaler.baseDensity;
    final float font = DisplayScaler.fontScale;

    @After
    public void restoreScale() {
        DisplayScaler.baseDensity = base;
        DisplayScaler.fontScale = font;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-xhdpi")
    public void startScalesDensityFromScreenWidth() throws Exception {
        // A 480dp-wide xhdpi screen is 960 px wide. The scaled density of 2.67 gives densityDpi
        // 2.67 × 160 = 427.2, held as 427.
        DisplayMetrics d = Start.launch().getResources().getDisplayMetrics();
        assertEquals(960, d.widthPixels);
        assertEquals(2.67f, d.density, 0f);
        assertEquals(2.67f, d.scaledDensity, 0f);
        assertEquals(427, d.densityDpi);
    }

    @Test
    public void fontScaleChangeIsFollowed() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration c = new Configuration(app.getResources().getConfiguration());
        // Reapplies the unchanged configuration, so the copy c and the resources agree before
        // onCreate reads them.
        app.getResources().updateConfiguration(c, null);
        // Zeroing the base density makes onCreate compute it again from the current screen instead
        // of keeping an earlier value.
        DisplayScaler.baseDensity = 0;
        app.onCreate();
        DisplayMetrics d = app.getResources().getDisplayMetrics();
        assertEquals(0.89f, d.density, 0f);
        c.fontScale = 1.5f;
        app.getResources().updateConfiguration(c, null);
        // Only the font scale changes: density stays 0.89, while scaledDensity becomes 1.5 × 0.89
        // = 1.335.
        app.onConfigurationChanged(c);
        DisplayScaler.applyDensity(null, "width");
        assertEquals(0.89f, d.density, 0f);
        assertEquals(1.5f * 0.89f, d.scaledDensity, 1e-5f);
    }

    @Test
    public void weakCallbacksForwardThenUnregister() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        // A dynamic proxy records every callback name. It throws on onActivityResumed to show that
        // one failing callback does not stop the later ones from arriving.
        ActivityLifecycleCallbacks cb = (ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityLifecycleCallbacks.class}, (p, m, a) -> {
                    got.add(m.getName());
                    if (m.getName().equals("onActivityResumed")) throw new IllegalStateException();
                    return null;
                });
        WeakLifecycleCallbacks w = new WeakLifecycleCallbacks(app, cb);
        app.registerActivityLifecycleCallbacks(w);
        // Drives one activity through its whole life; the expected list holds exactly these six
        // events, in this order.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(List.of("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
                "onActivityStopped", "onActivityDestroyed"), got);
        // Clearing the held reference leaves the wrapper with no target. The next lifecycle event
        // must then make it unregister itself from the application.
        w.callbacksRef.clear();
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(w.unregistered);
        // The registration list is private to Application, so it is read by reflection to prove
        // the wrapper is gone.
        Field f = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        f.setAccessible(true);
        assertFalse(((List<?>) f.get(app)).contains(w));
    }
}
