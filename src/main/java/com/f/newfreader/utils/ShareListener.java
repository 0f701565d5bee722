/*
 * Records the outcome of a ShareSDK platform action in one static int: 1 on completion, 0 on
 * cancel or error. The field is shared by every instance, so the latest callback wins. getResult
 * reads it, and setResult lets a caller preset it before a share.
 */
package com.f.newfreader.utils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class ShareListener implements PlatformActionListener{
	private static final int RESTLT_FAIL=0;
	private static final int RESTLT_SUCC=1;
	/**
	 * Static, so a listener made by one share call overwrites the result left by an earlier one.
	 */
	private static int result;
	 @Override
	    public void onCancel(Platform arg0, int arg1) {
		 result = RESTLT_FAIL;
	    }

	    @Override
	    public void onComplete(Platform arg0, int arg1,
	            HashMap<String, Object> arg2) {
	        result = RESTLT_SUCC;
	    }

	    @Override
	    public void onError(Platform arg0, int arg1, Throwable arg2) {
	    	result = RESTLT_FAIL;

	    }
	    
	    public static int getResult(){
	    	return result;
	    }
	    public static void setResult(int res){
	    	result = res;
	    }

}
