/*
 * Second step of password recovery: a send button starts a 60-second countdown that relabels the
 * button each second and keeps it unclickable until the count ends, the back button defers to the
 * host activity, and submit swaps in LosepassSuccessFragment. onAttach casts the host to
 * KindsFragmentActivity, so it must be that activity, and initUI, run from onCreateView, builds
 * the timer the click handler starts.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;

/**
 * 功能：找回密码的下一步，发送验证码并提交
 */

public class LosePassNextF extends Fragment implements View.OnClickListener {

    private KindsFragmentActivity kf;
    private View rootView;
    private ImageButton back;
    private Button checking;
    /**
     * One timer per view; a click after onFinish calls start() on the same timer again, which runs
     * the full 60 seconds anew.
     */
    private TimeCount time;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        kf = (KindsFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.losepasswordnextfragment, container, false);
        initUI();
        return rootView;
    }

    private void initUI() {
        checking = (Button) rootView.findViewById(R.id.timerbtn);
        checking.setOnClickListener(this);
        checking.setText("发送");

        rootView.findViewById(R.id.losepassnextback).setOnClickListener(this);
        rootView.findViewById(R.id.losepassnextsub).setOnClickListener(this);
        // 60000 ms in total with a 1000 ms tick, so the label counts down once per second before
        // onFinish relabels it.
        time = new TimeCount(60000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.losepassnextback:
                kf.onBackPressed();
                break;
            case R.id.timerbtn:
                time.start();
                break;
            case R.id.losepassnextsub:
                kf.switchContent(new LosepassSuccessFragment());
                break;
        }
    }

    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            checking.setText("重发");
            checking.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Disabling clicks on every tick keeps a second press from restarting the count
            // midway.
            checking.setClickable(false);
            // Integer division truncates: 59400 ms left shows 59秒, and anything under 1000 ms
            // shows 0秒.
            checking.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
