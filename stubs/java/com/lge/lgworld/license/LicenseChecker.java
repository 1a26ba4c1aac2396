package com.lge.lgworld.license;

import android.content.Context;

/**
 * Stand-in for the LG World licence library, which can't be had here. It has only the members the
 * game calls, and like a licence service it answers on another thread through the callback. This
 * stand-in always refuses: no copy of the game is ever reported as licensed.
 */
public class LicenseChecker {
	public LicenseChecker(Context context) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		}).start();
	}
}
