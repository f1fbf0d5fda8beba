/*
 * Takes WeChat's callback intent, whether the activity was just created or reused. It checks that
 * the answer is a successful SendAuth, posts the auth code with the install token to the bind URL,
 * and on code 200 sends the returned name back to the open withdraw screen before finishing.
 */
package com.fenrebex.pigearn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrebex.pigearn.BaseApplication;
import com.fenrebex.pigearn.Constant;
import com.fenrebex.pigearn.JsonUtil;
import com.fenrebex.pigearn.ToastUtil;
import com.fenrebex.pigearn.WithDrawActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat delivers the answer to the SendAuth request from WithDrawActivity here. The auth code is
 * bound to this user on the backend, and the WeChat name goes back to WithDrawActivity as "name".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent WeChat used to start this activity and calls back onReq
        // or onResp on this handler.
        BaseApplication.getIwxapi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused, getIntent is updated first so that it returns the newest
        // callback, and then that callback is handled.
        setIntent(intent);
        BaseApplication.getIwxapi().handleIntent(intent, this);
    }

    /**
     * Requests that come from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A cancelled or denied answer, or a response of another type, ends here with a toast and
        // never reaches the backend.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            ToastUtil.Short("授权失败");
            finish();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("code", ((SendAuth.Resp) resp).code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", BaseApplication.getToken());
        // The entity already carries the JSON content type, so the content type argument is null.
        client.post(this, Constant.BIND_WX_URL, JsonUtil.Json2Entity(object), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The bind counts only when the body's code is 200. The name is read from
                    // data.name. For example, in AppTest the code "abcd1234" comes back as
                    // "微信用户abcd".
                    if (response.getInt("code") == 200) {
                        // Brings the open WithDrawActivity to the front; its onNewIntent shows the name.
                        startActivity(new Intent(WXEntryActivity.this, WithDrawActivity.class)
                                .putExtra("name", response.getJSONObject("data").getString("name"))
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The activity finishes after either branch, and after a JSON error as well.
                finish();
            }
        });
    }
}
