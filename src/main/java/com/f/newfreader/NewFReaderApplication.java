/*
 * Runs once when the process starts, setting up the file system helper and the reading settings
 * before any screen uses them.
 */
package com.f.newfreader;

import android.app.Application;

import com.f.newfreader.utils.FileSystem;

import rmkj.android.ggebook.reading.data.ReadingSetting;

/**
 * 程序启动时初始化文件目录和阅读设置
 */
public class NewFReaderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FileSystem.initNewInstance(this);
		ReadingSetting.init(this);
	}
}
