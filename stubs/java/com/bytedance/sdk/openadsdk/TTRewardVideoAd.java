// Stand-in for the CSJ ad SDK's rewarded video: a plain placeholder dialog; when the player
// closes it the video completes and the reward is verified before it closes.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import adstub.Placeholder;

public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean verified, int amount, String name);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Placeholder.dialog(activity, Placeholder.view(activity, "CSJ Rewarded video", Placeholder.VIDEO), () -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward");
            listener.onAdClose();
        });
        Placeholder.post(listener::onAdShow);
    }
}
