/*
 * Record stored in the Build table, with one public field per column; the transient $meta carries
 * the portals linked to a build alongside the stored fields.
 */
package nl.syderen.rme.dao;

import java.util.ArrayList;
import java.util.List;

import net.mivivel.sql.data.Record;
import net.mivivel.sql.data.TableName;

@TableName(name = "Build")
public class Build extends Record<Build> {
	public String name;
	public String category;
	public long moment;
	public String suitecrm_layout_sha1;
	public String suitecrm_layout_json;
	public String file_root;
	public String http_root;

	public transient Meta $meta;

	public static class Meta {
		/** the portals that point at this build */
		public final List<Portal> portals = new ArrayList<>();
	}
}
