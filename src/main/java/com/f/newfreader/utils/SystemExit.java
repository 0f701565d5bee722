package com.f.newfreader.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the activities that register themselves, so the whole app can be closed at once.
 */
public class SystemExit {

	private static final List<Activity> activities = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
