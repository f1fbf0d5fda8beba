/*
 * Runs the main shake-for-reward screen: a shake tap plays a coin sound and a GIF, then shows a
 * full-screen video ad, and closing an unskipped video either claims a cash reward or adds two
 * shakes, depending on which button started it. onCreate wires the views, then starts the video
 * and banner ad loads and the balance, shake-count, notice and sound setup. The flags isPreloaded,
 * needShow, isSkip and isAdTimes are shared between the click handler and the ad callbacks.
 * Together they decide when a video plays and what its close does. The balance and shake count
 * come from server calls and are kept both in fields and in their labels.
 */
package com.fenrebex.pigearn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv, ivWithDraw, ivRank, ivAdd;
    private ImageButton ibClick;
    private FrameLayout llAd;
    private TextView tvTimes;
    public TextView tvNum;
    /**
     * Balance with two decimals, shown with the 元 suffix; null until getInfo succeeds, and passed
     * as the "num" extra to the rank and withdraw screens.
     */
    public BigDecimal num;
    private GifImageView ivGif;
    private GifDrawable gifDrawable;
    /**
     * True while the pending video was started from the add-shakes button, so onAdClose asks for
     * extra shakes instead of a reward; cleared when an unskipped video closes and on a load
     * error.
     */
    private boolean isAdTimes = false;
    /**
     * Reward popup shown when an unskipped shake video closes; its rl2, tv1 and tv2 views are
     * filled from the claim response.
     */
    private ShowAdFragment fragment = new ShowAdFragment();
    private TTAdNative adNative;
    private String token = BaseApplication.getToken();
    /**
     * Shake count from the server; the click handler reads the count back from the tvTimes label
     * instead, so the field and the label are always updated together.
     */
    private int times;
    private TextView tvTitle, tvContent;
    private TTFullScreenVideoAd videoAd;
    /**
     * Set when a tap wants a video that has not finished caching; onFullScreenVideoCached then
     * shows it and clears the flag.
     */
    private boolean needShow = false;
    /**
     * Set by onSkippedVideo and cleared on each tap that shows a video. A skipped video grants
     * nothing when it closes.
     */
    private boolean isSkip = false;
    /**
     * True only once the current video ad has finished caching; each new load resets it, so a tap
     * in between waits for the cache.
     */
    private boolean isPreloaded = false;
    private TTNativeExpressAd bannerAd;
    private ProgressDialog progressBar;
    /**
     * Banner slide interval and the delay before retrying a failed or dismissed ad, both in
     * milliseconds (10 s and 100 s).
     */
    private int bannerDuration = 10000, secondShowDuration = 100000;
    /**
     * Coin sound player, prepared once by getCoinEffect and released in onDestroy.
     */
    private MediaPlayer myMediaPlayer = new MediaPlayer();

    /**
     * Holds the most recently created screen for static access through getInstance; set in
     * onCreate and not cleared in this class.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        ibClick = findViewById(R.id.ib_click);
        iv = findViewById(R.id.iv);
        ivWithDraw = findViewById(R.id.iv_withDraw);
        ivRank = findViewById(R.id.iv_rank);
        ivGif = findViewById(R.id.iv_gif);
        ivAdd = findViewById(R.id.iv_add);
        tvTimes = findViewById(R.id.tv_times);
        tvNum = findViewById(R.id.tv_num);
        llAd = findViewById(R.id.ll_ad);

        ibClick.setOnClickListener(this);
        iv.setOnClickListener(this);
        ivWithDraw.setOnClickListener(this);
        ivRank.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setTitle("加载中...");

        // The GIF starts paused so it only plays when a shake tap calls reset.
        gifDrawable = (GifDrawable) ivGif.getDrawable();
        gifDrawable.pause();
        // The ad loader must exist before the two ad loads that follow.
        adNative = TTAdSdk.getAdManager().createAdNative(getApplicationContext());
        loadVideoAD();
        loadBannerAD();
        getInfo();
        getTimes();
        getNotice();
        getCoinEffect();


    }

    /**
     * Requests the next vertical full-screen video ad and installs the callbacks for its error,
     * load, cache and close. It is called again after every close and, after a delay, after an
     * error, so a fresh ad is prepared once the previous one is used or fails.
     */
    private void loadVideoAD() {
        isPreloaded = false;
        adNative.loadFullScreenVideoAd(new AdSlot.Builder()
                .setCodeId("YOUR_VIDEO_AD_CODE_ID")
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .build(), new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // On error the waiting dialog is dropped and the button and add-shakes flag are
                // reset, so the screen stays usable while a retry is scheduled secondShowDuration
                // later.
                progressBar.dismiss();
                isAdTimes = false;
                ibClick.setEnabled(true);
                isPreloaded = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoAD();
                    }
                }, secondShowDuration);
                ToastUtil.Short("errorCode:" + code + "errorMsg:" + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is kept at once but only played once cached; onFullScreenVideoCached or a
                // later tap decides when.
                videoAd = ad;
                videoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        // The next ad starts loading before the reward logic runs; this resets
                        // isPreloaded while videoAd still points at the closed ad.
                        loadVideoAD();
                        if (!isSkip) {
                            if (isAdTimes) {
                                isAdTimes = false;
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.addHeader("token", token);
                                // Extra-shake path: a 200 code adds two shakes to the field and
                                // the label, e.g. 3 becomes 5; any other code shows the server
                                // message.
                                client.post(MainActivity.this, Constant.ADD_TIMES_URL, null, null, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try {
                                            if (response.getInt("code") == 200) {
                                                times += 2;
                                                tvTimes.setText("今日可摇" + times + "次");
                                                ToastUtil.Short("增加次数成功");
                                            } else {
                                                ToastUtil.Short(response.getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            } else {
                                // Reward path: the popup is shown at once and filled in when the
                                // claim answers.
                                fragment.showFragment(getSupportFragmentManager());
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.addHeader("token", token);
                                client.post(MainActivity.this, Constant.GET_CLAIM_URL, null, null, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try {
                                            if (response.getInt("code") == 200) {
                                                // A shake is spent only after a successful claim, so
                                                // a failed claim keeps the count.
                                                times -= 1;
                                                tvTimes.setText("今日可摇" + times + "次");

                                                fragment.rl2.setVisibility(View.VISIBLE);
                                                fragment.tv2.setText(response.getString("data") + "元");
                                                // The amount is read back from the label, not from
                                                // the response. For example, data "0.35" gives
                                                // "0.35元", which splits to "0.35" and is added to
                                                // num. While getInfo has not answered, num is null,
                                                // so the balance, which now holds the reward, is
                                                // loaded again instead.
                                                if (num == null) {
                                                    getInfo();
                                                } else {
                                                    num = num.add(new BigDecimal(fragment.tv2.getText().toString().split("元")[0]));
                                                    fragment.tv1.setText("余额: " + num + "元");
                                                    tvNum.setText(num + "元");
                                                }
                                                // Tapping the reward panel opens the withdraw screen
                                                // with the updated balance and hides the popup.
                                                fragment.rl2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        startActivity(new Intent(MainActivity.this, WithDrawActivity.class).putExtra("num", num));
                                                        fragment.hide();
                                                    }
                                                });

                                            } else {
                                                ToastUtil.Short(response.getString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });


                            }
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onSkippedVideo() {
                        isSkip = true;
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                // Runs when the video is ready to play. If a tap is waiting, the dialog is
                // dismissed and the ad shown; otherwise the ad stays ready for the next tap.
                isPreloaded = true;
                if (needShow) {
                    progressBar.dismiss();
                    if (videoAd != null) {
                        videoAd.showFullScreenVideoAd(MainActivity.this);
                    } else {
                        loadVideoAD();
                    }
                    needShow = false;
                }
            }
        });
    }

    private void loadBannerAD() {
        // Asks for up to three banner ads sized 600 by 60, uses only the first and lets the SDK
        // rotate it every bannerDuration ms; the view enters llAd only after rendering succeeds.
        adNative.loadBannerExpressAd(new AdSlot.Builder()
                .setCodeId("YOUR_BANNER_AD_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(3)
                .setExpressViewAcceptedSize(600, 60)
                .build(), new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load error empties the slot and retries after secondShowDuration.
                llAd.removeAllViews();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAD();
                    }
                }, secondShowDuration);
                ToastUtil.Short("errorCode:" + code + "errorMsg:" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                bannerAd = ads.get(0);
                bannerAd.setSlideIntervalTime(bannerDuration);
                bindAdListener(bannerAd);
                bannerAd.render();
            }


        });
    }

    /**
     * Routes a successful render into llAd, replacing any earlier banner, then attaches the
     * dislike handling; render failures only show a toast.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                ToastUtil.Short("errorCode:" + code + "errorMsg:" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                llAd.removeAllViews();
                llAd.addView(view);
            }
        });
        bindDislikeAction(ad);
    }

    /**
     * Choosing a dislike reason removes the banner and loads a new one secondShowDuration later;
     * cancelling keeps the current banner.
     */
    private void bindDislikeAction(TTNativeExpressAd ad) {
        ad.setDislikeCallback(this, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                llAd.removeAllViews();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAD();
                    }
                }, secondShowDuration);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Fetches the announcement text and shows it in a custom dialog. The dialog is shown first and
     * its window content replaced afterwards, since AlertDialog installs its own layout when first
     * shown. The cleared window background leaves only the layout's own background drawn.
     */
    private void getNotice() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", token);
        client.post(MainActivity.this, Constant.GET_NOTICE_URL, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        String content = response.getJSONObject("data").getString("content");
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).show();
                        dialog.getWindow().setBackgroundDrawable(null);
                        dialog.getWindow().setContentView(R.layout.dialog_notice);
                        tvTitle = dialog.findViewById(R.id.tv_title);
                        tvContent = dialog.findViewById(R.id.tv_content);
                        // The sizing runs in a posted task after layout, so the sizes it takes
                        // include the text set just below.
                        setWrapContentNotOfBackground(tvContent);
                        setWrapContentNotOfBackground(tvTitle);
                        tvContent.setText(content);
                        dialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Loads the balance and the linked-account details; the bind flag, name and avatar URL go into
     * BaseApplication, with the avatar built from the fixed image base path plus headImgPath.
     */
    private void getInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", token);
        client.post(this, Constant.GET_INFO_URL, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // The balance is rounded to two decimals before it becomes a BigDecimal.
                        // For example, 3.456 gives "3.46", so later additions stay at cent
                        // precision. The symbols are fixed so the separator is always a point.
                        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                        num = new BigDecimal(df.format(jsonObject.getDouble("balance")));
                        tvNum.setText(num + "元");
                        // An isBindWx of 1 means bound; any other value counts as not bound.
                        BaseApplication.setIsBind(jsonObject.getInt("isBindWx") == 1);
                        BaseApplication.setWxName(jsonObject.getString("name"));
                        BaseApplication.setWxFaceUrl("http://www.app.example/files/app/" + jsonObject.getString("headImgPath"));

                    } else {
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches today's shake count and writes it to both the field and the label.
     */
    private void getTimes() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", token);
        client.post(MainActivity.this, Constant.GET_TIMES_URL, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        times = response.getInt("data");
                        // This label format is what onClick parses: the four-character prefix, the
                        // number, then 次.
                        tvTimes.setText("今日可摇" + times + "次");
                    } else {
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_click:
                isSkip = false;
                String currentTimes = tvTimes.getText().toString();
                // The count comes from the label, e.g. "今日可摇5次" minus its first four characters
                // and last character leaves 5. This local times shadows the field.
                int times = Integer.parseInt(currentTimes.substring(4, currentTimes.length() - 1));
                if (times > 0) {
                    // The button stays disabled for one GIF cycle, so repeated taps cannot queue a
                    // second video.
                    ibClick.setEnabled(false);
                    if (!myMediaPlayer.isPlaying()) {
                        myMediaPlayer.start();
                    }
                    gifDrawable.reset();
                    // After the GIF's duration, with no ad yet, a load starts and nothing plays
                    // for this tap. A cached ad plays at once. Otherwise the progress dialog stays
                    // up until onFullScreenVideoCached plays it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ibClick.setEnabled(true);
                            if (videoAd == null) {
                                loadVideoAD();
                            } else {
                                if (isPreloaded) {
                                    videoAd.showFullScreenVideoAd(MainActivity.this);
                                } else {
                                    needShow = true;
                                    progressBar.show();
                                }
                            }
                        }
                    }, gifDrawable.getDuration());
                } else {
                    ToastUtil.Short("次数不足!");
                }
                break;
            case R.id.iv:
                // The main image acts as a second withdraw button.
                ivWithDraw.callOnClick();
                break;
            case R.id.iv_add:
                // A skip on an earlier shake video must not cost this ad its shakes.
                isSkip = false;
                // Shows the cached ad or waits for it like a shake tap, but spends no shake;
                // isAdTimes makes onAdClose ask for two extra shakes.
                if (isPreloaded) {
                    videoAd.showFullScreenVideoAd(MainActivity.this);
                } else {
                    needShow = true;
                    progressBar.show();
                }
                isAdTimes = true;
                break;
            case R.id.iv_rank:
                startActivity(new Intent(MainActivity.this, RankActivity.class).putExtra("num", num));
                break;
            case R.id.iv_withDraw:
                startActivity(new Intent(MainActivity.this, WithDrawActivity.class).putExtra("num", num));
                break;
        }
    }

    /**
     * Prepares the coin sound from the coin.wav asset once, so each shake tap only has to start
     * it. Above API 21 the stream is described with AudioAttributes, otherwise with the legacy
     * stream type; both select media playback.
     */
    private void getCoinEffect() {

        //建立AudioAttributes(音频概要设置类)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //构造AudioAttributes对象
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    //setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)表示播放音乐
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            myMediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            myMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }


        try {
            AssetFileDescriptor descriptor = getAssets().openFd("coin.wav");
            // The offset and length are needed because the asset lies inside the package file; the
            // descriptor can be closed once the player has its source.
            myMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            myMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fixes a view at the size of its content, ignoring its background. The background is removed
     * so the next layout measures the view by its content alone. The posted task then reads that
     * size, puts the background back and pins width and height, so a larger background image
     * cannot grow the view. For example, text measuring 200 by 40 px with a 300 by 300 background
     * stays 200 by 40.
     */
    public static void setWrapContentNotOfBackground(final View view) {
        final Drawable background = view.getBackground();
        view.setBackground(null);
        view.post(new Runnable() {
            @Override
            public void run() {
                final int width = view.getWidth();
                final int height = view.getHeight();
                view.setBackground(background);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                params.height = height;
                view.setLayoutParams(params);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner held by the SDK and the media player. The video ad is not released
        // here.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        myMediaPlayer.release();
    }
}
