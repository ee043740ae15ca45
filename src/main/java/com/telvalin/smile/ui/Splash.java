/*
 * Static values that DataParsing copies into each request; ones left null go as empty parameters.
 */
package com.telvalin.smile.ui;

/** The provisioning settings that the start keeps for the account screen. */
public class Splash {
	public static int status, status_opxml;
	public static String userSettings_httpLink, METHOD_NAME, SOAP_ACTION, brand_key, country_key, isp_key, imei_key, versionNum_key;
}
