// Stand-in for the ad SDK's loader. Loads answer on the main looper; with no active network
// connection a load reports onError, as the real SDK does.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private static final int ERROR_NETWORK = -8;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    private boolean online() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Online, every load here succeeds and builds its ads locally without a request, while the
     * real SDK fetches them from its ad server and can still fail, for example when no ad is
     * filled.
     */
    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        if (!online()) {
            handler.post(() -> listener.onError(ERROR_NETWORK, "network unavailable"));
            return;
        }
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        handler.post(() -> listener.onFullScreenVideoAdLoad(ad));
        handler.post(listener::onFullScreenVideoCached);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        if (!online()) {
            handler.post(() -> listener.onError(ERROR_NETWORK, "network unavailable"));
            return;
        }
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
            ads.add(new TTNativeExpressAd(context, slot.width, slot.height));
        }
        handler.post(() -> listener.onNativeExpressAdLoad(ads));
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
