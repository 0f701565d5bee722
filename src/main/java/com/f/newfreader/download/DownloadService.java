/*
 * Holds the process-wide DownloadManager and starts this service the first time the manager is
 * requested; the service offers no binding.
 */
package com.f.newfreader.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;

/**
 * 下载服务：下载期间让进程留在后台；全局只有一个DownloadManager
 */
public class DownloadService extends Service {
	private static DownloadManager DOWNLOAD_MANAGER;

	public static DownloadManager getDownloadManager(Context context) {
		// Created on the first call with the application context, and that first call also starts
		// this service.
		if (DOWNLOAD_MANAGER == null) {
			Context app = context.getApplicationContext();
			DOWNLOAD_MANAGER = new DownloadManager(app);
			app.startService(new Intent(app, DownloadService.class));
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// When the service is destroyed, each unfinished download is paused and its state
			// saved.
			DOWNLOAD_MANAGER.stopAllDownload();
		} catch (DbException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
