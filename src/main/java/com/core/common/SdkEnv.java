package com.core.common;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's environment as the library sees it: post runs work on the main thread.
 */
public class SdkEnv {

	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
