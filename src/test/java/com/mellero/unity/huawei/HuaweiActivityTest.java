/*
 * Drives HuaweiActivity under Robolectric as a game's scripts would, against the HMS store of Iap
 * and IapClient, whose store.json gives the products and the newer app version. ready builds the
 * activity, calls initIAP with the test's own public key and waits for OnIAPReady on the recording
 * client from calls. Purchases are JSON from purchase, signed by sign, so each test chooses which
 * ones verify, and it answers the sign-in and payment screens itself through screen, pay and
 * answer. Store Task answers are posted to the main thread, so Calls.pass(100) lets them run
 * before a check.
 */
package com.mellero.unity.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.mellero.unity.Calls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The store jobs, as a game calls its HuaweiActivity; the test makes its own key pair and signs its own purchases. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiActivityTest {
    /**
     * Made once at class load and shared with CipherUtilTest: KEYS signs the purchases that should
     * verify, and OTHER_KEYS signs the ones that must not.
     */
    static final KeyPair KEYS = keys();
    static final KeyPair OTHER_KEYS = keys();
    /**
     * Records the IHuaweiClient callbacks the activity makes; names holds them in order, and args
     * gives a call's arguments.
     */
    private final Calls calls = new Calls();
    private HuaweiActivity activity;

    /**
     * The checked exceptions are wrapped in IllegalStateException so that keys can run in the
     * static field initializers above.
     */
    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 of the public key's X.509 encoding, which is the form initIAP and doCheck take.
     */
    static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Signs the UTF-8 bytes, so the signature verifies only for this exact string; a paid intent
     * carries the Base64 result as inAppPurchaseDataSignature.
     */
    static String sign(String content, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * kind and purchaseType both get the price type, and kind is what the store filters owned
     * purchases by. getPurchases lists state 0 but not state 1. coins_100 gets the token
     * token-coins_100, which consumeOwnedPurchase matches.
     */
    static String purchase(String productId, int kind, int state) throws Exception {
        return new JSONObject().put("productId", productId).put("kind", kind).put("purchaseType", kind)
                .put("purchaseState", state).put("purchaseToken", "token-" + productId).toString();
    }

    @Before
    public void setUp() throws Exception {
        // Iap keeps the sign-in flag and the owned purchases in static fields, so without these
        // resets one test's store state would carry into the next.
        Calls.resetInstance(IapHelper.class);
        Iap.setSignedIn(true);
        Iap.clearOwnedPurchases();
    }

    private void start() {
        activity = Robolectric.buildActivity(HuaweiActivity.class).setup().get();
    }

    /** The game is started, and its scripts have called initIAP with the test's own key. */
    private void ready() {
        start();
        activity.initIAP(publicKey(KEYS), calls.as(HuaweiActivity.IHuaweiClient.class));
        calls.waitFor("OnIAPReady");
    }

    private ShadowActivity.IntentForResult screen(String action) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        return request;
    }

    /** The payment screen that buy(id) opens, with the price type it was asked for. */
    private ShadowActivity.IntentForResult pay(String productId, int priceType) {
        activity.buy(productId);
        // The store answers through posted Task listeners, so the pay screen starts only after the
        // main thread runs them.
        Calls.pass(100);
        ShadowActivity.IntentForResult request = screen(IapClient.ACTION_PAY);
        assertEquals(4002, request.requestCode);
        assertEquals(productId, request.intent.getStringExtra("productId"));
        assertEquals(priceType, request.intent.getIntExtra("priceType", -1));
        return request;
    }

    private void answer(ShadowActivity.IntentForResult request, Intent data) {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        Calls.pass(100);
    }

    /**
     * The extras are the ones IapClient reads; an intent without returnCode is read as
     * ORDER_STATE_CANCEL.
     */
    private static Intent paid(int returnCode, String data, String signature) {
        return new Intent().putExtra("returnCode", returnCode).putExtra("inAppPurchaseData", data)
                .putExtra("inAppPurchaseDataSignature", signature);
    }

    private List<String> purchasesListed() {
        Calls.pass(100);
        return (List<String>) calls.args("OnIAPPurchasesListed")[1];
    }

    @Test
    public void startChecksTheStoreAndOffersTheNewerVersion() {
        start();
        // With no initIAP, only the update check runs: store.json's newer version shows in a
        // cancelable dialog, and no sign-in or pay screen starts.
        Calls.pass(100);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("1.1.0"));
        assertTrue(shadowOf(update).isCancelable());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void iapReadyComesWhenInitIAPFollowsTheCheck() {
        ready();
        assertEquals(Arrays.asList("OnIAPReady"), calls.names);
    }

    @Test
    public void iapReadyComesAfterTheSignInScreenWhenInitIAPCameFirst() {
        // Signed out, isEnvReady fails with a status that carries the sign-in intent, and the
        // activity opens that intent for result.
        Iap.setSignedIn(false);
        start();
        activity.initIAP(publicKey(KEYS), calls.as(HuaweiActivity.IHuaweiClient.class));
        ShadowActivity.IntentForResult signIn = screen(IapClient.ACTION_SIGN_IN);
        assertEquals(2001, signIn.requestCode);
        // Neither a null result nor returnCode 1 makes IAP ready or gives any callback; only
        // returnCode 0 does.
        answer(signIn, null);
        answer(signIn, new Intent().putExtra("returnCode", 1));
        assertTrue(calls.names.isEmpty());
        answer(signIn, new Intent().putExtra("returnCode", 0));
        assertEquals(Arrays.asList("OnIAPReady"), calls.names);
    }

    @Test
    public void queryProductsListsTheStoresProductsOfTheType() {
        ready();
        // The store keeps only products in store.json whose id was asked for and whose priceType
        // matches, so remove_ads is not listed as a consumable.
        activity.queryProducts(new ArrayList<>(Arrays.asList("coins_100", "coins_500", "remove_ads")), IapClient.PriceType.IN_APP_CONSUMABLE);
        calls.waitFor("OnIAPDetailListed");
        List<String> listed = new ArrayList<>();
        for (IapHelper.ProductDetail detail : (List<IapHelper.ProductDetail>) calls.args("OnIAPDetailListed")[0]) {
            listed.add(detail.productId + " " + detail.price);
        }
        assertEquals(Arrays.asList("coins_100 ¥6.00", "coins_500 ¥25.00"), listed);
    }

    @Test
    public void buyAsksForThePriceTypeThatTheQueryListed() {
        ready();
        activity.queryProducts(new ArrayList<>(Arrays.asList("coins_100")), IapClient.PriceType.IN_APP_CONSUMABLE);
        activity.queryProducts(new ArrayList<>(Arrays.asList("remove_ads")), IapClient.PriceType.IN_APP_NONCONSUMABLE);
        Calls.pass(100);
        // Each id gets the price type its query used; vip_month was never queried, so it gets
        // IN_APP_SUBSCRIPTION (2).
        pay("coins_100", IapClient.PriceType.IN_APP_CONSUMABLE);
        pay("remove_ads", IapClient.PriceType.IN_APP_NONCONSUMABLE);
        pay("vip_month", IapClient.PriceType.IN_APP_SUBSCRIPTION);
    }

    @Test
    public void aPaidAndVerifiedPurchaseIsBoughtAndItsConsumableIsConsumed() throws Exception {
        ready();
        String data = purchase("coins_100", 0, 0);
        String signature = sign(data, KEYS.getPrivate());
        Iap.addOwnedPurchase(data, signature);
        activity.queryProducts(new ArrayList<>(Arrays.asList("coins_100")), IapClient.PriceType.IN_APP_CONSUMABLE);
        Calls.pass(100);
        // Price type 0 comes from the consumable query just made; the data is signed by KEYS, so
        // it verifies and is bought.
        answer(pay("coins_100", 0), paid(OrderStatusCode.ORDER_STATE_SUCCESS, data, signature));
        assertEquals(Arrays.asList("OnIAPReady", "OnIAPDetailListed", "OnIAPBought"), calls.names);
        assertEquals("[coins_100, true]", Arrays.toString(calls.args("OnIAPBought")));

        activity.consume("coins_100");
        Calls.pass(100);
        activity.getPurchases(IapClient.PriceType.IN_APP_CONSUMABLE);
        assertEquals(Arrays.asList(), purchasesListed());
    }

    @Test
    public void consumeOfAnIdWithNoTokenDoesNothing() throws Exception {
        ready();
        String data = purchase("coins_100", 0, 0);
        Iap.addOwnedPurchase(data, sign(data, KEYS.getPrivate()));
        // No OnIAPBought came for coins_100 in this test, so consume has no token for it and the
        // store keeps the purchase.
        activity.consume("coins_100");
        Calls.pass(100);
        activity.getPurchases(IapClient.PriceType.IN_APP_CONSUMABLE);
        assertEquals(Arrays.asList("coins_100"), purchasesListed());
    }

    @Test
    public void thePaymentScreensOtherAnswers() throws Exception {
        ready();
        String owned = purchase("coins_500", 0, 0);
        Iap.addOwnedPurchase(owned, sign(owned, KEYS.getPrivate()));
        String data = purchase("coins_100", 0, 0);

        // The price type is 2 because coins_100 was never queried here. Data signed by OTHER_KEYS
        // fails verification and a null result is dropped, and neither gives a callback.
        answer(pay("coins_100", 2), paid(OrderStatusCode.ORDER_STATE_SUCCESS, data, sign(data, OTHER_KEYS.getPrivate())));
        answer(pay("coins_100", 2), null);
        assertEquals(Arrays.asList("OnIAPReady"), calls.names);

        // An intent without returnCode is read as ORDER_STATE_CANCEL, which gives OnIAPCancel.
        answer(pay("coins_100", 2), new Intent());
        assertEquals(Arrays.asList("OnIAPReady", "OnIAPCancel"), calls.names);

        // ORDER_PRODUCT_OWNED, like ORDER_STATE_FAILED below, leads to OnIAPPurchasesListed
        // instead of OnIAPBought; here the owned coins_500 is listed.
        answer(pay("coins_100", 2), paid(OrderStatusCode.ORDER_PRODUCT_OWNED, null, null));
        assertEquals(Arrays.asList("coins_500"), purchasesListed());
        answer(pay("coins_100", 2), paid(OrderStatusCode.ORDER_STATE_FAILED, null, null));
        assertEquals(Arrays.asList("OnIAPReady", "OnIAPCancel", "OnIAPPurchasesListed", "OnIAPPurchasesListed"), calls.names);
    }

    @Test
    public void getPurchasesListsOnlyVerifiedPurchasedEntries() throws Exception {
        ready();
        String bought = purchase("coins_100", 0, 0);
        // State 1 is not listed, and coins_1000 is signed by the other key, so only coins_100
        // passes both checks.
        String refunded = purchase("coins_500", 0, 1);
        String forged = purchase("coins_1000", 0, 0);
        Iap.addOwnedPurchase(bought, sign(bought, KEYS.getPrivate()));
        Iap.addOwnedPurchase(refunded, sign(refunded, KEYS.getPrivate()));
        Iap.addOwnedPurchase(forged, sign(forged, OTHER_KEYS.getPrivate()));
        activity.getPurchases(IapClient.PriceType.IN_APP_CONSUMABLE);
        assertEquals(Arrays.asList("coins_100"), purchasesListed());
        assertEquals(IapClient.PriceType.IN_APP_CONSUMABLE, calls.args("OnIAPPurchasesListed")[0]);
    }

    @Test
    public void gotoMarketOpensTheUrlInTheAppMarket() {
        start();
        activity.gotoMarket("appmarket://details?id=com.mellero.unity");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("appmarket://details?id=com.mellero.unity", market.getDataString());
        assertEquals("com.huawei.appmarket", market.getPackage());
    }

    @Test
    public void checkUpdatePopShowsTheLastUpdateFound() {
        start();
        Calls.pass(100);
        // checkUpdatePop(true) shows again the 1.1.0 update that the startup check found, this
        // time in a dialog that cannot be cancelled.
        activity.checkUpdatePop(true);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("1.1.0"));
        assertFalse(shadowOf(update).isCancelable());
    }

    @Test
    public void showLogLogsUnderTheActivitysTag() {
        start();
        activity.showLog("level 3 cleared");
        assertTrue(ShadowLog.getLogsForTag(HuaweiActivity.TAG).stream().anyMatch(log -> log.msg.equals("level 3 cleared")));
    }
}
