// Stand-in for the GDT ad SDK's interstitial: a load fills unless the ad unit id is empty; shown,
// it is a plain placeholder dialog that the player closes. Its ads are images (pattern type 1).
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import adstub.Placeholder;

public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setVideoPlayPolicy(int policy) {
    }

    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    }

    public int getAdPatternType() {
        return 1;
    }

    public void loadAD() {
        Placeholder.post(() -> {
            if (!Placeholder.fills(posId)) {
                listener.onNoAD(new AdError(Placeholder.NO_FILL));
            } else {
                listener.onADReceive();
            }
        });
    }

    public void showAsPopupWindow() {
        Placeholder.dialog(activity, Placeholder.view(activity, "GDT Interstitial", Placeholder.INTERSTITIAL), listener::onADClosed);
        Placeholder.post(() -> {
            listener.onADOpened();
            listener.onADExposure();
        });
    }

    public void destroy() {
    }
}
