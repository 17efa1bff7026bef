/*
 * Builds a static handset string once, when the class loads: with model M and SDK level 21,
 * HANDSET becomes "Android-M/21".
 */
package com.valdedex.pingme.common;

import android.os.Build;

import com.valdedex.pingme.utils.Logger;

public class DeviceData {

	public static boolean HAS_SMS = true;

	public static String HANDSET = "Android";
	public static String VERSION_CODE = "1.0";

	public static String DEVICE_ID;
	public static String HASH;
	
	public static String PUSH_ID;
	
	static {
		// With a null model the model part is left out, giving "Android/21" for SDK level 21.
		if (Build.MODEL != null) {
			HANDSET += "-" + Build.MODEL;
		}
		HANDSET += "/" + Build.VERSION.SDK_INT;

		Logger.debug(DeviceData.class, "{PM} Handset = " + HANDSET);
	}
}
