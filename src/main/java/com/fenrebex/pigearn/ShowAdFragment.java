package com.fenrebex.pigearn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Overlay placed over the activity content. Show it through showFragment. The manager that hide
 * and the close button need is taken again when the view is made, as after a rotation the
 * overlay comes back without showFragment.
 */
public class ShowAdFragment extends Fragment {
    public RelativeLayout rl1,rl2;
    public TextView tv1,tv2;
    private ImageView ivClose;
    private ConstraintLayout layout;
    private FragmentManager fragmentManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_show_ad,container,false);
        layout=v.findViewById(R.id.rootView);
        rl1=v.findViewById(R.id.rl_1);
        rl2=v.findViewById(R.id.rl_2);
        tv1=v.findViewById(R.id.fg_tv_1);
        tv2=v.findViewById(R.id.fg_tv_2);
        ivClose=v.findViewById(R.id.iv_close);
        fragmentManager=getParentFragmentManager();

        initListener();
        return v;
    }

    /**
     * Valid once the view is made; pops the back-stack entry that showFragment added.
     */
    void hide(){
        fragmentManager.popBackStack();
    }

    private void initListener(){
        // Even a null listener makes the root clickable, so taps on the overlay do not fall
        // through to views underneath.
        layout.setOnClickListener(null);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl2.setVisibility(View.GONE);
                fragmentManager.popBackStack();
            }
        });
    }

    void showFragment(FragmentManager fragmentManager){
        this.fragmentManager=fragmentManager;
        // setCustomAnimations must come before add to apply to it. commitAllowingStateLoss still
        // commits after state is saved, but the entry can be lost on restore.
        fragmentManager.beginTransaction()
                .addToBackStack("fragment")
                .setCustomAnimations(R.anim.fragmentv_slide_bottom_enter,0,0,R.anim.fragmentv_slide_top_exit)
                .add(android.R.id.content,this,"fragment")
                .commitAllowingStateLoss();
    }
}
