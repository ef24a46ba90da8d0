package c.i.a.y;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The controller edition's location database: the policy, event and event-state tables that the
 * coordinate viewer lists. One instance per process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, "location.db", null, 1);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public SQLiteDatabase openDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE policy (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
		db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
		db.execSQL("CREATE TABLE event_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		super.close();
		synchronized (DatabaseHelper.class) {
			instance = null;
		}
	}
}
