package com.f.newfreader.utils;

import android.app.Activity;

import com.f.billing.PayService;

/**
 * Recharges the account by price through the payment service, and tells the listener when it
 * is paid.
 */
public class PayUtil {

	public interface OnPaySuccessListener {
		void OnPaySuccess();
	}

	private Activity activity;
	private OnPaySuccessListener listener;
	private String price;

	public PayUtil(Activity activity, OnPaySuccessListener listener, String price) {
		this.activity = activity;
		this.listener = listener;
		this.price = price;
	}

	public void pay() {
		if (PayService.current.pay(price)) {
			listener.OnPaySuccess();
		} else {
			Util.showToast(activity, "充值未完成");
		}
	}
}
