/*
 * Test record with one field per stored type; its hooks reject the text "invalid" and log insert,
 * update and delete events into a string the tests read.
 */
package net.mivivel.sql.data;

/** a test record with a field of each stored type */
@TableName(name = "Sample")
public class Sample extends Record<Sample> {
	/**
	 * DDL that TestDb.reset uses to recreate the table; parent and color are nullable columns,
	 * while the primitive columns are NOT NULL.
	 */
	public static final String TABLE = "CREATE TABLE Sample (id INT AUTO_INCREMENT PRIMARY KEY, flag BOOLEAN NOT NULL,"
			+ " count INT NOT NULL, big BIGINT NOT NULL, text VARCHAR(255), parent INT, color VARCHAR(20))";

	public enum Color {
		RED, GREEN
	}

	public boolean flag;
	public int count;
	public long big;
	public String text;
	@ForeignKey(type = Sample.class)
	public Key<Sample> parent;
	public Color color;

	/**
	 * Not a column in TABLE; each hook appends one entry ending in ';'.
	 */
	public transient String events = "";

	@Override
	protected void validate() {
		if ("invalid".equals(text)) {
			throw new IllegalStateException("invalid text");
		}
	}

	@Override
	protected void onInserted() {
		events += "inserted;";
	}

	@Override
	protected void onUpdated(Sample prev) {
		events += "updated from " + prev.text + ";";
	}

	@Override
	protected void onDeleted(Sample prev) {
		events += "deleted;";
	}
}
