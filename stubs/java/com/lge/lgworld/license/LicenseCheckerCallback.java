package com.lge.lgworld.license;

/** Stand-in for the LG World licence library: the answer of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();
}
