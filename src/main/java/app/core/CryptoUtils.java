/*
 * Holds unrelated static helpers. One checks that a billing Bundle carries the three owned-item
 * lists. Others map integer curve-type, point-format and hash values to numbers or HMAC algorithm
 * names. createKey creates a new key through the vx1 registry only when its key type allows it.
 * There is also a C-style escaper for byte sequences and tracing calls limited to API 18 and up.
 * The mapping methods throw for unsupported values, and createKey relies on this to reject
 * parameters before it touches the registry.
 */
package app.core;

import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zza;

import app.lifecycle.dz;
import app.lifecycle.l22;
import app.lifecycle.t12;
import app.lifecycle.v42;
import app.lifecycle.vx1;

public class CryptoUtils implements m1.f_2 {
    /**
     * Returns m1.o_2.l only when the response code is 0 and all three lists are present and
     * non-null; the lists' contents are not checked. A nonzero code comes back in a result
     * carrying that same code. Every other failure is logged and returns m1.o_2.k.
     */
    public static BillingResult parseOwnedItems(Bundle bundle, String str, String apiName) {
        BillingResult billingResult = m1.o_2.k;
        String message;
        if (bundle == null) {
            message = String.format("%s got null owned items list", apiName);
        } else {
            int responseCodeFromBundle = zza.zza(bundle, "BillingClient");
            zza.zzh(bundle, "BillingClient");
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(responseCodeFromBundle).build();
            if (responseCodeFromBundle != 0) {
                zza.zzk("BillingClient", String.format("%s failed. Response code: %s", apiName, Integer.valueOf(responseCodeFromBundle)));
                return result;
            } else if (bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") && bundle.containsKey("INAPP_PURCHASE_DATA_LIST") && bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                ArrayList<String> stringArrayList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> stringArrayList2 = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> stringArrayList3 = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (stringArrayList == null) {
                    message = String.format("Bundle returned from %s contains null SKUs list.", apiName);
                } else if (stringArrayList2 == null) {
                    message = String.format("Bundle returned from %s contains null purchases list.", apiName);
                } else {
                    if (stringArrayList3 == null) {
                        message = String.format("Bundle returned from %s contains null signatures list.", apiName);
                    } else {
                        return m1.o_2.l;
                    }
                }
            } else {
                message = String.format("Bundle returned from %s doesn't contain required fields.", apiName);
            }
        }
        zza.zzk("BillingClient", message);
        return billingResult;
    }

    /**
     * The curve and hash are validated first. An unsupported value in either, or a point format of
     * 2, throws before the lock is taken.
     */
    public static void createKey(t12 params) throws GeneralSecurityException {
        a3.a_2.f(curveTypeToNumber(params.w().B()));
        hmacAlgorithmName(params.w().C());
        int pointFormat = params.D();
        if (pointFormat == 2) {
            throw new GeneralSecurityException("unknown EC point format");
        }
        l22 template = params.x().w();
        Logger logger = vx1.a;
        // The lookup, the permission check and key creation all happen while the lock on vx1.class
        // is held. A key type absent from vx1.d makes get return null, and unboxing that null
        // throws NullPointerException.
        synchronized (vx1.class) {
            dz keyManager = vx1.h(template.w()).zzb();
            ConcurrentMap<String, Boolean> concurrentMap = vx1.d;
            String keyType = template.w();
            if (concurrentMap.get(keyType).booleanValue()) {
                keyManager.b(template.x());
            } else {
                String valueOf = String.valueOf(template.w());
                throw new GeneralSecurityException(valueOf.length() != 0 ? "newKey-operation not permitted for key type ".concat(valueOf) : new String("newKey-operation not permitted for key type "));
            }
        }
    }

    /**
     * Maps 4, 5 and 6 to 1, 2 and 3. An input of 1 throws IllegalArgumentException, and anything
     * else throws GeneralSecurityException. The message shows the value minus 2, so an input of 9
     * is reported as 7.
     */
    public static int curveTypeToNumber(int value) throws GeneralSecurityException {
        int offset = value - 2;
        if (offset == 2) {
            return 1;
        }
        if (offset == 3) {
            return 2;
        }
        if (offset == 4) {
            return 3;
        }
        if (value == 1) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        throw new GeneralSecurityException("unknown curve type: ".concat(Integer.toString(offset)));
    }

    /**
     * Same scheme shifted down by one: 3, 4 and 5 map to 1, 2 and 3.
     */
    public static int pointFormatToNumber(int value) throws GeneralSecurityException {
        int offset = value - 2;
        if (offset == 1) {
            return 1;
        }
        if (offset == 2) {
            return 2;
        }
        if (offset == 3) {
            return 3;
        }
        if (value == 1) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        throw new GeneralSecurityException("unknown point format: ".concat(Integer.toString(offset)));
    }

    public CryptoUtils(PurchaseManager purchaseManager) {}

    /**
     * Reads bytes.g() positions through e(i). Quotes, the backslash and the named control
     * characters get letter escapes. Other values outside 32 to 126 get a backslash and three
     * octal digits, and the rest are copied as they are.
     */
    public static String escapeString(v42 bytes) {
        StringBuilder builder = new StringBuilder(bytes.g());
        for (int i = 0; i < bytes.g(); i++) {
            int byteValue = bytes.e(i);
            if (byteValue == 34) {
                builder.append("\\\"");
            } else if (byteValue == 39) {
                builder.append("\\'");
            } else if (byteValue == 92) {
                builder.append("\\\\");
            } else if (byteValue == 7) {
                builder.append("\\a");
            } else if (byteValue == 8) {
                builder.append("\\b");
            } else if (byteValue == 9) {
                builder.append("\\t");
            } else if (byteValue == 10) {
                builder.append("\\n");
            } else if (byteValue == 11) {
                builder.append("\\v");
            } else if (byteValue == 12) {
                builder.append("\\f");
            } else if (byteValue == 13) {
                builder.append("\\r");
            } else {
                // Non-printable bytes are written as three-digit octal escapes
                if (byteValue < 32 || byteValue > 126) {
                    builder.append('\\');
                    builder.append((char) (((byteValue >>> 6) & 3) + 48));
                    builder.append((char) (((byteValue >>> 3) & 7) + 48));
                    byteValue = (byteValue & 7) + 48;
                }
                builder.append((char) byteValue);
            }
        }
        return builder.toString();
    }

    /**
     * Must be paired with endTrace on the same thread, since Trace.endSection closes the most
     * recent section begun on that thread. Below API 18, both methods do nothing.
     */
    public static void beginTrace(String sectionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(sectionName);
        }
    }

    /**
     * Hash values 3 through 7 map to SHA-1, SHA-384, SHA-256, SHA-512 and SHA-224 in that order,
     * so the order does not follow digest size. Any other value throws NoSuchAlgorithmException.
     */
    public static String hmacAlgorithmName(int hashType) throws NoSuchAlgorithmException {
        int offset = hashType - 2;
        if (offset == 1) {
            return "HmacSha1";
        }
        if (offset == 2) {
            return "HmacSha384";
        }
        if (offset == 3) {
            return "HmacSha256";
        }
        if (offset == 4) {
            return "HmacSha512";
        }
        if (offset != 5) {
            throw new NoSuchAlgorithmException("hash unsupported for HMAC: ".concat(Integer.toString(b.b_2.c(hashType))));
        }
        return "HmacSha224";
    }

    public static void endTrace() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }
}
