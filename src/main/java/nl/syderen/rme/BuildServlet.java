/*
 * JSON endpoints that list builds and, in doGetFetch, start a new build only when the current team
 * model differs from every stored build of its category. Before each request is handled, the
 * servlet sleeps for a short random time. doGetAll counts each build's portals through the Fetcher
 * resolution registered in SqlContextFilter.
 */
package nl.syderen.rme;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import log.Log;

import net.mivivel.sql.data.Fetcher;
import net.mivivel.sql.data.JdbcRecordManager;
import net.mivivel.sql.data.JsonRecordManager;
import net.mivivel.sql.data.RecordQuery;

import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;
import nl.milavel.rme.common.util.JsonUtils;
import nl.syderen.rme.utility.JsonServlet;
import nl.milavel.rme.common.Hash;

public class BuildServlet extends JsonServlet {
	@Override
	protected void onBeforeService(HttpServletRequest req, HttpServletResponse resp) {
		super.onBeforeService(req, resp);

		// delay each request by 500 to 1000 ms
		try {
			// Math.random is in [0, 1), so the sleep lasts between 500 and 999 ms.
			Thread.sleep(500 + (long) (Math.random() * 500));
		} catch (InterruptedException exc) {
		}
	}

	public JsonElement doGetAll(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		RecordQuery rq = new RecordQuery();
		rq.withSQL("SELECT Build.*        ");
		rq.withSQL("  FROM Build          ");
		rq.withSQL(" ORDER BY id DESC     ");
		List<Build> builds = rq.queryOrdered(Build.class);
		// resolve inline counts
		Fetcher f = new Fetcher();
		f.addAll(builds);
		f.addAll(JdbcRecordManager.queryAll(Portal.class));
		f.resolve();
		return JsonRecordManager.toJsonArray(builds, new JsonRecordManager.JsonTransformer<Build>() {
			@Override
			public void transform(Build record, JsonObject obj) {
				// Each listed item carries a JSON null in place of the stored layout.
				obj.add("suitecrm_layout_json", null);
				obj.addProperty("portal_usage_count", record.$meta.portals.size());
			}
		});
	}

	public JsonElement doGetByCategory(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String category = getPath(req)[1];
		RecordQuery rq = new RecordQuery();
		rq.withSQL("SELECT Build.*        ");
		rq.withSQL("  FROM Build          ");
		rq.withSQL(" WHERE category = :category ");
		rq.withSQL(" ORDER BY id DESC     ");
		rq.withParam("category", category);
		List<Build> builds = rq.queryOrdered(Build.class);
		return JsonRecordManager.toJsonArray(builds, new JsonRecordManager.JsonTransformer<Build>() {
			@Override
			public void transform(Build record, JsonObject obj) {
				obj.add("suitecrm_layout_json", null);
			}
		});
	}
	
	public JsonElement doGetFetch(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		final String categoryName = "Deployable";
		final String categoryUUID = "70662b81-ea25-82c5-b889-56543b0a5987";
		
		final JsonObject teamModel = SuiteCRM.getTeamModel(categoryUUID);
		// The SHA-1 hex of the model's JSON text is the reuse key: a Build with the same category
		// and hash means the model is unchanged and nothing is built.
		final String hash = Hash.utf8sha1hex(JsonUtils.toJson(teamModel));

		RecordQuery rq = new RecordQuery();
		rq.withSQL("SELECT Build.*");
		rq.withSQL("  FROM Build");
		rq.withSQL(" WHERE category = :category");
		rq.withSQL("   AND suitecrm_layout_sha1 = :hash");
		rq.withParam("category", categoryName);
		rq.withParam("hash", hash);

		Build found = rq.queryFirstIfAny(Build.class);

		boolean isNewBuild = (found == null);

		Log.info("isNewBuild: " + isNewBuild);

		if (isNewBuild) {
			Build build = new Build();
			// The real name needs the id, which is read only after insert; for example id 12 is
			// renamed "Build 12".
			build.name = "Build -1";
			build.category = categoryName;
			build.moment = System.currentTimeMillis();
			build.suitecrm_layout_sha1 = hash;
			build.suitecrm_layout_json = JsonUtils.toJson(teamModel);
			build.insert();

			build.name = "Build " + build.id;
			build.update();

			// Reloads the stored row so BuildService works from the persisted values.
			build = build.getKey().select();

			BuildService.build(build);
		}

		// true means a build ran; a failure inside BuildService propagates as an exception rather
		// than returning false.
		return new JsonPrimitive(isNewBuild);
	}
}
