/*
 * Unit tests for library-level helpers bundled with the app. They cover a Custom Tabs service
 * proxy driven over a fake Binder, a cached sign-in account read from shared preferences, a work
 * runnable that hands its spec to a scheduler, and an ad request builder. They also cover checks
 * and mappings in CryptoUtils and byte and capacity helpers in DisplayScaler. Tests that set
 * static state, such as singleton instances or registries, clear it afterwards so other tests
 * start clean. fails() turns an outcome into a comparable string, and params() builds key
 * parameters for CryptoUtils.createKey.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.customtabs.ICustomTabsCallback;

import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import app.core.*;
import app.lifecycle.*;

import com.android.billingclient.api.BillingResult;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.query.AdInfo;
import com.google.android.gms.internal.ads.zzbdg;

import customtabs.CustomTabsService.CustomTabsServiceStub.CustomTabsServiceProxy;

import java.security.GeneralSecurityException;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import signin.SignInAccountCache;
import work.WorkEnqueueRunnable;
import work.b_2;

public class LibraryPartsTest extends AppTestBase {

    /**
     * Robolectric's application context, used here for preferences, secure settings and the ad
     * builder.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void customTabsProxyTransactsOverBinder() throws Exception {
        ICustomTabsCallback.Stub callback = new ICustomTabsCallback.Stub() {
            public void onNavigationEvent(int e, Bundle b) {}
            public void extraCallback(String s, Bundle b) {}
            public void onMessageChannelReady(Bundle b) {}
            public void onPostMessage(String s, Bundle b) {}
            public void onRelationshipValidationResult(int r, Uri u, boolean v, Bundle b) {}
            public Bundle extraCallbackWithResult(String s, Bundle b) { return null; }
        };
        List<Object> seen = new ArrayList<>();
        // Stands in for the remote service. It checks the interface token, reads a long for code 2
        // and a binder otherwise, and records both. It replies with a SecurityException when the
        // argument is 7; otherwise it replies with 1 for code 3 and 0 for other codes.
        Binder remote = new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                Object arg = code == 2 ? (Object) data.readLong() : data.readStrongBinder();
                seen.add(code);
                seen.add(arg);
                if (Long.valueOf(7).equals(arg)) {
                    reply.writeException(new SecurityException("denied"));
                    return true;
                }
                reply.writeNoException();
                reply.writeInt(code == 3 ? 1 : 0);
                return true;
            }
        };
        CustomTabsServiceProxy proxy = new CustomTabsServiceProxy(remote);
        // newSession goes out as code 3 with the callback and reads back true; warmup(0) goes out
        // as code 2 and reads back false.
        assertTrue(proxy.newSession(callback));
        assertFalse(proxy.warmup(0L));
        assertEquals(Arrays.asList(3, callback, 2, 0L), seen);
        // An exception written into the reply is rethrown by the proxy to its caller.
        assertThrows(SecurityException.class, () -> proxy.warmup(7L));
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void signInCacheReadsStoredDefaultAccount() {
        // Clears the singleton so the cache is built against preferences that hold no account yet.
        SignInAccountCache.instance = null;
        SignInAccountCache cache = SignInAccountCache.getInstance(app());
        assertNull(cache.getDefaultSignInAccount());
        // Default account 7 has valid JSON, so its email is returned. Pointing the default at 8,
        // whose JSON is malformed, yields null instead of an exception.
        app().getSharedPreferences("com.google.android.gms.signin", 0).edit().putString("defaultGoogleSignInAccount", "7")
                .putString("googleSignInAccount:7", "{\"id\":\"7\",\"email\":\"a@b.c\"}").putString("googleSignInAccount:8", "{bad").commit();
        assertEquals("a@b.c", cache.getDefaultSignInAccount().getEmail());
        app().getSharedPreferences("com.google.android.gms.signin", 0).edit().putString("defaultGoogleSignInAccount", "8").commit();
        assertNull(cache.getDefaultSignInAccount());
        // Reset again so that later tests build their own instance.
        SignInAccountCache.instance = null;
    }

    @Test
    public void workEnqueueRunnableHandsSpecToScheduler() {
        List<WorkSpec> scheduled = new ArrayList<>();
        Scheduler scheduler = new Scheduler() {
            public void schedule(WorkSpec... specs) { scheduled.addAll(Arrays.asList(specs)); }
            public void cancel(String id) {}
            public boolean hasLimitedSchedulingSlots() { return false; }
        };
        WorkSpec spec = new WorkSpec("id-1", "Worker");
        // Running the runnable must pass exactly this one spec to the scheduler wrapped in b_2.
        new WorkEnqueueRunnable(new b_2(scheduler), spec).run();
        assertEquals(Arrays.asList(spec), scheduled);
    }

    @Test
    public void adRequestBuilderCopiesRequest() {
        // The first build uses a request with no birthday, keywords, test devices or ad info. The
        // expected values show -1 for the missing birthday, null keywords, the extras bundle
        // passed through by identity, and defaults of -1 for under-age consent and 60000 for the
        // HTTP timeout.
        vo r = new vo();
        r.b = "https://content";
        r.d = 1;
        r.i = "pub";
        r.l = 1;
        r.r = "ads";
        r.c.add("near");
        r.o.add("cat");
        Bundle extras = new Bundle();
        r.g.putBundle(AdMobAdapter.class.getName(), extras);
        zzbdg z = AdRequestBuilder.INSTANCE.buildAdRequest(app(), r);
        assertEquals(-1L, z.birthday);
        assertNull(z.keywords);
        assertSame(extras, z.extras);
        assertEquals(Arrays.asList("https://content", "pub", "ads", 1, 1, -1, 60000, Arrays.asList("near"), Arrays.asList("cat")),
                Arrays.asList(z.contentUrl, z.publisherProvidedId, z.adString, z.gender, z.tagForChildDirectedTreatment,
                        z.tagForUnderAgeOfConsent, z.httpTimeoutMillis, z.neighboringContentUrls, z.categoryExclusions));
        assertNull(z.requestPackage);
        assertNull(z.maxAdContentRating);
        assertNull(z.adInfo);
        assertFalse(z.isTestDevice);

        // Setting ANDROID_ID to "dev" and listing "dev" in h makes the builder flag a test device.
        // A Date of 5 ms becomes birthday 5, and an AdInfo whose first argument is null yields an
        // empty queryInfo.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev");
        r.h.add("dev");
        r.a = new Date(5);
        r.e.add("drums");
        r.q = new AdInfo(null, "pre");
        z = AdRequestBuilder.INSTANCE.buildAdRequest(app(), r);
        assertEquals(5L, z.birthday);
        assertEquals(Arrays.asList("drums"), z.keywords);
        assertTrue(z.isTestDevice);
        assertEquals(Arrays.asList("pre", ""), Arrays.asList(z.adInfo.adString, z.adInfo.queryInfo));
    }

    /**
     * Returns "returned <value>" on success, or the exception's simple class name and message, so
     * every outcome compares as a single string.
     */
    static String fails(Callable<?> call) {
        try {
            return "returned " + call.call();
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * Builds key parameters from a curve type, a hash type, a point format and a key type, with a
     * one-byte value inside.
     */
    static t12 params(int curve, int hash, int point, String type) {
        return new t12(new t12.Kem(curve, hash), point, new t12.Dem(new l22(type, new v42(new byte[]{1}))));
    }

    @Test
    public void cryptoUtilsChecksAndMappings() throws Exception {
        // Curve types 4 to 6 and point formats 3 to 5 each map to 1, 2, 3.
        assertEquals(Arrays.asList(1, 2, 3, 1, 2, 3), Arrays.asList(CryptoUtils.curveTypeToNumber(4), CryptoUtils.curveTypeToNumber(5),
                CryptoUtils.curveTypeToNumber(6), CryptoUtils.pointFormatToNumber(3), CryptoUtils.pointFormatToNumber(4), CryptoUtils.pointFormatToNumber(5)));
        assertEquals("GeneralSecurityException: unknown curve type: 7", fails(() -> CryptoUtils.curveTypeToNumber(9)));
        assertEquals("GeneralSecurityException: unknown point format: 0", fails(() -> CryptoUtils.pointFormatToNumber(2)));
        // Point format 1 fails with IllegalArgumentException instead of GeneralSecurityException.
        assertEquals("IllegalArgumentException: Can't get the number of an unknown enum value.", fails(() -> CryptoUtils.pointFormatToNumber(1)));
        List<String> names = new ArrayList<>();
        // Hash types 3 to 7 map to HMAC names in a fixed order that is not sorted by digest size;
        // 8 is unsupported.
        for (int h = 3; h <= 7; h++) names.add(CryptoUtils.hmacAlgorithmName(h));
        assertEquals(Arrays.asList("HmacSha1", "HmacSha384", "HmacSha256", "HmacSha512", "HmacSha224"), names);
        assertEquals("NoSuchAlgorithmException: hash unsupported for HMAC: 6", fails(() -> CryptoUtils.hmacAlgorithmName(8)));
        // escapeString backslash-escapes quotes, apostrophes, backslashes, newline and tab. Other
        // non-printable bytes become three octal digits (1 → \001, 200 → \310), and printable
        // ASCII such as ~ is kept.
        assertEquals("a\\\"\\'\\\\\\n\\t\\001\\310~", CryptoUtils.escapeString(new v42(new byte[]{'a', '"', '\'', '\\', '\n', '\t', 1, (byte) 200, '~'})));

        Bundle b = new Bundle();
        // parseOwnedItems returns the same k object for a null bundle, an empty bundle, or lists
        // whose signature list is null. It returns l once a signature list is present, and a
        // RESPONSE_CODE in the bundle sets the result's code.
        assertSame(m1.o_2.k, CryptoUtils.parseOwnedItems(null, "", "q"));
        assertSame(m1.o_2.k, CryptoUtils.parseOwnedItems(b, "", "q"));
        for (String key : new String[]{"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST"}) b.putStringArrayList(key, new ArrayList<>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", null);
        assertSame(m1.o_2.k, CryptoUtils.parseOwnedItems(b, "", "q"));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("s")));
        assertSame(m1.o_2.l, CryptoUtils.parseOwnedItems(b, "", "q"));
        b.putInt("RESPONSE_CODE", 7);
        assertEquals(7, CryptoUtils.parseOwnedItems(b, "", "q").getResponseCode());

        List<v42> made = new ArrayList<>();
        // Registers a key manager for t.test that appends each new key to made. Both registries
        // are static, so finally removes the entries.
        vx1.c.put("t.test", () -> made::add);
        try {
            // Each bad input to createKey fails with its own message: curve type, hash, point
            // format, an unregistered key type, and a false newKey flag in vx1.d.
            assertEquals("GeneralSecurityException: unknown curve type: 7", fails(() -> { CryptoUtils.createKey(params(9, 3, 3, "t.test")); return null; }));
            assertEquals("NoSuchAlgorithmException: hash unsupported for HMAC: 7", fails(() -> { CryptoUtils.createKey(params(4, 9, 3, "t.test")); return null; }));
            assertEquals("GeneralSecurityException: unknown EC point format", fails(() -> { CryptoUtils.createKey(params(4, 3, 2, "t.test")); return null; }));
            assertEquals("GeneralSecurityException: No key manager found for key type t.none", fails(() -> { CryptoUtils.createKey(params(4, 3, 3, "t.none")); return null; }));
            vx1.d.put("t.test", false);
            assertEquals("GeneralSecurityException: newKey-operation not permitted for key type t.test", fails(() -> { CryptoUtils.createKey(params(4, 3, 3, "t.test")); return null; }));
            vx1.d.put("t.test", true);
            t12 ok = params(4, 3, 3, "t.test");
            // With the flag set to true, the registered manager receives exactly one value,
            // ok.x().w().x().
            CryptoUtils.createKey(ok);
            assertEquals(Arrays.asList(ok.x().w().x()), made);
        } finally {
            vx1.c.remove("t.test");
            vx1.d.remove("t.test");
        }
    }

    @Test
    public void displayScalerByteAndCapacityHelpers() {
        byte[] b = {0, 1, 0, 0, (byte) 0x80, 0};
        // readUnsignedInt reads four little-endian bytes from offset 1: 01 00 00 80 gives
        // 0x80000001 = 2147483649, kept positive as a long.
        assertEquals(2147483649L, DisplayScaler.readUnsignedInt(b, 1));
        // writeIntLE keeps only the low 32 bits of 0x1FEDCBA98. It writes 98 BA DC FE from offset
        // 2 and leaves bytes 0 and 1 untouched.
        DisplayScaler.writeIntLE(b, 0x1FEDCBA98L, 2);
        assertEquals(Arrays.toString(new byte[]{0, 1, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE}), Arrays.toString(b));
        assertEquals(0xFEDCBA98L, DisplayScaler.readUnsignedInt(b, 2));
        // growCapacity maps 0, 2, 3 and 12 to 1, 3, 5 and 17, and caps at Integer.MAX_VALUE for 1
        // << 30.
        assertEquals(Arrays.asList(1, 3, 5, 17, Integer.MAX_VALUE), Arrays.asList(DisplayScaler.growCapacity(0), DisplayScaler.growCapacity(2),
                DisplayScaler.growCapacity(3), DisplayScaler.growCapacity(12), DisplayScaler.growCapacity(1 << 30)));
    }
}
