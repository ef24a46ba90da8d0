package c.i.a.y;

/** The event table of the location database. */
public class EventDao extends TableDao {
	private static EventDao instance;

	private EventDao(DatabaseHelper dbHelper) {
		super(dbHelper, "event");
	}

	public static synchronized EventDao getInstance(DatabaseHelper dbHelper) {
		if (instance == null || instance.dbHelper != dbHelper) {
			instance = new EventDao(dbHelper);
		}
		return instance;
	}
}
