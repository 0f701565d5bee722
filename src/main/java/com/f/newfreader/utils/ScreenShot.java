package com.f.newfreader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A picture of the whole content of a ScrollView, saved for sharing.
 */
public class ScreenShot {

	public static Bitmap getBitmapByView(ScrollView sv) {
		int h = 0;
		for (int i = 0; i < sv.getChildCount(); i++) {
			h += sv.getChildAt(i).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(sv.getWidth(), h, Bitmap.Config.RGB_565);
		sv.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves the picture as a PNG on the external storage and returns its path, or null on failure. */
	public static String savePic(Bitmap b) {
		File file = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
