/*
 * Base activity: each instance registers itself with SystemExit when created, so the exit path can
 * finish it together with the other screens.
 */
package com.f.newfreader.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.f.newfreader.utils.SystemExit;

/**
 * activity的基类：登记到SystemExit，退出程序时一并关闭
 */
public class ActivityBase extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemExit.addActivity(this);
	}
}
