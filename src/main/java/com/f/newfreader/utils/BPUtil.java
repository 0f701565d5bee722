/*
 * Makes a picture captcha by drawing four characters picked at random from CHARS onto a 100 by 40
 * white bitmap in random colors, with three random lines over them. The text is kept in code for
 * getCode. One shared instance holds that state, so each new bitmap replaces the code of the one
 * before.
 */
package com.f.newfreader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * The picture captcha: each createBitmap draws a new random code, which getCode returns until the
 * next one.
 */
public class BPUtil {

	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int WIDTH = 100;
	private static final int HEIGHT = 40;
	private static final int CODE_LENGTH = 4;

	private static BPUtil bpUtil;

	private final Random random = new Random();
	private String code;

	public static BPUtil getInstance() {
		if (bpUtil == null) {
			bpUtil = new BPUtil();
		}
		return bpUtil;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sb.toString();

		Bitmap bp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bp);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(26);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(randomColor());
			paint.setFakeBoldText(random.nextBoolean());
			// Glyph origins step 22 px from x=10, giving 10, 32, 54 and 76; the baseline falls at
			// random between 26 and 35.
			c.drawText(code.substring(i, i + 1), 10 + i * 22, 26 + random.nextInt(10), paint);
		}
		for (int i = 0; i < 3; i++) {
			paint.setColor(randomColor());
			c.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bp;
	}

	public String getCode() {
		// Null until the first createBitmap.
		return code;
	}

	/**
	 * Each channel stays below 200, so no color comes close to the white background.
	 */
	private int randomColor() {
		return Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200));
	}
}
