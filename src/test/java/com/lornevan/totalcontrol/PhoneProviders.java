package com.lornevan.totalcontrol;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/** The contacts, SMS and call log providers of a phone, over SQLite, with the columns PhoneInfoUtil uses. */
public class PhoneProviders extends ContentProvider {
	public SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT, data15 BLOB)");
		db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, (SELECT coalesce(data1, data2) FROM data d WHERE d.raw_contact_id = r._id AND mimetype = '"
				+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND mimetype = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, body TEXT, date TEXT, type TEXT, read TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
		return true;
	}

	private static String and(String a, String b) {
		return b == null ? a : a + " AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if ("sms".equals(uri.getAuthority()))
			return db.query("sms", projection, selection, args, null, null, sort);
		if (CallLog.AUTHORITY.equals(uri.getAuthority()))
			return db.query("calls", projection, selection, args, null, null, sort,
					uri.getQueryParameter("limit") == null ? null : uri.getQueryParameter("offset") + "," + uri.getQueryParameter("limit"));
		String path = uri.getPath();
		if (path.equals("/contacts"))
			return db.query("contacts", projection, selection, args, null, null, sort);
		if (path.equals("/data/phones"))
			return db.query("data", projection, and("mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sort);
		if (path.equals("/data/emails"))
			return db.query("data", projection, and("mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sort);
		return db.query("data", projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if ("sms".equals(uri.getAuthority())) {
			id = db.insert("sms", null, values);
		} else if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
			if (!"/calls".equals(uri.getPath()))
				throw new IllegalArgumentException("Unknown URL " + uri);
			id = db.insert("calls", null, values);
		} else if (uri.getPath().equals("/raw_contacts")) {
			id = db.insert("raw_contacts", null, values);
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
		} else {
			id = db.insert("data", null, values);
			db.execSQL("UPDATE data SET contact_id = raw_contact_id WHERE _id = " + id);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String path = uri.getPath();
		int n = db.delete(path.equals("/raw_contacts") ? "raw_contacts" : "data", selection, args);
		db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
