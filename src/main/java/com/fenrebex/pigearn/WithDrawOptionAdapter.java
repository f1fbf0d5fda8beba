package com.fenrebex.pigearn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single-choice list of withdrawal amounts. index and rb track the chosen row and update the
 * activity's amount and requirement labels.
 */
public class WithDrawOptionAdapter extends RecyclerView.Adapter<WithDrawOptionAdapter.ViewHolder> {
    private RadioButton rb;
    private int index=-1;
    /**
     * Rows greyed out by setEnable, kept by position: RecyclerView hands a row's view to other rows.
     */
    private Set<Integer> used=new HashSet<>();
    private List<WithDrawOption> list;
    private TextView tv,tvDay;
    public WithDrawOptionAdapter(List<WithDrawOption> list, TextView tv, TextView tvDay){
        this.list=list;
        this.tv=tv;
        this.tvDay=tvDay;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_with_draw_option,parent,false);
        return new ViewHolder(v);
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv;
        private RadioButton button;
        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv=itemView.findViewById(R.id.tv);
            button=itemView.findViewById(R.id.rb);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A recycled view may have shown another row, so its tag and state are set again here.
        // Rows not labeled 新人专享 hide their tag. A 新人专享 row already used (isSucceed 1) is disabled,
        // and so is a row withdrawn on this screen.
        holder.tv.setVisibility(View.VISIBLE);
        holder.button.setEnabled(!used.contains(position));
        holder.button.setBackgroundResource(used.contains(position)?R.drawable.bg5:0);
        if (!list.get(position).getLabel().equals("新人专享")){
            holder.tv.setVisibility(View.INVISIBLE);
        }else if (list.get(position).getIsSucceed()==1){
            holder.button.setEnabled(false);
            holder.button.setBackgroundResource(R.drawable.bg5);
        }
        holder.button.setText(list.get(position).getCount()+"元");
        holder.button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    if (list.get(position).getLabel().equals("新人专享")){
                        holder.tv.setBackgroundResource(R.drawable.bg1_1);
                    }
                    tv.setText("提现"+holder.button.getText().toString());
                    if (!list.get(position).getDay().equals("null")){
                        tvDay.setText("提现要求(连续登陆"+list.get(position).getDay()+"天并视频打开)");
                    }else{
                        tvDay.setText("提现要求");
                    }
                    // notifyDataSetChanged rebinds every row, and the index check below then
                    // leaves only this row checked. That rebind checks the chosen row again,
                    // while the list is laid out, so it must not notify once more.
                    boolean chosen=index!=position;
                    index=position;
                    rb=holder.button;
                    if (chosen){
                        notifyDataSetChanged();
                    }
                }else{
                    if (list.get(position).getLabel().equals("新人专享")){
                        holder.tv.setBackgroundResource(R.drawable.bg1);
                    }
                }
            }
        });
        if (index==position){
            holder.button.setChecked(true);
        }else{
            holder.button.setChecked(false);
        }
    }
    public int getIndex(){
        return index;
    }

    /**
     * Call only when getIndex is not -1; list.get(-1) throws.
     */
    public WithDrawOption getOption(){
        return list.get(index);
    }
    /**
     * Greys out the last checked row; does nothing if none was chosen.
     */
    public void setEnable(){
        if (rb!=null){
            used.add(index);
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
