// Stand-in for the CSJ ad SDK's express ad (banner or interstitial): render reports success with
// a plain placeholder view of the accepted size; an interstitial shows it as a dialog that the
// player closes.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import adstub.Placeholder;

public class TTNativeExpressAd {
    private final Context context;
    private final AdSlot slot;
    private final String word;
    private final int color;
    private ExpressAdInteractionListener listener;
    private View view;

    TTNativeExpressAd(Context context, AdSlot slot, String word, int color) {
        this.context = context;
        this.slot = slot;
        this.word = word;
        this.color = color;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Rendering always succeeds in this stub, whereas the CSJ SDK can call onRenderFail.
     */
    public void render() {
        Placeholder.post(() -> {
            float density = context.getResources().getDisplayMetrics().density;
            float width = slot.getExpressViewAcceptedWidth();
            float height = slot.getExpressViewAcceptedHeight();
            view = Placeholder.view(context, word, color);
            view.setLayoutParams(new ViewGroup.LayoutParams(Math.round(width * density), Math.round(height * density)));
            listener.onRenderSuccess(view, width, height);
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        Placeholder.dialog(activity, view, ((AdInteractionListener) listener)::onAdDismiss);
        Placeholder.post(() -> listener.onAdShow(view, 0));
    }

    /**
     * Frees nothing in this stub, unlike the CSJ SDK's destroy, which releases the ad.
     */
    public void destroy() {
    }
}
