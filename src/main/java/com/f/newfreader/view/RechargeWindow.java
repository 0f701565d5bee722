/*
 * Builds a bottom popup for recharging that fills the screen width. It inflates popuwindow_view
 * and shows the balance from UserManager.currentUserInfo, read once here in the constructor. All
 * six option images go to the caller's single listener. The window closes when the cancel text is
 * tapped or when the user lifts a finger above the inner layout.
 */
package com.f.newfreader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.utils.UserManager;

public class RechargeWindow extends PopupWindow {
	private View mView;
	private ImageView iv1, iv2, iv3, iv4, iv5, iv6;
	private TextView mCancel;
	private TextView accountBalance;

	public RechargeWindow(Activity context, View.OnClickListener itemListener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.popuwindow_view, null);
		accountBalance = (TextView) mView.findViewById(R.id.account);
		accountBalance.setText("你当前有"+ UserManager.currentUserInfo.getBalance() +"开元");
		mCancel = (TextView) mView.findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
		iv1 = (ImageView) mView.findViewById(R.id.iv1);
		iv2 = (ImageView) mView.findViewById(R.id.iv2);
		iv3 = (ImageView) mView.findViewById(R.id.iv3);
		iv4 = (ImageView) mView.findViewById(R.id.iv4);
		iv5 = (ImageView) mView.findViewById(R.id.iv5);
		iv6 = (ImageView) mView.findViewById(R.id.iv6);
		// The one listener is shared by all six images, so it has to tell them apart by view id.
		iv1.setOnClickListener(itemListener);
		iv2.setOnClickListener(itemListener);
		iv3.setOnClickListener(itemListener);
		iv4.setOnClickListener(itemListener);
		iv5.setOnClickListener(itemListener);
		iv6.setOnClickListener(itemListener);

		// 设置PopupWindow的View
		this.setContentView(mView);
		// 设置PopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置PopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置popupwindow显示的动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 背景设置
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 0xb0000000 is a semi-transparent black, so the content behind the panel is dimmed.
		this.setBackgroundDrawable(dw);
		// mView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// A touch inside mView but above the top of R.id.layout counts as outside the
				// panel. Example: if the layout's top is 200, lifting at y = 50 dismisses the
				// window. Returning true consumes every touch, including ACTION_DOWN, so none
				// reach the views behind.
				int height = mView.findViewById(R.id.layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						RechargeWindow.this.dismiss();
					}
				}
				return true;
			}
		});

	}

}
