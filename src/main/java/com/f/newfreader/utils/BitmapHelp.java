/*
 * Lazily creates one shared xUtils BitmapUtils from the first context passed in; later calls
 * ignore their context argument.
 */
package com.f.newfreader.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {

    private static BitmapUtils bitmapUtils;

    private BitmapHelp() {
    }

    public static BitmapUtils getBitmapUtils(Context appContext) {

        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(appContext);
        }
        return bitmapUtils;
    }
}
