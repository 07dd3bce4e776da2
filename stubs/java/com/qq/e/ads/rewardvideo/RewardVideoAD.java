// Stand-in for the GDT ad SDK's rewarded video: a load fills unless the ad unit id is empty;
// shown, it is a plain placeholder dialog, and when the player closes it the video completes and
// rewards before it closes.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import adstub.Placeholder;

public class RewardVideoAD {
    private final Activity activity;
    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        Placeholder.post(() -> {
            if (!Placeholder.fills(posId)) {
                listener.onError(new AdError(Placeholder.NO_FILL));
                return;
            }
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD() {
        Placeholder.post(() -> {
            Placeholder.dialog(activity, Placeholder.view(activity, "GDT Rewarded video", Placeholder.VIDEO), () -> {
                listener.onVideoComplete();
                listener.onReward();
                listener.onADClose();
            });
            listener.onADShow();
            listener.onADExpose();
        });
    }
}
