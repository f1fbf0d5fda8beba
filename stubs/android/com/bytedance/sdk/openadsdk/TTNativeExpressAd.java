// Stand-in for the ad SDK's banner: render() hands back a plain view with a word and a close mark;
// a click on the mark reports the dislike choice.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TTNativeExpressAd {
    private final Context context;
    private final float width, height;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    TTNativeExpressAd(Context context, float width, float height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void setSlideIntervalTime(int intervalTime) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void render() {
        LinearLayout view = new LinearLayout(context);
        view.setBackgroundColor(Color.LTGRAY);
        view.setPadding(16, 16, 16, 16);
        TextView word = new TextView(context);
        word.setText("广告");
        word.setTextColor(Color.BLACK);
        view.addView(word, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(context);
        close.setText("✕");
        close.setTextColor(Color.BLACK);
        close.setOnClickListener(v -> dislikeCallback.onSelected(0, "不感兴趣"));
        view.addView(close);
        // onAdShow and onAdClicked are never reported here; the real SDK reports them when the ad
        // is shown or clicked.
        listener.onRenderSuccess(view, width, height);
    }

    /**
     * Does nothing here; the real ad releases its resources.
     */
    public void destroy() {
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(android.view.View view, int type);

        void onAdShow(android.view.View view, int type);

        void onRenderFail(android.view.View view, String msg, int code);

        void onRenderSuccess(android.view.View view, float width, float height);
    }
}
