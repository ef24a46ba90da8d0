package c.i.a.y;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/** Reads the rows of one table of the location database as ContentValues. */
public class TableDao {
	public final DatabaseHelper dbHelper;
	public final String table;

	public TableDao(DatabaseHelper dbHelper, String table) {
		this.dbHelper = dbHelper;
		this.table = table;
	}

	public ContentValues cursorToValues(Cursor cursor) {
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		return values;
	}

	public List<ContentValues> queryAll() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = dbHelper.openDatabase().query(table, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				rows.add(cursorToValues(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}
}
