/*
 * Assembles the parcel that the ads library sends for one ad load. buildAdRequest reads each
 * setting from a vo request and merges the child-directed, under-age and content-rating values
 * with the global RequestConfiguration from cp.a(). It also scans the current thread's stack to
 * find the class that called loadAd. The class also serves as several small callbacks: a
 * pass-through JSON converter, a reward with a fixed amount, and a consumer that calls zzm on what
 * it receives.
 */
package app.core;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.internal.util.zzbm;
import com.google.android.gms.ads.query.AdInfo;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.internal.ads.zzbcx;
import com.google.android.gms.internal.ads.zzbdg;
import com.google.android.gms.internal.ads.zzbio;
import com.bravofen.beatstation.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import app.lifecycle.a90;
import app.lifecycle.cp;
import app.lifecycle.eh0;
import app.lifecycle.ho0;
import app.lifecycle.jf0;
import app.lifecycle.jm;
import app.lifecycle.nl;
import app.lifecycle.oz;
import app.lifecycle.pz;
import app.lifecycle.sm1;
import app.lifecycle.sq0;
import app.lifecycle.vo;
import app.lifecycle.z52;

import org.json.JSONObject;

public class AdRequestBuilder implements sq0, zzbm, RewardItem, oz, pz, sm1, z52 {
    /**
     * The position of each id in this array is its index, so reordering them changes which
     * attribute an index refers to.
     */
    public static final int[] LOOP_TYPE_ATTRS = {R.attr.LoopTypeIndex, R.attr.LoopTypeString};
    public static final AdRequestBuilder INSTANCE = new AdRequestBuilder();
    /**
     * Typed as sq0; its c and d hand back the object they get unchanged.
     */
    public static final sq0 JSON_IDENTITY = new AdRequestBuilder();
    public static final eh0 SHARED_DELEGATE = new eh0(1);
    public static final jf0 SHARED_PROVIDER = new jf0(2);

    /**
     * Copies each setting into a new zzbdg in its constructor's parameter order. The
     * child-directed tag is the larger of the request's value and the global one, so the global
     * setting can raise it but never lower it.
     */
    public zzbdg buildAdRequest(Context context, vo request) {
        Date date = request.a;
        // A missing date is sent as -1 instead of an epoch time.
        long time = date != null ? date.getTime() : -1L;
        String contentUrl = request.b;
        int gender = request.d;
        Set<String> keywords = request.e;
        // An empty keyword set becomes null rather than an empty list. Otherwise the set is
        // copied, so later changes to the request do not reach the parcel.
        List<String> keywordList = !keywords.isEmpty() ? Collections.unmodifiableList(new ArrayList(keywords)) : null;
        boolean isTestDevice = request.b(context);
        Location location = request.f;
        Bundle bundle = request.g.getBundle(AdMobAdapter.class.getName());
        AdInfo adInfo = request.q;
        zzbcx adInfoParcel;
        if (adInfo != null) {
            QueryInfo queryInfo = adInfo.getQueryInfo();
            // With an ad string but no QueryInfo, an empty string is passed as the second value.
            String queryInfoValue = queryInfo != null ? queryInfo.zza().c : "";
            adInfoParcel = new zzbcx(request.q.getAdString(), queryInfoValue);
        } else {
            adInfoParcel = null;
        }
        String publisherId = request.i;
        SearchAdRequest searchAdRequest = request.k;
        zzbio searchParcel = searchAdRequest != null ? new zzbio(searchAdRequest) : null;
        Context applicationContext = context.getApplicationContext();
        // Stays null unless the stack scan finds a caller outside the app's own package.
        String callerClassName = null;
        if (applicationContext != null) {
            String packageName = applicationContext.getPackageName();
            a90 helper = jm.f.a;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int frame = 0;
            // Find the class that called one of the known loadAd entry points
            while (true) {
                // The frame after a match is read as the caller, so the scan stops one short of
                // the end. A loadAd on the last frame is never examined.
                if (frame + 1 < stackTrace.length) {
                    StackTraceElement stackTraceElement = stackTrace[frame];
                    String className = stackTraceElement.getClassName();
                    if ("loadAd".equalsIgnoreCase(stackTraceElement.getMethodName())) {
                        // Only loadAd frames whose class matches one of the six names held in a90
                        // count. A loadAd in any other class is skipped and the scan goes on.
                        if (!a90.c.equalsIgnoreCase(className) && !a90.d.equalsIgnoreCase(className) && !a90.e.equalsIgnoreCase(className) && !a90.f.equalsIgnoreCase(className) && !a90.g.equalsIgnoreCase(className) && !a90.h.equalsIgnoreCase(className)) {
                            frame++;
                            continue;
                        }
                        // Stack traces list callers after callees, so the next frame is the method
                        // that invoked loadAd.
                        callerClassName = stackTrace[frame + 1].getClassName();
                        break;
                    }
                    frame++;
                } else {
                    break;
                }
            }
            if (packageName != null) {
                // Keeps at most the first three dot-separated parts, e.g.
                // "com.bravofen.beatstation.debug" becomes "com.bravofen.beatstation". Shorter names are
                // kept whole.
                StringTokenizer stringTokenizer = new StringTokenizer(packageName, ".");
                StringBuilder builder = new StringBuilder();
                if (stringTokenizer.hasMoreElements()) {
                    builder.append(stringTokenizer.nextToken());
                    for (int remaining = 2; remaining > 0 && stringTokenizer.hasMoreElements(); remaining--) {
                        builder.append(".");
                        builder.append(stringTokenizer.nextToken());
                    }
                    packageName = builder.toString();
                }
                // Only callers outside the app's own package are reported
                if (callerClassName != null && callerClassName.contains(packageName)) {
                    callerClassName = null;
                }
            } else {
                callerClassName = null;
            }
        }
        boolean designedForFamilies = request.p;
        RequestConfiguration requestConfiguration = cp.a().g;
        // The under-age value is the global one, floored at -1. The content rating is chosen
        // between null and the global maximum rating by the comparator nl.g. The extras list and
        // request.c are copied into new lists.
        return new zzbdg(8, time, bundle, gender, keywordList, isTestDevice, Math.max(request.l, requestConfiguration.getTagForChildDirectedTreatment()), false, publisherId, searchParcel, location, contentUrl, request.g, request.n, Collections.unmodifiableList(new ArrayList(request.o)), request.j, callerClassName, designedForFamilies, adInfoParcel, Math.max(-1, requestConfiguration.getTagForUnderAgeOfConsent()), Collections.max(Arrays.asList(new String[]{null, requestConfiguration.getMaxAdContentRating()}), nl.g), new ArrayList(request.c), request.s, request.r);
    }

    @Override
    public JSONObject c(Object obj) {
        return (JSONObject) obj;
    }

    @Override
    public Object d(JSONObject jSONObject) {
        return jSONObject;
    }

    @Override // com.google.android.gms.ads.rewarded.RewardItem
    public int getAmount() {
        return 1;
    }

    @Override // com.google.android.gms.ads.rewarded.RewardItem
    public String getType() {
        return "";
    }

    /**
     * Casts to ho0, so any other object throws ClassCastException before zzm is called.
     */
    @Override
    public void zza(Object obj) {
        ((ho0) obj).zzm();
    }
}
