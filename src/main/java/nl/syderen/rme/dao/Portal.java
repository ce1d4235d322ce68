/*
 * Record stored in the Portal table; its build Key is typed by @ForeignKey, which loading uses to
 * turn the stored id into a Key.
 */
package nl.syderen.rme.dao;

import net.mivivel.sql.data.ForeignKey;
import net.mivivel.sql.data.Key;
import net.mivivel.sql.data.Record;
import net.mivivel.sql.data.TableName;

@TableName(name = "Portal")
public class Portal extends Record<Portal> {
	public String name;
	@ForeignKey(type = Build.class)
	public Key<Build> build;
	public String http_root;
	public String style_url;

	public transient Meta $meta;

	public static class Meta {
	}
}
