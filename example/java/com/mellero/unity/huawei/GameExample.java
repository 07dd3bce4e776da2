/*
 * Drives HuaweiActivity and AdsManager the way a game would, implementing both client interfaces
 * so that every callback passes through print, which logs it and appends it to callbacks. The
 * steps run in a fixed order: purchases are set up, then the ads start and the splash plays, then
 * ads are cached and shown in two rounds, then a banner shows, and finally products are listed and
 * a purchase is cancelled. waitFor consumes callbacks in arrival order through the waited cursor.
 * waitUntil advances the Robolectric main looper until a condition holds, and the player's answers
 * are given from inside those conditions.
 */
package com.mellero.unity.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellero.unity.ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The README's start: plays the part of a Unity game's C# scripts, under Robolectric (the Android
 * host), and prints every callback that comes back, in order. Where the player must act (the
 * permission dialog, closing an ad, leaving the payment screen), it acts as the player.
 * The config server is the one that -DconfigServerUrl names.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample implements AdsManager.IAdsClient, HuaweiActivity.IHuaweiClient {
    /**
     * Append-only and kept in arrival order; waitFor reads only the part after waited, while the
     * splash and banner conditions look at the whole list.
     */
    private final ArrayList<String> callbacks = new ArrayList<>();
    private HuaweiActivity activity;
    /**
     * Index just past the last callback that waitFor matched; starts at 0, and each waitFor only
     * moves it forward.
     */
    private int waited;

    @Test
    public void play() {
        // setup() takes the activity through create, start and resume, so its content view exists
        // before any ad is placed on it.
        activity = Robolectric.buildActivity(HuaweiActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A game passes its own purchase public key; none ships here, so no purchase verifies.
        activity.initIAP("", this);
        // Ads start only after purchases report ready, so the printed order of the two setups
        // stays fixed.
        waitFor("OnIAPReady");

        AdsManager ads = new AdsManager();
        // The false flag keeps test and orientation out of the config query, as AdsManagerTest
        // shows; without -DconfigServerUrl the local URL is used.
        ads.init(activity, this, false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                System.getProperty("configServerUrl", "http://127.0.0.1:8765/config.json?"));
        View screen = activity.findViewById(android.R.id.content);
        // Ends either when the splash has already completed, which happens when no permission
        // dialog is needed, or when answerPermissions has consumed and answered the permission
        // request.
        waitUntil(() -> callbacks.contains("OnSplashComplete") || answerPermissions());
        // Printing the screen only makes sense once the splash text is there; an early
        // OnSplashComplete also ends the wait so it cannot time out.
        waitUntil(() -> callbacks.contains("OnSplashComplete") || text(screen).contains("Splash"));
        System.out.println("screen: " + text(screen));
        waitFor("OnSplashComplete");

        ads.cacheAds();
        // Caching yields one OnAdLoaded for the interstitial and one for the rewarded video; each
        // waitFor moves past one of them, so two calls are needed.
        waitFor("OnAdLoaded");
        waitFor("OnAdLoaded");
        // Two rounds, because AdsManagerTest shows a second show of the same kind coming from the
        // other sponsor.
        for (int round = 0; round < 2; round++) {
            // Closing an ad starts a new load, so readiness must be polled again before each show.
            waitUntil(ads::isInterstitialReady);
            ads.showInterstitial();
            waitFor("OnInterstitialShow");
            closeAd();
            waitFor("OnInterstitialClosed");

            waitUntil(ads::isRewardVideoReady);
            ads.showRewardVideo();
            waitFor("OnRewardedShow");
            closeAd();
            waitFor("OnRewardedClosed");
        }
        // Position 1 puts the banner at the bottom of the content view, as AdsManagerTest checks.
        ads.showBanner(1, 1f);
        waitUntil(() -> text(screen).contains("Banner"));
        System.out.println("screen: " + text(screen) + " at the bottom");

        activity.queryProducts(new ArrayList<>(Arrays.asList("coins_100", "coins_500")), 0);
        waitFor("OnIAPDetailListed");
        activity.buy("coins_100");
        // leavePaymentScreen is false until buy has started an activity for result, then cancels
        // it once.
        waitUntil(() -> leavePaymentScreen());
        waitFor("OnIAPCancel");
    }

    private boolean answerPermissions() {
        // Peeks rather than takes, so a request other than the permission dialog stays queued;
        // that request is only removed by the next line.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Zero-filled, and PackageManager.PERMISSION_GRANTED is 0, so the result reports every
        // permission as granted.
        int[] granted = new int[names.length];
        System.out.println("player: allows " + Arrays.toString(names));
        // Granting in the shadow application as well makes later permission checks agree with the
        // result delivered below.
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        return true;
    }

    private boolean leavePaymentScreen() {
        // Takes the request, so it is answered only once; the result is null until buy has started
        // the payment screen.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        // request.requestCode is printed because receiveResult routes the answer back by the
        // request it was given.
        System.out.println("player: leaves the payment screen for " + request.intent.getStringExtra("productId")
                + " (request " + request.requestCode + ") without paying");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        return true;
    }

    private void closeAd() {
        // Ads show as dialogs here; the latest dialog is the ad that the preceding show call
        // opened.
        Dialog ad = ShadowDialog.getLatestDialog();
        System.out.println("player: closes " + text(ad.getWindow().getDecorView()));
        ad.dismiss();
    }

    /**
     * Depth-first search that returns the first non-empty TextView text; for example, a banner
     * container gives its label, and a view with no text gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String found = text(group.getChildAt(i));
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return "";
    }

    /** Waits for the callback to come after those that were waited for before. */
    private void waitFor(String callback) {
        // Only the tail after waited is searched, so a callback matched earlier, such as the first
        // OnAdLoaded, cannot satisfy a later wait.
        waitUntil(() -> callbacks.subList(waited, callbacks.size()).contains(callback));
        // indexOf is relative to the sublist: with waited 2 and callbacks [a, b, c, X], the
        // sublist is [c, X], X is at 1, and waited becomes 4.
        waited += callbacks.subList(waited, callbacks.size()).indexOf(callback) + 1;
    }

    /** Lets the main thread run, and time pass, until the condition holds (100 s of it at most). */
    private void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Each pass advances the shadow clock by 100 ms, so 1000 passes allow 100 s of delays
            // and timers; the 10 ms real sleep lets background work such as the config fetch
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the game waited in vain; callbacks so far: " + callbacks);
    }

    private void print(String callback) {
        print(callback, "");
    }

    /**
     * The name goes into callbacks without its arguments, so waitFor matches by name alone.
     */
    private void print(String callback, String arguments) {
        System.out.println("callback: " + callback + arguments);
        callbacks.add(callback);
    }

    @Override public void OnAdLoaded(String type) { print("OnAdLoaded", "(" + type + ")"); }
    @Override public void OnRewarded() { print("OnRewarded"); }
    @Override public void OnRewardedClosed() { print("OnRewardedClosed"); }
    @Override public void OnRewardedShow() { print("OnRewardedShow"); }
    @Override public void OnInterstitialClosed() { print("OnInterstitialClosed"); }
    @Override public void OnInterstitialShow() { print("OnInterstitialShow"); }
    @Override public void OnSplashComplete() { print("OnSplashComplete"); }
    @Override public void OnError(String error) { print("OnError", "(" + error + ")"); }
    @Override public void OnIAPReady() { print("OnIAPReady"); }
    @Override public void OnIAPCancel() { print("OnIAPCancel"); }
    @Override public void OnIAPFailed(String error) { print("OnIAPFailed", "(" + error + ")"); }
    @Override public void OnIAPBought(String id, boolean isNew) { print("OnIAPBought", "(" + id + ", " + isNew + ")"); }

    @Override
    public void OnIAPDetailListed(ArrayList<IapHelper.ProductDetail> result) {
        StringBuilder products = new StringBuilder();
        for (IapHelper.ProductDetail detail : result) {
            // Builds "(" before the first product and ", " before each later one; two products
            // give "(coins_100 p1, coins_500 p2)", and an empty list prints ")" alone.
            products.append(products.length() == 0 ? "(" : ", ").append(detail.productId).append(' ').append(detail.price);
        }
        print("OnIAPDetailListed", products + ")");
    }

    @Override
    public void OnIAPPurchasesListed(int priceType, ArrayList<String> ids) {
        print("OnIAPPurchasesListed", "(" + priceType + ", " + ids + ")");
    }
}
