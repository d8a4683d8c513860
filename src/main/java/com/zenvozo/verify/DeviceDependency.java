/*
 * Returns true only for two exact manufacturer and OS release string pairs, and false for every
 * other device.
 */
package com.zenvozo.verify;

import android.os.Build;

public class DeviceDependency {
	
	public static boolean shouldUseSecure() {
		boolean bSecure = false;

		if (Build.MANUFACTURER.equals("Xiaomi")) {
			if (Build.VERSION.RELEASE.equals("4.2.1"))
				bSecure = true;
		} else if (Build.MANUFACTURER.equals("ZTE")) {
			if (Build.VERSION.RELEASE.equals("4.1.2"))
				bSecure = true;
		}

		return bSecure;
	}

}
