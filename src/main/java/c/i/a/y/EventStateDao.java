package c.i.a.y;

/** The event_state table of the location database. */
public class EventStateDao extends TableDao {
	private static EventStateDao instance;

	private EventStateDao(DatabaseHelper dbHelper) {
		super(dbHelper, "event_state");
	}

	public static synchronized EventStateDao getInstance(DatabaseHelper dbHelper) {
		if (instance == null || instance.dbHelper != dbHelper) {
			instance = new EventStateDao(dbHelper);
		}
		return instance;
	}
}
