/*
 * Shows the withdrawal list. onCreate wires the back button, posts an empty request carrying the
 * token header, and turns the answer's data array into rows of a two-line ListView.
 */
package com.fenrebex.pigearn;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's past withdrawals, one row each with its amount and time.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * Bound in onCreate before the request goes out, so the callback always finds it set.
     */
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv = findViewById(R.id.rv);
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", BaseApplication.getToken());
        // The request has no body and no content type. Only the token header tells the backend
        // whose history to return.
        client.post(this, Constant.WITH_DRAW_HISTORY_URL, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The code field in the JSON body decides the outcome, not the HTTP status.
                    // Any code other than 200 shows the server's msg as a toast.
                    if (response.getInt("code") == 200) {
                        JSONArray data = response.getJSONArray("data");
                        List<Map<String, String>> list = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            Map<String, String> row = new HashMap<>();
                            // For example, an amount of "0.30" gives the row text "提现0.30元". An
                            // empty data array leaves an empty list.
                            row.put("amount", "提现" + data.getJSONObject(i).getString("amount") + "元");
                            row.put("time", data.getJSONObject(i).getString("time"));
                            list.add(row);
                        }
                        // The "amount" text goes to text1 and the "time" text goes to text2 of
                        // simple_list_item_2.
                        lv.setAdapter(new SimpleAdapter(HistoryActivity.this, list, android.R.layout.simple_list_item_2,
                                new String[]{"amount", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));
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
