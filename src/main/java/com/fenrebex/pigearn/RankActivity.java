/*
 * Shows the leaderboard with the user's own row merged in. onCreate shows a blocking loading
 * dialog, reads the user's balance from the "num" extra and calls initData. initData fetches the
 * list and turns each entry into a Rank with a 元-suffixed amount and an avatar URL. It then places
 * the user and hands the list to RankAdapter. The loading dialog is dismissed after every outcome
 * of the request.
 */
package com.fenrebex.pigearn;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private BigDecimal num;
    private TextView tvNum, tvRank;
    /**
     * Filled once from the response; RankAdapter is given this same list.
     */
    private List<Rank> list = new LinkedList<>();
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the title scrolls back to first place.
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("加载中...");
        dialog.show();
        recyclerView = findViewById(R.id.rv);
        tvRank = findViewById(R.id.tv_rank);
        tvNum = findViewById(R.id.tv_num);
        // Serializable extra; null when the sending screen had no balance yet.
        num = (BigDecimal) getIntent().getSerializableExtra("num");

        initData();
    }

    private void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tvNum.setText(String.valueOf(num));
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("token", BaseApplication.getToken());
        client.post(RankActivity.this, Constant.GET_RANK_LIST_URL, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        JSONArray jsonArray = response.getJSONArray("data");

                        // Each avatar URL is the fixed image base path plus headImgPath, which
                        // RankAdapter checks for a missing avatar.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Rank rank = new Rank();
                            rank.setName(jsonObject.getString("name"));
                            rank.setMoney(jsonObject.getString("account") + "元");
                            rank.setImgPath("http://www.app.example/files/app/" + jsonObject.getString("headImgPath"));
                            list.add(rank);
                        }
                        // Insert the current user before the first entry with a balance not above theirs
                        for (int i = 0; i < list.size(); i++) {
                            // Each amount is parsed back from its display string, e.g. "3.50元"
                            // gives 3.50.
                            BigDecimal item = new BigDecimal(list.get(i).getMoney().split("元")[0]);
                            // With no balance passed, the user's own row is not placed.
                            if (num == null || item.compareTo(num) > 0) {
                                continue;
                            }
                            Rank rank = new Rank();
                            rank.setMoney(num + "元");
                            rank.setName("我");
                            tvRank.setText(String.valueOf(i + 1));
                            rank.setImgPath(BaseApplication.getWxFaceUrl());
                            // Example: amounts 5, 3, 1 and a balance of 2 skip indexes 0 and 1 and
                            // insert the user at index 2 with rank 3. Removing the last entry then
                            // gives 5, 3, 2, so the list keeps its length. When no entry is at or
                            // below the balance, or the list is empty, the user is not added and
                            // tvRank keeps its text.
                            list.add(i, rank);
                            list.remove(list.size() - 1);
                            break;
                        }

                        dialog.dismiss();
                        recyclerView.setAdapter(new RankAdapter(list));
                    } else {
                        ToastUtil.Short(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                // Runs after every answer, failure and error too, so the loading dialog never
                // stays up.
                dialog.dismiss();
            }
        });
    }


}
