/*
 * Sends a form-encoded POST with the caller's brand pin, method and credentials plus the keys held
 * in Splash's static fields, then walks the XML reply with a pull parser and copies each known
 * child of the root into one of the public static fields. Those fields are state shared across the
 * app, and a call overwrites only the fields whose tags appear in the reply, so values from an
 * earlier reply survive a later one that omits them.
 */
package com.telvalin.smile.Iconstants;

import android.util.Xml;

import com.telvalin.smile.ui.Splash;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Asks the brand's provisioning server for the account settings and keeps those of its reply. */
public class DataParsing {
	/**
	 * Each starts as "" and is never reset, so it holds the last value any reply gave.
	 */
	public static String balance = "", size = "", vpn = "", newkey = "", en_pref = "", prefix = "", oldkey = "", key = "",
			sprt = "", rtrp = "", rereg = "", keep = "", registrarIp = "", ip = "";

	/**
	 * POSTs the request, form-encoded, to link and reads the reply: an XML element whose children are
	 * the status and the settings. Returns the reply's status, or 3 when the server can't be reached or read.
	 */
	public static int setOPXMLData(String link, String brandpin, String method, String username, String password) {
		// The status stays 3 when the reply parses but has no status element, so that case also
		// returns 3.
		int status = 3;
		try {
			// encode turns a null value, including a Splash key that was never set, into an empty
			// parameter, and percent-encodes & and = so a value can't split the form into extra
			// fields.
			String body = "method=" + encode(method) + "&brandpin=" + encode(brandpin) + "&username=" + encode(username)
					+ "&password=" + encode(password) + "&brand_key=" + encode(Splash.brand_key)
					+ "&country_key=" + encode(Splash.country_key) + "&isp_key=" + encode(Splash.isp_key)
					+ "&imei_key=" + encode(Splash.imei_key) + "&version_key=" + encode(Splash.versionNum_key);
			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			try {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("SOAPAction", Splash.SOAP_ACTION);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// HttpURLConnection throws here for an HTTP error status or a refused connection,
				// which lands in the catch and gives 3.
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					// Depth 2 picks only the root's direct children: in
					// <opxml><status>0</status></opxml> the root is depth 1 and status is depth 2,
					// while anything nested deeper is skipped.
					if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != 2) {
						continue;
					}
					String name = parser.getName();
					// nextText reads the element's text and leaves the parser on its end tag; an
					// element with child elements makes it throw, ending the call with 3.
					String value = parser.nextText();
					switch (name) {
						// A status that isn't a whole number throws and gives 3. Tags not listed
						// here are ignored.
						case "status": status = Integer.parseInt(value.trim()); break;
						case "balance": balance = value; break;
						case "size": size = value; break;
						case "vpn": vpn = value; break;
						case "newkey": newkey = value; break;
						case "en_pref": en_pref = value; break;
						case "prefix": prefix = value; break;
						case "oldkey": oldkey = value; break;
						case "key": key = value; break;
						case "sprt": sprt = value; break;
						case "rtrp": rtrp = value; break;
						case "rereg": rereg = value; break;
						case "keep": keep = value; break;
						case "registrarIp": registrarIp = value; break;
						case "ip": ip = value; break;
					}
				}
				in.close();
			} finally {
				// This runs even when writing or parsing throws, so the connection is always
				// released.
				conn.disconnect();
			}
		} catch (Exception e) {
			// Fields assigned before the failure keep their new values.
			return 3;
		}
		return status;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
