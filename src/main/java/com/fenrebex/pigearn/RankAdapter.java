/*
 * Binds the leaderboard's Rank entries to item rows. The first three rows show a medal image
 * instead of a number, and later rows show their 1-based place. Each row shows the name and
 * amount, plus the avatar loaded with Glide when one exists. The adapter keeps the list it is
 * given, so that list's order is the displayed order.
 */
package com.fenrebex.pigearn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {
    private List<Rank> list;

    public RankAdapter(List<Rank> list) {
        this.list = list;
    }

    @Override
    public RankAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RankAdapter.ViewHolder holder, int position) {
        // Entries without an avatar have the literal "null" appended to the image base path
        if (!list.get(position).getImgPath().equals("http://www.app.example/files/app/null")) {
            holder.ivImg.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView).load(list.get(position).getImgPath()).into(holder.ivImg);
        } else {
            holder.ivImg.setVisibility(View.GONE);
        }
        // Rows 0 to 2 hide the number and show a medal; later rows only set the number and rely on
        // the layout's default visibility.
        if (position < 3) {
            holder.tv1.setVisibility(View.GONE);
            holder.iv.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    holder.iv.setImageResource(R.drawable.rank_1);
                    break;
                case 1:
                    holder.iv.setImageResource(R.drawable.rank_2);
                    break;
                case 2:
                    holder.iv.setImageResource(R.drawable.rank_3);
                    break;
            }
        } else {
            // Places are 1-based: position 3 shows 4.
            holder.tv1.setText(String.valueOf(position + 1));
        }
        holder.tv2.setText(list.get(position).getName());
        holder.tv3.setText(list.get(position).getMoney());
    }

    @Override
    public int getItemViewType(int position) {
        return Math.min(position, 3);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv, ivImg;
        private TextView tv1, tv2, tv3;

        private ViewHolder(View itemView) {
            super(itemView);
            tv1 = itemView.findViewById(R.id.tv_1);
            tv2 = itemView.findViewById(R.id.tv_2);
            tv3 = itemView.findViewById(R.id.tv_3);
            iv = itemView.findViewById(R.id.iv_rank);
            ivImg = itemView.findViewById(R.id.iv_img);
        }
    }
}
