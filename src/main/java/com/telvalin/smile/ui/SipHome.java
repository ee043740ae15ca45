/*
 * Holds home_status, a static flag that the account screen clears when it is left.
 */
package com.telvalin.smile.ui;

import android.app.Activity;

/** The home screen that opens once the account is registered. */
public class SipHome extends Activity {
	public static boolean home_status;
}
