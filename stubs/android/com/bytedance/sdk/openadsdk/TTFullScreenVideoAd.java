// Stand-in for the ad SDK's full-screen video: a plain dialog with a word and two buttons.
// Skip reports onSkippedVideo, close reports onVideoComplete; both then report onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        listener.onAdShow();
        new AlertDialog.Builder(activity)
                .setMessage("视频广告")
                .setCancelable(false)
                .setNegativeButton("跳过", (dialog, which) -> {
                    listener.onSkippedVideo();
                    listener.onAdClose();
                })
                .setPositiveButton("关闭", (dialog, which) -> {
                    listener.onVideoComplete();
                    listener.onAdClose();
                })
                .show();
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        /**
         * Never reported here; the real SDK reports it when the user clicks the ad's download or
         * detail bar.
         */
        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
