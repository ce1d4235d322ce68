/*
 * Lists portals newest first and publishes a portal to its build's files. Before each request the
 * servlet sleeps for 500 to 999 ms, as BuildServlet does.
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

import net.mivivel.sql.data.JsonRecordManager;
import net.mivivel.sql.data.RecordQuery;

import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;
import nl.syderen.rme.utility.JsonServlet;

public class PortalServlet extends JsonServlet {
	@Override
	protected void onBeforeService(HttpServletRequest req, HttpServletResponse resp) {
		super.onBeforeService(req, resp);

		// delay each request by 500 to 1000 ms
		try {
			Thread.sleep(500 + (long) (Math.random() * 500));
		} catch (InterruptedException exc) {
		}
	}

	public JsonElement doGetAll(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		RecordQuery rq = new RecordQuery();
		rq.withSQL("SELECT Portal.*       ");
		rq.withSQL("  FROM Portal         ");
		rq.withSQL(" ORDER BY id DESC     ");
		List<Portal> portals = rq.queryOrdered(Portal.class);
		return JsonRecordManager.toJsonArray(portals);
	}
	
	public JsonElement doPostPublish(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The portal comes from the request body rather than the database; publish then stores its
		// build key and HTTP root.
		final Portal portal = JsonRecordManager.fromJson(Portal.class, (JsonObject) elem);
		
		// A body without a build reference makes this call throw NullPointerException.
		final Build build = portal.build.select();
		
		BuildService.publish(portal, build);
		
		return new JsonPrimitive(true);
	}
}
