/*
 * Exposes the activation_info table of the tca.db database, opened through ActivationDbHelper, as
 * a content provider under activationUri. insert, delete and update each open a writable database,
 * run one call, close it and return the result, while query returns a cursor.
 */
package com.lornevan.totalcontrol.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import database.ActivationDbHelper;

public class MyContentProvider extends ContentProvider {

	public static final Uri activationUri = Uri.parse("content://com.lornevan.totalcontrol.provider/activation_info");
	
	public ActivationDbHelper dbHelper;	
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count = db.delete("activation_info", selection, selectionArgs);
		db.close();
		return count;
	}

	@Override
	public final String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		long id = db.insert("activation_info",  null,  values);
		db.close();
		
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI ending in
		// /-1.
		return  ContentUris.withAppendedId(activationUri, id);
	}

	@Override
	public final boolean onCreate() {
		this.dbHelper = new ActivationDbHelper(this.getContext(), "tca.db", null, 1);
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		// Selects every column and row; the database is left open because the returned cursor
		// reads from it.
		return  db.rawQuery("select * from activation_info", null);

	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count = db.update("activation_info", values, selection, selectionArgs);
		db.close();
		return count;
	}

}
