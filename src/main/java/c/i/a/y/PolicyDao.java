package c.i.a.y;

/** The policy table of the location database. */
public class PolicyDao extends TableDao {
	private static PolicyDao instance;

	private PolicyDao(DatabaseHelper dbHelper) {
		super(dbHelper, "policy");
	}

	public static synchronized PolicyDao getInstance(DatabaseHelper dbHelper) {
		if (instance == null || instance.dbHelper != dbHelper) {
			instance = new PolicyDao(dbHelper);
		}
		return instance;
	}
}
