/*
 * Runs AdsManager against a real HuaweiActivity under Robolectric, with a Calls proxy as the
 * client recording each callback and a MockWebServer answering each config fetch with the response
 * queued before init. setUp clears the GDTInstance and CSJInstance singletons and makes
 * Placeholder loads fill. launch() stands for a relaunch: it makes a new Calls, activity and
 * AdsManager, while the app's private files (adsConfig.txt, adsData.txt) stay and steer the next
 * launch. The tests cover the splash and its permission request, configs that cannot serve,
 * preloading, how interstitials, rewarded videos and banners are chosen by share, failed loads,
 * saved counts, orientation and permissions.
 */
package com.mellero.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellero.unity.Calls;
import com.mellero.unity.ads.csj.CSJInstance;
import com.mellero.unity.ads.gdt.GDTInstance;
import com.mellero.unity.huawei.HuaweiActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import adstub.Placeholder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The ad jobs, as a game calls AdsManager on its HuaweiActivity; the config comes from a mock server. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * The order matters: the first test asserts that the splash asks for exactly these, in this
     * order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Each init makes one fetch, which takes the next queued response; with nothing queued the
     * fetch waits for a later enqueue.
     */
    private final MockWebServer server = new MockWebServer();
    private Calls calls;
    private Activity activity;
    private AdsManager ads;

    @Before
    public void setUp() throws Exception {
        // Singletons persist between tests in the same JVM; clearing them makes each test start as
        // a new process would.
        Calls.resetInstance(GDTInstance.class);
        Calls.resetInstance(CSJInstance.class);
        // A static flag, so it is reset here after a test that turned it off.
        Placeholder.fill = true;
        server.start();
        launch();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A launch of the game: its main activity starts, and nothing is asked of the player. */
    private void launch() {
        // Files written by the previous activity are not cleared, which lets the saved-counts
        // tests see state from the launch before.
        calls = new Calls();
        activity = Robolectric.buildActivity(HuaweiActivity.class).setup().get();
        // Granted up front so the splash never stops for a permission dialog; the first test
        // denies them again to see the request.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        ads = new AdsManager();
    }

    /**
     * The path is relative to the working directory; each call returns a fresh object, so a test's
     * changes to one copy never reach another.
     */
    static JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), StandardCharsets.UTF_8));
    }

    private JSONObject sponsor(JSONObject config, String name) throws Exception {
        return config.getJSONObject("ads").getJSONObject(name);
    }

    private void init(Object config) {
        // toString() serves both a JSONObject and a raw String body, such as "{not json".
        server.enqueue(new MockResponse().setBody(config.toString()));
        // The manager appends its parameters to "/ads/?", which is why the recorded path in the
        // first test reads "/ads/?&id=...".
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                server.url("/ads/?").toString());
    }

    /** Starts with the config and waits for the splash to end. */
    private void start(Object config) {
        init(config);
        calls.waitFor("OnSplashComplete");
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * The overlay is recognised as a direct child of the content view that holds exactly one
     * child, a ProgressBar.
     */
    private boolean overlay() {
        ViewGroup content = (ViewGroup) content();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 1
                    && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /** The view on screen that shows the word, or null. */
    static TextView shown(View view, String word) {
        // Requires non-empty text and isShown(), so a hidden banner does not count; with word ""
        // the first visible non-empty text is found.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && ((TextView) view).getText().toString().contains(word) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ad's label is its first visible text, for example "GDT Interstitial".
        String word = ((TextView) shown(dialog.getWindow().getDecorView(), "")).getText().toString();
        dialog.dismiss();
        return word;
    }

    private ShadowActivity.IntentForResult permissionRequest() {
        // Takes the request off the queue and fails if the activity started anything other than
        // the permission dialog.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        return request;
    }

    /** The player answers the permission dialog: everything asked is granted. */
    private void grant(ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    @Test
    public void startCountsTheLaunchFetchesTheConfigAndShowsTheSplashUnderTheOverlay() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        init(config());
        // The overlay is up as soon as init returns, before the config has arrived.
        assertTrue(overlay());
        RecordedRequest request = server.takeRequest();
        // The query carries id, sdk and an _r number, which may be written with a decimal point or
        // an exponent such as 1.5E-4.
        assertTrue(request.getPath(), request.getPath().matches("/ads/\\?&id=com\\.mellero\\.unity\\.1\\.0\\.0&sdk=1\\.0\\.0&_r[0-9.E-]+"));
        // The permission request is started only after the config arrives, so it must be polled
        // for.
        Calls.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult permissions = permissionRequest();
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(permissions.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        grant(permissions);

        Calls.waitUntil(() -> shown(content(), "GDT Splash") != null);
        assertTrue(overlay());
        // The first launch counts as played once; AdsSettingTest shows that validity compares this
        // count with "limits".
        assertEquals(1, AdsManager.playedCount);
        // After 4 s the splash is still on and no callback has come; it completes only later.
        Calls.pass(4000);
        assertTrue(calls.names.isEmpty());
        calls.waitFor("OnSplashComplete");
        assertEquals(Arrays.asList("OnSplashComplete"), calls.names);
        assertFalse(overlay());
        assertNull(shown(content(), "Splash"));
        // Only a config that can serve is cached; the next test asserts that the invalid ones are
        // not.
        assertTrue(Arrays.asList(activity.fileList()).contains("adsConfig.txt"));
    }

    /**
     * With playedCount at 1, "limits" 1 fails because validity requires the count to be above the
     * limit, as AdsSettingTest 787-788 shows.
     */
    @Test
    public void aConfigThatCannotServeEndsTheSplashAtOnce() throws Exception {
        // limits 1 against the first launch, then a status that is off, no "ads", bad JSON
        List<Object> invalid = Arrays.asList(config().put("limits", 1), config().put("status", "off"),
                new JSONObject("{\"status\":\"on\"}"), "{not json");
        for (Object config : invalid) {
            init(config);
            calls.waitFor("OnSplashComplete");
            assertFalse(overlay());
            assertFalse(Arrays.asList(activity.fileList()).contains("adsConfig.txt"));
            // A fresh launch for each config, so each waitFor sees only that config's
            // OnSplashComplete.
            launch();
        }
        // A 500 status ends the splash even though the body is a good config.
        server.enqueue(new MockResponse().setResponseCode(500).setBody(config().toString()));
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), false, 0, server.url("/ads/?").toString());
        calls.waitFor("OnSplashComplete");
        launch();
        // With the server down the fetch fails, and the splash still ends without the overlay.
        server.shutdown();
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), false, 0, server.url("/ads/?").toString());
        calls.waitFor("OnSplashComplete");
        assertFalse(overlay());
    }

    @Test
    public void adCallsBeforeTheFirstConfigArrivesDoNothing() throws Exception {
        // No response is queued yet, so the fetch stays pending while every ad call below runs
        // before any config.
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), false, 0, server.url("/ads/?").toString());
        assertFalse(ads.isInterstitialReady() || ads.isRewardVideoReady());
        ads.showInterstitial();
        ads.showRewardVideo();
        ads.showBanner(1, 1f);
        ads.setBannerPosition(0);
        ads.hideBanner(true);
        ads.removeAds();
        // Queuing now lets the pending fetch complete; the earlier calls produced no callbacks,
        // which the assertion checks.
        server.enqueue(new MockResponse().setBody(config().toString()));
        calls.waitFor("OnSplashComplete");
        assertEquals(Arrays.asList("OnSplashComplete"), calls.names);
    }

    @Test
    public void testModeAsksForTheOrientation() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), true, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, server.url("/ads/?").toString());
        // Test mode adds test=true and the orientation name; SCREEN_ORIENTATION_PORTRAIT becomes
        // "portrait".
        assertTrue(server.takeRequest().getPath().endsWith("&test=true&orientation=portrait"));
        launch();
        server.enqueue(new MockResponse().setBody("{}"));
        ads.init(activity, calls.as(AdsManager.IAdsClient.class), true, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, server.url("/ads/?").toString());
        // SENSOR_LANDSCAPE also maps to "landscape", not to a sensor-specific name.
        assertTrue(server.takeRequest().getPath().endsWith("&test=true&orientation=landscape"));
    }

    @Test
    public void preloadLoadsTwoSecondsLater() throws Exception {
        start(config());
        ads.cacheAds();
        // At 1.9 s neither ad is ready; loading starts only after 2 s.
        Calls.pass(1900);
        assertFalse(ads.isInterstitialReady() || ads.isRewardVideoReady());
        // Three callbacks: the splash, then one load of each kind.
        Calls.waitUntil(() -> calls.names.size() == 3);
        assertEquals(Arrays.asList("OnSplashComplete", "OnAdLoaded[Interstitial]", "OnAdLoaded[RewardedVideo]"), calls.withArgs());
        assertTrue(ads.isInterstitialReady());
        assertTrue(ads.isRewardVideoReady());
    }

    private int count(String call) {
        return java.util.Collections.frequency(calls.withArgs(), call);
    }

    @Test
    public void interstitialsShowByShareAndLoadAgainAfterClosing() throws Exception {
        start(config());
        ads.cacheAds();
        Calls.waitUntil(ads::isInterstitialReady);
        ads.showInterstitial();
        calls.waitFor("OnInterstitialShow");
        // The first show comes from gdt; after it, csj is the sponsor below its share, so the
        // second show comes from csj.
        assertEquals("GDT Interstitial", closeDialog());
        calls.waitFor("OnInterstitialClosed");
        // Closing starts a new load, so a second OnAdLoaded[Interstitial] must come before the
        // next show.
        Calls.waitUntil(() -> count("OnAdLoaded[Interstitial]") == 2);

        assertTrue(ads.isInterstitialReady());
        ads.showInterstitial();
        Calls.waitUntil(() -> count("OnInterstitialShow") == 2);
        assertEquals("CSJ Interstitial", closeDialog());
        Calls.waitUntil(() -> count("OnInterstitialClosed") == 2);
        assertEquals(Arrays.asList("OnInterstitialShow", "OnInterstitialClosed", "OnInterstitialShow", "OnInterstitialClosed"),
                calls.names.stream().filter(name -> name.startsWith("OnInterstitial")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void withoutAReadySponsorBelowItsShareTheFirstReadyOneShows() throws Exception {
        JSONObject config = config();
        // gdt gets an empty unifiedInterstitial id and csj a zero interstitial share, so no
        // sponsor is needed by share, yet csj shows because it is the first one ready.
        sponsor(config, "gdt").put("unifiedInterstitial", "");
        sponsor(config, "csj").put("interstitialWeight", 0);
        start(config);
        ads.cacheAds();
        Calls.waitUntil(ads::isInterstitialReady);
        ads.showInterstitial();
        calls.waitFor("OnInterstitialShow");
        assertEquals("CSJ Interstitial", closeDialog());
    }

    @Test
    public void rewardedVideosRewardAndLoadAgainAfterClosing() throws Exception {
        start(config());
        ads.cacheAds();
        Calls.waitUntil(ads::isRewardVideoReady);
        ads.showRewardVideo();
        calls.waitFor("OnRewardedShow");
        assertEquals("GDT Rewarded video", closeDialog());
        calls.waitFor("OnRewardedClosed");
        Calls.waitUntil(() -> count("OnAdLoaded[RewardedVideo]") == 2);

        assertTrue(ads.isRewardVideoReady());
        ads.showRewardVideo();
        Calls.waitUntil(() -> count("OnRewardedShow") == 2);
        assertEquals("CSJ Rewarded video", closeDialog());
        Calls.waitUntil(() -> count("OnRewardedClosed") == 2);
        // Each rewarded show reports OnRewarded between OnRewardedShow and OnRewardedClosed, and
        // the two shows alternate gdt then csj as interstitials do.
        assertEquals(Arrays.asList("OnRewardedShow", "OnRewarded", "OnRewardedClosed", "OnRewardedShow", "OnRewarded", "OnRewardedClosed"),
                calls.names.stream().filter(name -> name.startsWith("OnRewarded")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aFailedLoadReportsItsErrorAndIsRetriedAtTheNextReadinessCheck() throws Exception {
        start(config());
        // Turned off only after the splash, so the splash is unaffected and only the cached loads
        // fail.
        Placeholder.fill = false;
        ads.cacheAds();
        Calls.waitUntil(() -> calls.names.size() == 3);
        assertEquals(Arrays.asList("OnSplashComplete", "OnError[Interstitial no fill]", "OnError[Video no fill]"), calls.withArgs());
        Placeholder.fill = true;
        // The readiness check itself starts a new load; with fill back on it succeeds.
        assertFalse(ads.isInterstitialReady());
        calls.waitFor("OnAdLoaded");
        // Only the interstitial is retried, because only its readiness was checked.
        assertEquals("[Interstitial]", Arrays.toString(calls.args("OnAdLoaded")));
        assertTrue(ads.isInterstitialReady());
    }

    /** The host of the banner that shows the word. */
    private View banner(String word) {
        Calls.waitUntil(() -> shown(content(), word) != null);
        View view = shown(content(), word);
        // Climbs from the label to the direct child of the content view, the view that is
        // positioned and removed.
        while (view.getParent() != content()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aGdtBannerShowsHidesMovesAndGoes() throws Exception {
        start(config());
        ads.showBanner(1, 1f);
        View banner = banner("GDT Banner");
        // Position 1 means the bottom; the banner spans the full width, and its height is the
        // width / 6.4 rounded, so a width of 320 gives 50.
        assertEquals(content().getHeight(), banner.getBottom());
        assertEquals(content().getWidth(), banner.getWidth());
        assertEquals(Math.round(content().getWidth() / 6.4f), banner.getHeight());
        ads.setBannerPosition(0);
        Calls.pass(100);
        assertEquals(0, banner.getTop());
        // hideBanner(true) hides the banner and hideBanner(false) shows it again; the view is kept
        // in both cases.
        ads.hideBanner(true);
        Calls.pass(100);
        assertNull(shown(content(), "Banner"));
        ads.hideBanner(false);
        Calls.pass(100);
        assertNotNull(shown(content(), "GDT Banner"));
        ads.removeBanner();
        Calls.pass(100);
        assertNull(banner.getParent());

        // Showing twice and then removing once leaves no banner, so a repeated show does not add a
        // second one that outlives the removal.
        ads.showBanner(1, 1f);
        ads.showBanner(1, 1f);
        ads.removeBanner();
        Calls.pass(100);
        assertNull(shown(content(), "Banner"));
    }

    @Test
    public void aGdtBannerMovedBeforeItsViewsAreBuiltShowsWhereItWasMoved() throws Exception {
        start(config());
        // The game shows the banner from its own thread, then moves it from the UI thread.
        Thread game = new Thread(() -> ads.showBanner(1, 1f));
        game.start();
        game.join();
        ads.setBannerPosition(0);
        assertEquals(0, banner("GDT Banner").getTop());
    }

    @Test
    public void aCsjBannerTakesTheTurnThatAZeroGdtWeightLeaves() throws Exception {
        JSONObject config = config();
        // With gdt's banner share at 0, csj takes the banner.
        sponsor(config, "gdt").put("bannerWeight", 0);
        start(config);
        ads.showBanner(0, 1f);
        View banner = banner("CSJ Banner");
        assertEquals(0, banner.getTop());
        assertEquals(Math.round(content().getWidth() / 6.4f), banner.getHeight());
        ads.setBannerPosition(1);
        Calls.pass(100);
        assertEquals(content().getHeight(), banner.getBottom());
        // removeAds removes the banner, and 16 s later none has come back.
        ads.removeAds();
        Calls.pass(100);
        assertNull(banner.getParent());
        Calls.pass(16000);
        assertNull(shown(content(), "Banner"));

        ads.showBanner(0, 1f);
        ads.showBanner(1, 1f);
        ads.removeBanner();
        Calls.pass(100);
        assertNull(shown(content(), "Banner"));
    }

    /** Starts with the config and answers the splash that shows. */
    private String splash(Object config) {
        init(config);
        Calls.waitUntil(() -> shown(content(), "Splash") != null);
        // Returns the splash's label, which names the sponsor that was picked on this launch.
        String word = shown(content(), "Splash").getText().toString();
        calls.waitFor("OnSplashComplete");
        return word;
    }

    @Test
    public void savedSharesAndTheCachedConfigSteerTheNextLaunch() throws Exception {
        // Counts saved across launches make the splash alternate: gdt, then csj, then gdt again.
        assertEquals("GDT Splash 5", splash(config()));
        launch();
        // The server now answers a config that is off: the cached one is used first.
        assertEquals("CSJ Splash 5", splash(config().put("status", "off")));
        launch();
        assertEquals("GDT Splash 5", splash(config()));
    }

    @Test
    public void savedCountsOfAnotherVersionAreIgnored() throws Exception {
        try (FileOutputStream data = activity.openFileOutput("adsData.txt", Activity.MODE_PRIVATE)) {
            // Saved data whose version is 2 is ignored, so this launch picks the same splash as a
            // first launch would.
            data.write(("{\"version\":2,\"splash\":4,\"interstitial\":0,\"video\":0,\"banner\":0,"
                    + "\"items\":[{\"name\":\"gdt\",\"data\":[4,0,0,0]}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("GDT Splash 5", splash(config()));
    }

    @Test
    public void theOrientationChangesAndTheCallbackComesASecondLater() throws Exception {
        start("{}");
        List<String> changed = new java.util.ArrayList<>();
        // The orientation is set at once, and the callback comes between 900 and 1100 ms later.
        AdsManager.requestScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, () -> changed.add("changed"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Calls.pass(900);
        assertTrue(changed.isEmpty());
        Calls.pass(200);
        assertEquals(Arrays.asList("changed"), changed);
    }

    @Test
    public void permissionsAreAskedAndTheAnswerComesBack() throws Exception {
        start("{}");
        List<Object> answer = new java.util.ArrayList<>();
        AdsManager.requestPermissions(new String[] {Manifest.permission.CAMERA},
                (permissions, grantResults) -> answer.addAll(Arrays.asList(permissions[0], grantResults[0])));
        Calls.pass(100);
        grant(permissionRequest());
        Calls.pass(100);
        // The answer arrives as the permission name and its result, PERMISSION_GRANTED (0), from
        // the zero-filled results.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED), answer);
    }
}
