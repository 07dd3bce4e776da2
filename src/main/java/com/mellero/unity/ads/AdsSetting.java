/*
 * Chooses which configured ad network serves each ad kind, so that each network's share of shows
 * follows its configured weight, and keeps the show counts across launches. parse builds the
 * setting and its sponsors from a JSON config and turns their weights into shares. init then runs
 * on the UI thread: it binds each enabled sponsor to a network instance, loads the saved counts,
 * picks the banner sponsor, requests permissions and shows the splash. Each show method picks the
 * first valid sponsor whose observed share has not passed its target, and otherwise falls back to
 * the first ready one. It then raises the counts, recomputes every sponsor's share and writes the
 * counts to a private file. init must run before the show methods, because instances are bound
 * there.
 */
package com.mellero.unity.ads;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mellero.unity.ads.csj.CSJInstance;
import com.mellero.unity.ads.gdt.GDTInstance;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsSetting implements AdsManager.IPermissionRequestResult {
    /**
     * Tag written to the saved counts file and required when loading it; a file carrying any other
     * tag is ignored.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Whether ads run at all: false when the config is off, fails to parse or lacks "ads", or
     * while the played count has not passed limits.
     */
    public boolean valid;
    /**
     * Ads stay off while AdsManager.playedCount is at most this value; 0 when the config omits it.
     */
    public int limits;

    /**
     * Every sponsor named in the config, valid or not, in key order; list order breaks ties, since
     * each pick takes the first match.
     */
    private List<AdSponsor> sponsors;
    /**
     * The same sponsors keyed by name, used to match saved counts back to sponsors on load.
     */
    private Map<String, AdSponsor> dict;
    /**
     * Chosen once in init and used for every banner call; while null, all banner calls do nothing.
     */
    private AdSponsor bannerSponsor;

    /**
     * Total shows of each kind across all sponsors; these are the denominators of every sponsor's
     * observed share and are persisted by saveData.
     */
    private int splashCounts;
    private int interstitialCounts;
    private int videoCounts;
    private int bannerCounts;

    /**
     * The grant results are not read, so the splash is shown whether or not the permissions were
     * granted.
     */
    @Override
    public void onPermissionResults(String[] permissions, int[] grantResult) {
        showSplash();
    }

    /**
     * One ad network from the config: its raw JSON, its target weight per ad kind, its show
     * counts, and the observed shares derived from those counts.
     */
    public static class AdSponsor {
        public IAdInstance instance;

        public String config;
        public String name;
        public boolean valid;

        /**
         * Target shares: after AdsSetting.parse each value is this sponsor's weight divided by the
         * sum over valid sponsors, so the valid sponsors' values for one kind add up to 1.
         */
        public double weight;
        public double bannerWeight;
        public double interstitialWeight;
        public double videoWeight;
        public double splashWeight;

        /**
         * Shows of each kind served by this sponsor; persisted by saveData and restored by
         * fetchLocalData.
         */
        public int bannerCount;
        public int interstitialCount;
        public int videoCount;
        public int splashCount;

        /**
         * Observed shares of each kind, computed as count over total and set by the update
         * methods.
         */
        private double realWeight;
        private double realBannerWeight;
        private double realInterstitialWeight;
        private double realVideoWeight;
        private double realSplashWeight;

        /**
         * True while the observed share is below the target, or equal to a nonzero target. With
         * targets 0.5/0.5, a sponsor at 1 of 1 splashes has share 1.0 > 0.5 and gives false, while
         * the other at 0.0 gives true. A zero target with a zero share gives false.
         */
        public boolean needSplashToShow() {
            return realSplashWeight < splashWeight || (splashWeight > 0 && realSplashWeight == splashWeight);
        }

        /**
         * Same rule as needSplashToShow, applied to the interstitial share.
         */
        public boolean needInterstitialToShow() {
            return realInterstitialWeight < interstitialWeight || (interstitialWeight > 0 && realInterstitialWeight == interstitialWeight);
        }

        /**
         * Same rule, applied to the video share.
         */
        public boolean needVideoToShow() {
            return realVideoWeight < videoWeight || (videoWeight > 0 && realVideoWeight == videoWeight);
        }

        /**
         * Same rule, applied to the banner share.
         */
        public boolean needBannerToShow() {
            return realBannerWeight < bannerWeight || (bannerWeight > 0 && realBannerWeight == bannerWeight);
        }

        /**
         * Recomputes the splash share from the given total; a zero total yields 0 instead of
         * dividing by zero. For example, 3 of 4 gives 0.75.
         */
        public void updateSplashCount(int totals) {
            if (totals == 0) {
                realSplashWeight = 0;
            } else {
                realSplashWeight = ((double)splashCount) / totals;
            }
        }

        /**
         * Same computation for interstitials.
         */
        public void updateInterstitialCount(int totals) {
            if (totals == 0) {
                realInterstitialWeight = 0;
            } else {
                realInterstitialWeight = ((double)interstitialCount) / totals;
            }
        }

        /**
         * Same computation for videos.
         */
        public void updateVideoCount(int totals) {
            if (totals == 0) {
                realVideoWeight = 0;
            } else {
                realVideoWeight = ((double)videoCount) / totals;
            }
        }

        /**
         * Same computation for banners.
         */
        public void updateBannerCount(int totals) {
            if (totals == 0) {
                realBannerWeight = 0;
            } else {
                realBannerWeight = ((double)bannerCount) / totals;
            }
        }

        /**
         * A missing "status" counts as on, and any value other than "on" disables the sponsor. A
         * missing "weight" defaults to 1, and each missing per-kind weight falls back to "weight":
         * {"weight":2,"videoWeight":0} gives 2 for every kind except video. JSON that fails to
         * parse leaves the sponsor invalid.
         */
        private void parse(String sponsorName, String json) {
            this.config = json;
            this.name = sponsorName;
            try {
                // "gdt" : {"status":"on","weight":1, "bannerWeight":1, "interstitialWeight":1, "videoWeight":1, "splashWeight":1, "appId":"<APP_ID>", "bannerId":"<BANNER_ID>","splashPosId":"<SPLASH_ID>","interId":"<INTERSTITIAL_ID>","videoId":"<VIDEO_ID>"}
                JSONObject sponsorJson = new JSONObject(json);
                valid = true;
                if (sponsorJson.has("status")) {
                    valid = sponsorJson.getString("status").equals("on");
                }
                // Zeroed first so that a disabled sponsor carries no weight.
                splashWeight = videoWeight = interstitialWeight = bannerWeight = weight = 0.0f;
                if (valid) {
                    if (sponsorJson.has("weight")) {
                        weight = sponsorJson.getDouble("weight");
                    } else {
                        weight = 1;
                    }
                    if (sponsorJson.has("bannerWeight")) {
                        bannerWeight = sponsorJson.getDouble("bannerWeight");
                    } else {
                        bannerWeight = weight;
                    }
                    if (sponsorJson.has("interstitialWeight")) {
                        interstitialWeight = sponsorJson.getDouble("interstitialWeight");
                    } else {
                        interstitialWeight = weight;
                    }
                    if (sponsorJson.has("videoWeight")) {
                        videoWeight = sponsorJson.getDouble("videoWeight");
                    } else {
                        videoWeight = weight;
                    }
                    if (sponsorJson.has("splashWeight")) {
                        splashWeight = sponsorJson.getDouble("splashWeight");
                    } else {
                        splashWeight = weight;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * What each ad network must provide. init receives the sponsor's raw JSON, and returning false
     * disables that sponsor.
     */
    public interface IAdInstance {
        public boolean init(String config);

        public boolean isInterstitialReady();

        public boolean isVideoReady();

        public void initSplash();

        public void showBanner(int position, float widthRate);

        public void showInterstitial();

        public void showVideo();

        public void hideBanner(boolean hide);

        public void removeBanner();

        public void setBannerPosition(int position);

        public void cacheAds();
    }
    /**
     * Without "status" nothing else is read, so the setting stays invalid and has no sponsor list.
     * With "status" but no "ads" it is also invalid, and any parse exception makes it invalid.
     */
    public static AdsSetting parse(String jsonContents) {
        Log.d("AdsUnity", "parse config " + jsonContents);
        AdsSetting setting = new AdsSetting();
        setting.valid = false;
        setting.limits = 0;
        try {
            JSONObject json = new JSONObject(jsonContents);
            if (json.has("status")) {
                setting.valid = json.getString("status").equals("on");
                if (json.has("limits")) {
                    setting.limits = json.getInt("limits");
                }
                if (json.has("ads")) {
                    JSONObject ads = json.getJSONObject("ads");
                    setting.sponsors = new ArrayList<>();
                    setting.dict = new HashMap<>();
                    String key;
                    Iterator<String> iter = ads.keys();
                    // The sums cover valid sponsors only, so disabled sponsors take no share.
                    double totalWeight = 0;
                    double totalBannerWeight = 0;
                    double totalInterstitialWeight = 0;
                    double totalVideoWeight = 0;
                    double totalSplashWeight = 0;
                    while (iter.hasNext()) {
                        key = iter.next();
                        AdSponsor sponsor = new AdSponsor();
                        // Invalid sponsors are still kept in the list and the map; their names can
                        // then match saved counts, and the loops skip them by the valid flag.
                        setting.sponsors.add(sponsor);
                        sponsor.parse(key, ads.getString(key));
                        setting.dict.put(sponsor.name, sponsor);
                        if (sponsor.valid) {
                            totalWeight += sponsor.weight;
                            totalBannerWeight += sponsor.bannerWeight;
                            totalInterstitialWeight += sponsor.interstitialWeight;
                            totalVideoWeight += sponsor.videoWeight;
                            totalSplashWeight += sponsor.splashWeight;
                        }
                    }
                    // Turns each kind's weights into shares: gdt weight 2 and csj weight 1 become
                    // 2/3 and 1/3.
                    for(AdSponsor sponsor : setting.sponsors) {
                        if (sponsor.valid) {
                            sponsor.weight /= totalWeight;
                            sponsor.bannerWeight /= totalBannerWeight;
                            sponsor.interstitialWeight /= totalInterstitialWeight;
                            sponsor.videoWeight /= totalVideoWeight;
                            sponsor.splashWeight /= totalSplashWeight;
                        }
                    }
                } else {
                    setting.valid = false;
                }
            }
        } catch (Exception e) {
            setting.valid = false;
        }
        // Ads stay off until AdsManager.playedCount exceeds limits; for example, limits 3 keeps
        // them off for played counts 0 through 3.
        if (setting.valid && setting.limits >= AdsManager.playedCount) {
            setting.valid = false;
        }
        return setting;
    }

    /**
     * Restores the totals and per-sponsor counts that saveData wrote, then recomputes every share.
     * It needs dict from parse. A missing or unreadable file is caught and printed, so the first
     * launch starts from zero shares.
     */
    private void fetchLocalData() {
        splashCounts = interstitialCounts = videoCounts = bannerCounts = 0;
        try {
            // The whole file is read in one call, with the buffer sized by available().
            FileInputStream fis = AdsManager.unityActivity.openFileInput("adsData.txt");
            byte[] contents = new byte[fis.available()];
            fis.read(contents);
            fis.close();
            JSONObject json = new JSONObject(new String(contents));
            Log.d("AdsSetting", new String(contents));
            int versionCode = json.getInt("version");
            // Only the layout tagged DATA_VERSION is read; for any other version the counters stay
            // zero.
            if (versionCode == DATA_VERSION) {
                splashCounts = json.getInt("splash");
                bannerCounts = json.getInt("banner");
                interstitialCounts = json.getInt("interstitial");
                videoCounts = json.getInt("video");
                JSONArray items = json.getJSONArray("items");
                for (int i=0;i<items.length();++i) {
                    JSONObject obj = items.getJSONObject(i);
                    String name = obj.getString("name");
                    AdSponsor sponsor = dict.get(name);
                    // A sponsor that the config no longer names is skipped; the others still load.
                    if (sponsor == null) {
                        continue;
                    }
                    JSONArray data = obj.getJSONArray("data");
                    // The array order (splash, interstitial, video, banner) must match the order
                    // saveData writes.
                    sponsor.splashCount = data.getInt(0);
                    sponsor.interstitialCount = data.getInt(1);
                    sponsor.videoCount = data.getInt(2);
                    sponsor.bannerCount = data.getInt(3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a failed read, so the shares always match whatever counts were loaded.
        for(AdSponsor sponsor : sponsors) {
            sponsor.updateBannerCount(bannerCounts);
            sponsor.updateSplashCount(splashCounts);
            sponsor.updateInterstitialCount(interstitialCounts);
            sponsor.updateVideoCount(videoCounts);
        }
    }

    /**
     * With an invalid setting it reports SplashComplete at once, so the caller does not wait for a
     * splash. Otherwise the steps run on the UI thread in this order: bind instances, load counts,
     * choose the banner sponsor (which needs the loaded shares), then permissions and splash.
     */
    public void init() {
        if (!valid) {
            Log.d("AdsSetting", "setting is invalid");
            AdsManager.adsHandler.handleAction("SplashComplete");
        } else {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(AdSponsor sponsor : sponsors) {
                        if (sponsor.valid) {
                            // Only "gdt" and "csj" map to instances. Any other name keeps a null
                            // instance and is disabled below, as is any sponsor whose init returns
                            // false.
                            switch (sponsor.name) {
                                case "gdt":
                                    sponsor.instance = GDTInstance.getInstance();
                                    break;
                                case "csj":
                                    sponsor.instance = CSJInstance.getInstance();
                                    break;
                                default:
                                    break;
                            }
                            if (sponsor.instance == null || !sponsor.instance.init(sponsor.config)) {
                                sponsor.valid = false;
                            }
                        }
                    }
                    fetchLocalData();
                    initBannerSponsor();
                    // Runtime permission requests exist from Android 6.0 (API 23); on older
                    // versions the splash is shown directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        showSplash();
                    }
                }
            });
        }
    }

    /**
     * Picks the first valid sponsor whose banner share has not passed its target; the choice holds
     * until init runs again.
     */
    private void initBannerSponsor() {
        for(AdSponsor sponsor : sponsors) {
            if (sponsor.valid && sponsor.needBannerToShow()) {
                bannerSponsor = sponsor;
                break;
            }
        }
    }

    /**
     * Counts the show, refreshes every banner share and saves, all before asking the instance to
     * show, so the show is recorded whatever the network then does.
     */
    public void showBanner(final int position, final float widthRate) {
        if (bannerSponsor != null) {
            Log.d("AdsUnity", "try to show banner " + bannerSponsor.name);
            bannerSponsor.bannerCount++;
            bannerCounts++;
            for (AdSponsor sponsor : sponsors) {
                sponsor.updateBannerCount(bannerCounts);
            }
            saveData();
            bannerSponsor.instance.showBanner(position, widthRate);
        }
    }

    /**
     * Hide, remove and position calls go through the UI thread to the banner sponsor's instance.
     */
    public void hideBanner(final boolean hide) {
        if (bannerSponsor != null) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerSponsor.instance.hideBanner(hide);
                }
            });
        }
    }

    public void removeBanner() {
        if (bannerSponsor != null) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerSponsor.instance.removeBanner();
                }
            });
        }
    }

    public void setBannerPosition(final int position) {
        if (bannerSponsor != null) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerSponsor.instance.setBannerPosition(position);
                }
            });
        }
    }

    /**
     * Requests only the permissions not yet granted. AdsManager calls back onPermissionResults,
     * which shows the splash; when all are already granted the splash is shown directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        String[] needPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        List<String> requestPermissions = new ArrayList<>();
        for (int i=0;i<needPermissions.length;++i) {
            if (AdsManager.unityActivity.checkSelfPermission(needPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(needPermissions[i]);
            }
        }
        if (requestPermissions.size() > 0) {
            String[] temp = new String[requestPermissions.size()];
            requestPermissions.toArray(temp);
            AdsManager.requestPermissions(temp, this);
        } else {
            showSplash();
        }
    }

    /**
     * The first valid sponsor under its splash share wins. If every sponsor has met its share, the
     * first valid one with a nonzero splash weight is used. The splash count is raised and saved
     * right after initSplash, and SplashComplete is reported here only when no sponsor qualifies.
     */
    private void showSplash() {
        AdSponsor sponsor = null;
        for(AdSponsor temp : sponsors) {
            if (temp.valid && temp.needSplashToShow()) {
                sponsor = temp;
                break;
            }
        }
        if (sponsor == null) {
            for(AdSponsor temp : sponsors) {
                if (temp.valid && temp.splashWeight > 0) {
                    sponsor = temp;
                    break;
                }
            }
        }
        if (sponsor != null) {
            Log.d("AdsUnity", sponsor.name + " try to show splash");
            sponsor.instance.initSplash();
            sponsor.splashCount++;
            splashCounts++;
            saveData();
        } else {
            Log.d("AdsSetting", "no valid sponsor");
            AdsManager.adsHandler.handleAction("SplashComplete");
        }
    }

    /**
     * True if any valid sponsor has an interstitial ready; relies on init having bound the
     * instances.
     */
    public boolean isInterstitialReady() {
        boolean ready = false;
        for(AdSponsor sponsor : sponsors) {
            if (sponsor.valid && sponsor.instance.isInterstitialReady()) {
                ready = true;
                break;
            }
        }
        return ready;
    }

    /**
     * Prefers the first valid sponsor that is both ready and under its interstitial share; if
     * there is none, the first ready valid sponsor is shown regardless of share. For example, if
     * gdt is over its share but ready and csj is under its share but not ready, gdt is shown.
     */
    public void showInterstitial() {
        AdSponsor found = null;
        List<AdSponsor> tempList = new ArrayList<>();
        for(AdSponsor sponsor : sponsors) {
            if (sponsor.valid && sponsor.instance.isInterstitialReady() && sponsor.needInterstitialToShow()) {
                tempList.add(sponsor);
            }
        }
        if (tempList.size() == 0) {
            for(AdSponsor sponsor : sponsors) {
                if (sponsor.valid && sponsor.instance.isInterstitialReady()) {
                    found = sponsor;
                    break;
                }
            }
            if (found != null) {
                found.interstitialCount++;
                found.instance.showInterstitial();
            }
        } else {
            found = tempList.get(0);
            found.interstitialCount++;
            found.instance.showInterstitial();
        }
        // Only a show is counted: with no sponsor ready the shares stay as they were.
        if (found == null) {
            return;
        }
        interstitialCounts++;
        for(AdSponsor sponsor : sponsors) {
            sponsor.updateInterstitialCount(interstitialCounts);
        }
        saveData();
    }

    /**
     * True if any valid sponsor has a video ready; relies on init having bound the instances.
     */
    public boolean isVideoReady() {
        boolean ready = false;
        for(AdSponsor sponsor : sponsors) {
            if (sponsor.valid && sponsor.instance.isVideoReady()) {
                ready = true;
                break;
            }
        }
        return ready;
    }

    /**
     * Uses the same selection and counting as showInterstitial, applied to videos.
     */
    public void showVideo() {
        AdSponsor found = null;
        List<AdSponsor> tempList = new ArrayList<>();
        for(AdSponsor sponsor : sponsors) {
            if (sponsor.valid && sponsor.needVideoToShow() && sponsor.instance.isVideoReady()) {
                tempList.add(sponsor);
            }
        }
        if (tempList.size() <= 0) {
            for(AdSponsor sponsor : sponsors) {
                if (sponsor.valid && sponsor.instance.isVideoReady()) {
                    found = sponsor;
                    break;
                }
            }
            if (found != null) {
                found.videoCount++;
                found.instance.showVideo();
            }
        } else {
            found = tempList.get(0);
            found.videoCount++;
            found.instance.showVideo();
        }
        if (found == null) {
            return;
        }
        videoCounts++;
        for(AdSponsor sponsor : sponsors) {
            sponsor.updateVideoCount(videoCounts);
        }
        saveData();
    }

    /**
     * Overwrites the private file with the totals and with the counts of valid sponsors only, each
     * as [splash, interstitial, video, banner]. Errors are printed, and the counts in memory are
     * kept.
     */
    public void saveData() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", DATA_VERSION);
            json.put("splash", splashCounts);
            json.put("interstitial", interstitialCounts);
            json.put("video", videoCounts);
            json.put("banner", bannerCounts);
            JSONArray items = new JSONArray();
            for (AdSponsor sponsor : sponsors) {
                if (sponsor.valid) {
                     JSONObject obj = new JSONObject();
                     obj.put("name", sponsor.name);
                     JSONArray data = new JSONArray();
                     data.put(sponsor.splashCount);
                     data.put(sponsor.interstitialCount);
                     data.put(sponsor.videoCount);
                     data.put(sponsor.bannerCount);
                     obj.put("data", data);
                     items.put(obj);
                }
            }
            json.put("items", items);
            FileOutputStream fos = AdsManager.unityActivity.openFileOutput("adsData.txt", Context.MODE_PRIVATE);
            Log.d("AdsUnity", "save data " + json.toString());
            fos.write(json.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks each valid sponsor, on the UI thread, to preload its ads; does nothing when the setting
     * is invalid.
     */
    public void cacheAds() {
        if (valid) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(AdSponsor sponsor : sponsors) {
                        if (sponsor.valid) {
                            sponsor.instance.cacheAds();
                        }
                    }
                }
            });
        }
    }
}
