/*
 * Runs the withdrawal screen: it shows the balance passed in the "num" extra, fills a three-column
 * grid of withdrawal options from the server, and shows the sign-in streak. A sign-in is made by
 * tapping the sign box, which loads a full-screen video ad and posts the sign-in only if the video
 * was not skipped. Withdrawing checks, in order, that WeChat is bound, that options have loaded,
 * that one is chosen, that the balance covers it and that the streak in tv4 meets the option's day
 * count. After a successful withdrawal, the new balance is written here and to MainActivity.
 * Binding starts with a WeChat auth request, and an incoming intent carrying "name" marks the
 * account bound.
 */
package com.fenrebex.pigearn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithDrawActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG=WithDrawActivity.class.getSimpleName();
    private TextView tv1,tv2,tv3,tv4,tv5,tv6,tvDay;
    public LinearLayout llSign;
    private TextView tvSign;
    private Button btnWithDraw,btnHistory;
    private ImageView ivHead;
    private RecyclerView rv;
    private WithDrawOptionAdapter adapter;
    private List<WithDrawOption> list;
    /**
     * Static, so every instance of this activity shares it. It is set from the "num" extra in
     * onCreate and lowered after each successful withdrawal; if the extra is absent it stays null,
     * and withdrawing is then refused.
     */
    private static BigDecimal num;
    /**
     * Read once, when the activity object is built; every request here sends this copy except
     * getFaceUrl, which reads the token again.
     */
    private String token=BaseApplication.getToken();
    private WithDrawOption option;
    /**
     * Copied from the adapter on each withdraw tap; -1 means no option is chosen.
     */
    private int index=-1;
    private TTAdNative adNative;
    private TTFullScreenVideoAd videoAd;
    /**
     * isSkip is cleared on each sign-box tap, set when the video is skipped and read when the ad
     * closes; isSign is set after a sign-in succeeds.
     */
    private boolean isSkip=false,isSign=false;
    /**
     * Cannot be dismissed by the user; it is shown on a sign-box tap and dismissed when the ad
     * fails to load or once the video is cached.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_draw);
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv1=findViewById(R.id.tv_1);
        tv2=findViewById(R.id.tv_2);
        tv3=findViewById(R.id.tv_3);
        tv4=findViewById(R.id.tv_4);
        tv5=findViewById(R.id.tv_5);
        tv6=findViewById(R.id.tv_6);
        tvDay=findViewById(R.id.tv_day);
        rv=findViewById(R.id.rv);
        llSign=findViewById(R.id.ll_sign);
        tvSign=findViewById(R.id.tv_sign);
        btnWithDraw=findViewById(R.id.btn_withDraw);
        btnHistory=findViewById(R.id.btn_history);
        ivHead=findViewById(R.id.iv_img);
        rv.setLayoutManager(new GridLayoutManager(this,3));
        adNative = TTAdSdk.getAdManager().createAdNative(this);
        progressBar = new ProgressDialog(WithDrawActivity.this);
        progressBar.setCancelable(false);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setTitle("加载中...");

        // Expected to be a BigDecimal; it is both shown here and compared with the option amounts
        // when withdrawing.
        num=(BigDecimal) getIntent().getSerializableExtra("num");
        tv1.setText(num+"元");
        tv3.setOnClickListener(this);
        llSign.setOnClickListener(this);
        btnWithDraw.setOnClickListener(this);
        btnHistory.setOnClickListener(this);
        // Both requests run asynchronously and may answer in either order; until the options
        // arrive, the adapter is null and withdraw taps do nothing.
        getWithDrawOption();
        getSign();

        // Without a bound account, tv3 stays visible and acts as the bind button.
        if (BaseApplication.isIsBind()){
            tv2.setText(BaseApplication.getWxName());
            tv3.setVisibility(View.INVISIBLE);
            ivHead.setVisibility(View.VISIBLE);
            Glide.with(this).load(BaseApplication.getWxFaceUrl()).into(ivHead);
        }
    }
    /**
     * Asks for a vertical full-screen video. The flow is: the load callback stores the ad and its
     * listener, the cached callback shows it, and closing it posts the sign-in unless
     * onSkippedVideo fired first.
     */
    private void loadAD() {
        AdSlot adSlot=new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        adNative.loadFullScreenVideoAd(adSlot,new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                progressBar.dismiss();
                ToastUtil.Short("errorCode:"+code+"errorMsg:"+message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // With no ad object, nothing is stored and nothing is shown.
                if (ttFullScreenVideoAd==null){
                    return;
                }
                videoAd=ttFullScreenVideoAd;
                videoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // Only a fully watched video counts as a sign-in
                        if (!isSkip){
                            // Posts with no body and only the token header; the server decides
                            // whether today's sign-in counts.
                            AsyncHttpClient client=new AsyncHttpClient();
                            client.addHeader("token",token);
                            client.post(WithDrawActivity.this,Constant.SIGN_URL,null,null,new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        // On success, the sign box is locked and getSign runs
                                        // again, so tv4 gets the new streak that the withdraw
                                        // check parses. The server's msg is toasted in every case.
                                        if (response.getInt("code")==200){
                                            llSign.setEnabled(false);
                                            tvSign.setText("已打卡");
                                            llSign.setBackgroundResource(R.drawable.bg5);
                                            isSign=true;
                                            getSign();
                                        }
                                        ToastUtil.Short(response.getString("msg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {
                        isSkip=true;
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                // The video is shown only once it is cached, not when it is first loaded, so it
                // plays from the local copy.
                progressBar.dismiss();
                // Stays null if the load callback received no ad.
                if (videoAd!=null){
                    videoAd.showFullScreenVideoAd(WithDrawActivity.this);
                }
            }
        });
    }

    /**
     * Fills tv4 as "已签到" plus continueDays plus "天", which is the text the withdraw check parses,
     * and fills tv5 with the day number. When isSign is 0 the sign box is enabled, with its tap
     * text and bg3; otherwise it is only disabled, and its text and background are left as they
     * were.
     */
    private void getSign() {
        AsyncHttpClient client=new AsyncHttpClient();
        client.addHeader("token",token);
        client.post(this,Constant.SIGN_INFO_URL,null,null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code")==200){
                        JSONObject object=response.getJSONObject("data");
                        tv4.setText("已签到"+object.getInt("continueDays")+"天");
                        tv5.setText("第"+object.getInt("day")+"天");
                        if (object.getInt("isSign")==0){
                            llSign.setEnabled(true);
                            tvSign.setText("点击打卡");
                            llSign.setBackgroundResource(R.drawable.bg3);
                        }else{
                            llSign.setEnabled(false);
                        }
                    }else{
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
        switch(v.getId()){
            case R.id.tv_3:
                // Sends a WeChat login request for the user-info scope; the answer is handled by
                // onNewIntent when it brings a "name" extra.
                if (BaseApplication.getIwxapi().isWXAppInstalled()){
                    SendAuth.Req req=new SendAuth.Req();
                    req.scope="snsapi_userinfo";
                    req.state="none";
                    BaseApplication.getIwxapi().sendReq(req);
                }else{
                    ToastUtil.Short("未安装微信");
                }
                break;
            case R.id.ll_sign:
                // Cleared so that a video skipped earlier does not block the sign-in after this
                // one.
                isSkip=false;
                progressBar.show();
                loadAD();
                break;
            case R.id.btn_withDraw:
                if (BaseApplication.isIsBind()){
                    // A null adapter means the options have not loaded yet, and the tap is ignored
                    // without a message.
                    if (adapter!=null){
                        index=adapter.getIndex();
                        if (index==-1){
                            ToastUtil.Short("未选择提现金额");
                            break;
                        }
                        option=adapter.getOption();
                        // Equal amounts pass. A balance of 1.00 with a 1.00 option is allowed;
                        // 0.99 is refused, and so is a balance that was never passed.
                        if (num==null||num.compareTo(option.getCount())<0){
                            ToastUtil.Short("余额不足,无法提现");
                        }else{
                            // The text of tv4 has the form "已签到N天"
                            if (!option.getDay().equals("null")){
                                // The digits sit between the three-character prefix and the final
                                // character. "已签到5天" has length 5, so substring(3,4) gives "5";
                                // "已签到12天" gives "12". An option needing 7 days is refused at 5.
                                // getSign must have filled tv4 first, or there is no number here
                                // to parse.
                                if (Integer.parseInt(option.getDay())>Integer.parseInt(tv4.getText().toString().substring(3,tv4.getText().length()-1))){
                                    ToastUtil.Short("签到天数不足,无法提现");
                                    break;
                                }
                            }
                            // Disabled so repeated taps cannot send several requests; re-enabled
                            // when the request finishes, whatever its answer.
                            btnWithDraw.setEnabled(false);
                            // The body carries only the chosen option's id; the server looks up
                            // the amount itself.
                            JSONObject object=new JSONObject();
                            try {
                                object.put("withdrawOptionId",option.getOptionId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            HttpEntity entity= JsonUtil.Json2Entity(object);
                            AsyncHttpClient client=new AsyncHttpClient();
                            client.addHeader("token",token);
                            // The content type is passed as null, so the request carries whatever
                            // the entity from JsonUtil sets.
                            client.post(this,Constant.WITH_DRAW_TOWX_URL,entity,null,new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        if (response.getInt("code")==200){
                                            // BigDecimal keeps the larger scale: a balance of 5.00
                                            // minus an option of 1 gives 4.00, shown as "4.00元".
                                            num=num.subtract(option.getCount());
                                            tv1.setText(String.valueOf(num)+"元");
                                            tv6.setText("提现0元");
                                            // MainActivity's balance field and its label get the
                                            // same value, so the main screen shows the new balance
                                            // without asking the server.
                                            MainActivity.getInstance().num=num;
                                            MainActivity.getInstance().tvNum.setText(String.valueOf(num)+"元");
                                            // Greys out the row just withdrawn so it cannot be
                                            // chosen again while this screen stays open.
                                            adapter.setEnable();
                                            index=-1;
                                        }
                                        btnWithDraw.setEnabled(true);
                                        ToastUtil.Short(response.getString("msg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    btnWithDraw.setEnabled(true);
                                }
                            });
                        }
                    }
                }else{
                    ToastUtil.Short("未绑定微信");
                }
                break;
            case R.id.btn_history:
                startActivity(new Intent(this,HistoryActivity.class));
                break;
        }

    }
    /**
     * Builds one WithDrawOption for each element of the data array, then creates the adapter. The
     * adapter gets tv6 and tvDay because it writes the chosen amount and the day requirement into
     * them.
     */
    private void getWithDrawOption() {
        list=new ArrayList<>();
        AsyncHttpClient client=new AsyncHttpClient();
        client.addHeader("token",token);
        client.post(this,Constant.WITH_DRAW_OPTION_URL,null,null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code")==200){
                        JSONArray data=response.getJSONArray("data");
                        for (int i=0;i<data.length();i++){
                            JSONObject object=data.getJSONObject(i);
                            WithDrawOption temp=new WithDrawOption();
                            temp.setOptionId(object.getInt("id"));
                            temp.setIsSucceed(object.getInt("successCount"));
                            // The amount is read as a string and parsed by BigDecimal, so a value
                            // such as 0.3 stays exact for the balance comparison and the
                            // subtraction.
                            temp.setCount(new BigDecimal(object.getString("amount")));
                            temp.setLabel(object.getString("label"));
                            // Kept as a string: a JSON null arrives from getString as "null",
                            // which both this activity and the adapter treat as no day
                            // requirement.
                            temp.setDay(object.getString("signCount"));
                            list.add(temp);
                        }
                        adapter=new WithDrawOptionAdapter(list,tv6,tvDay);
                        rv.setAdapter(adapter);
                    }else{
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * setIntent makes later getIntent calls see this intent. Only an intent with a "name" extra
     * counts as a finished bind; the face image is fetched, the name is saved and shown, the bind
     * button is hidden and the account is marked bound.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getStringExtra("name")!=null){
            getFaceUrl();
            BaseApplication.setWxName(intent.getStringExtra("name"));
            tv2.setText(BaseApplication.getWxName());
            tv3.setVisibility(View.INVISIBLE);
            BaseApplication.setIsBind(true);
        }
    }
    /**
     * Reads the token fresh instead of using the field. The image URL is a fixed prefix plus
     * headImgPath; when that path is JSON null, the URL ends in "null", and no image is loaded or
     * shown.
     */
    private void getFaceUrl() {
        AsyncHttpClient client=new AsyncHttpClient();
        client.addHeader("token",BaseApplication.getToken());
        client.post(this,Constant.GET_INFO_URL,null,null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code")==200){
                        BaseApplication.setWxFaceUrl("http://www.assets.example/files/pigearn/"
                                +response.getJSONObject("data").getString("headImgPath"));
                        if (!BaseApplication.getWxFaceUrl().equals("http://www.assets.example/files/pigearn/null")){
                            ivHead.setVisibility(View.VISIBLE);
                            Glide.with(WithDrawActivity.this).load(BaseApplication.getWxFaceUrl()).into(ivHead);
                        }
                    }else{
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // The super call already ends the activity by default, and finish makes sure it ends here
        // too.
        super.onBackPressed();
        finish();
    }
}
