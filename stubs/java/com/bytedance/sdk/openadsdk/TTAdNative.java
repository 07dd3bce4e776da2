// Stand-in for the CSJ ad SDK's ad loader: a load fills unless the ad unit id is empty, which
// gets no fill through the error callback. Callbacks are posted to the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import adstub.Placeholder;

public class TTAdNative {
    private static final int NO_FILL = 20001;
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    /**
     * The timeout is ignored and onTimeout never runs in this stub, unlike the CSJ SDK, which
     * calls it when the splash does not load in time.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        Placeholder.post(() -> {
            if (!Placeholder.fills(slot.getCodeId())) {
                listener.onError(NO_FILL, Placeholder.NO_FILL);
            } else {
                listener.onSplashAdLoad(new TTSplashAd(context));
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        Placeholder.post(() -> {
            if (!Placeholder.fills(slot.getCodeId())) {
                listener.onError(NO_FILL, Placeholder.NO_FILL);
                return;
            }
            // onRewardVideoCached follows the load at once in this stub; in the CSJ SDK it comes
            // once the video has been downloaded.
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener, "CSJ Banner", Placeholder.BANNER);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener, "CSJ Interstitial", Placeholder.INTERSTITIAL);
    }

    private void loadExpressAd(final AdSlot slot, final NativeExpressAdListener listener, final String word, final int color) {
        Placeholder.post(() -> {
            if (!Placeholder.fills(slot.getCodeId())) {
                listener.onError(NO_FILL, Placeholder.NO_FILL);
            } else {
                listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, slot, word, color)));
            }
        });
    }
}
