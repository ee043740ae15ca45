/*
 * Backs SipProfile's account URIs with one SQLite table, created the first time the database is
 * opened. Query, update and delete always act on the single row whose id is the URI's last
 * segment; the selection and arguments callers pass are ignored. Insert ignores its URI and
 * answers with the new row's id URI.
 */
package com.telvalin.smile.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.telvalin.smile.api.SipProfile;

/** Stores the SIP accounts in SQLite: insert on SipProfile.ACCOUNT_URI, query, update and delete on ACCOUNT_ID_URI_BASE/id. */
public class DBProvider extends ContentProvider {
	/**
	 * Lists every column of the table, so querying with it fills all of SipProfile's fields.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = {
		"id", "display_name", "acc_id", "reg_uri", "username", "data", "realm", "scheme",
		"datatype", "transport", "proxies", "reg_timeout", "ka_interval", "rtp_port"
	};
	private static final String ACCOUNTS_TABLE = "accounts";
	private static final String ID_SELECTION = "id=?";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database file shares its name with the provider's authority string; at version 1,
		// onCreate runs only when no file exists.
		helper = new SQLiteOpenHelper(getContext(), "com.telvalin.smile.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// AUTOINCREMENT gives the first account stored in a fresh database id 1.
				db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, acc_id TEXT, "
						+ "reg_uri TEXT, username TEXT, data TEXT, realm TEXT, scheme TEXT, datatype INTEGER, transport INTEGER, "
						+ "proxies TEXT, reg_timeout INTEGER, ka_interval INTEGER, rtp_port INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The id is taken from the URI, so a URI whose last segment isn't a number, such as
		// ACCOUNT_URI, makes parseId fail.
		return helper.getReadableDatabase().query(ACCOUNTS_TABLE, projection, ID_SELECTION, idOf(uri), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(ACCOUNTS_TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null here.
		return id == -1 ? null : ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns how many rows changed, 0 or 1 because id is the primary key.
		return helper.getWritableDatabase().update(ACCOUNTS_TABLE, values, ID_SELECTION, idOf(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(ACCOUNTS_TABLE, ID_SELECTION, idOf(uri));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String[] idOf(Uri uri) {
		return new String[] { String.valueOf(ContentUris.parseId(uri)) };
	}
}
