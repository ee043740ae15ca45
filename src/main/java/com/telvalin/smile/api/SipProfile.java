/*
 * Converts an account between its public fields and ContentValues keyed by DBProvider's column
 * names, and builds the content URIs that address the accounts. getProfileFromDbId reads one row
 * by id into a profile, and getDbContentValues goes the other way for insert or update. proxies is
 * stored as one comma-joined string and split back when read.
 */
package com.telvalin.smile.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/** A SIP account as DBProvider stores it: one row of its accounts table. */
public class SipProfile {
	private static final String AUTHORITY = "com.telvalin.smile.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/accounts/");

	/**
	 * -1 marks a profile not read from storage; getDbContentValues then leaves id out so the
	 * database assigns one on insert.
	 */
	public long id = -1L;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String username;
	public String data;
	public String realm;
	public String scheme;
	public int datatype;
	public int transport;
	public String[] proxies;
	public int reg_timeout;
	public int ka_interval;
	public int rtp_port;

	/** The stored account with that id, or a new one with id -1 when there is none. */
	public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
		SipProfile account = new SipProfile();
		// The projection must hold every column that createFromContentValues reads, as
		// DBProvider.ACCOUNT_FULL_PROJECTION does, because a missing integer column comes back
		// null and can't be unboxed into an int.
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
		// With a null cursor or no matching row, the new profile is returned unchanged with id -1,
		// which is how a caller tells the account isn't stored.
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, values);
					account.createFromContentValues(values);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	private void createFromContentValues(ContentValues values) {
		id = values.getAsLong("id");
		display_name = values.getAsString("display_name");
		acc_id = values.getAsString("acc_id");
		reg_uri = values.getAsString("reg_uri");
		username = values.getAsString("username");
		data = values.getAsString("data");
		realm = values.getAsString("realm");
		scheme = values.getAsString("scheme");
		datatype = values.getAsInteger("datatype");
		transport = values.getAsInteger("transport");
		String storedProxies = values.getAsString("proxies");
		// "a,b" gives {"a", "b"}, and a null column gives a null array, so a list written by
		// getDbContentValues reads back the same unless a proxy itself contains a comma.
		proxies = storedProxies == null ? null : storedProxies.split(",");
		reg_timeout = values.getAsInteger("reg_timeout");
		ka_interval = values.getAsInteger("ka_interval");
		rtp_port = values.getAsInteger("rtp_port");
	}

	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		if (id != -1L) {
			values.put("id", id);
		}
		values.put("display_name", display_name);
		values.put("acc_id", acc_id);
		values.put("reg_uri", reg_uri);
		values.put("username", username);
		values.put("data", data);
		values.put("realm", realm);
		values.put("scheme", scheme);
		values.put("datatype", datatype);
		values.put("transport", transport);
		// null is kept as null instead of being joined, so a profile without proxies reads back
		// with proxies null.
		values.put("proxies", proxies == null ? null : TextUtils.join(",", proxies));
		values.put("reg_timeout", reg_timeout);
		values.put("ka_interval", ka_interval);
		values.put("rtp_port", rtp_port);
		return values;
	}
}
