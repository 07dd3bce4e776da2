// Stand-in for HMS's IAP entry point and the store behind it. The account is signed in and owns
// nothing: the store answers unpaid. Only a test's own call signs the account out or adds an
// owned purchase. Products and the newest app version come from the store's data file, store.json.
package com.huawei.hms.iap;

import android.app.Activity;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Iap {
    static boolean signedIn = true;
    static final List<String> ownedData = new ArrayList<>();
    static final List<String> ownedSignatures = new ArrayList<>();

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }

    /** For a test: the account signs out, or in again. */
    public static void setSignedIn(boolean signedIn) {
        Iap.signedIn = signedIn;
    }

    /** For a test: the account owns a purchase with this data and signature. */
    public static void addOwnedPurchase(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    /** For a test: the account owns nothing again. */
    public static void clearOwnedPurchases() {
        ownedData.clear();
        ownedSignatures.clear();
    }

    /** The store's data file, store.json on the class path. */
    public static JSONObject storeData() {
        try (InputStream in = Iap.class.getResourceAsStream("/store.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("store.json unreadable", e);
        }
    }
}
