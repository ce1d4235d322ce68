/*
 * Generic record endpoints: the first path segment is capitalized and resolved to a record class
 * through RecordManager, which uses the domain registered in SqlContextFilter, so only Build and
 * Portal are known. The second segment is a numeric id for get, update and delete. Insert and
 * update re-read the stored row and return it as JSON.
 */
package nl.syderen.rme;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.mivivel.sql.data.JsonRecordManager;
import net.mivivel.sql.data.Key;
import net.mivivel.sql.data.Record;
import net.mivivel.sql.data.RecordManager;

import nl.syderen.rme.utility.JsonServlet;
import nl.milavel.rme.common.util.Text;

public class CrudServlet extends JsonServlet {
	public <T extends Record<T>> JsonElement doGet(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String[] path = getPath(req);

		String simpleName = Text.capitalize(path[0]);
		// A non-numeric id makes Integer.parseInt throw NumberFormatException.
		int id = Integer.parseInt(path[1]);
		Class<T> type = RecordManager.<T>lookupTypeByName(simpleName);
		Key<T> key = Key.create(type, id);

		T record = key.selectOrNull();
		return JsonRecordManager.toJson(record);
	}

	public <T extends Record<T>> JsonElement doPut(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String[] path = getPath(req);

		String simpleName = Text.capitalize(path[0]);
		Class<T> type = RecordManager.<T>lookupTypeByName(simpleName);
		// No id is read from the path for insert; the record is built only from the request body.
		T toInsert = JsonRecordManager.fromJson(type, (JsonObject) elem);
		toInsert.insert();

		T normalized = toInsert.getKey().select();
		return JsonRecordManager.toJson(normalized);
	}

	public <T extends Record<T>> JsonElement doPost(JsonElement elem, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String[] path = getPath(req);

		String simpleName = Text.capitalize(path[0]);
		int id = Integer.parseInt(path[1]);
		Class<T> type = RecordManager.<T>lookupTypeByName(simpleName);
		Key<T> key = Key.create(type, id);

		T current = key.selectOrNull();
		if (current == null)
			throw new NoSuchElementException();

		T toUpdate = JsonRecordManager.fromJson(type, (JsonObject) elem);
		// The body must describe the same record as the path; a mismatch is rejected before any
		// write.
		if (toUpdate.id != current.id)
			throw new IllegalStateException(); // bad request

		toUpdate.update();

		T normalized = toUpdate.getKey().select();
		return JsonRecordManager.toJson(normalized);
	}

	public <T extends Record<T>> JsonElement doDelete(JsonElement elem, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		String[] path = getPath(req);

		String simpleName = Text.capitalize(path[0]);
		int id = Integer.parseInt(path[1]);
		Class<T> type = RecordManager.<T>lookupTypeByName(simpleName);
		Key<T> key = Key.create(type, id);

		// Deleting a missing record returns false instead of throwing.
		T current = key.selectOrNull();
		if (current == null)
			return new JsonPrimitive(false);
		
		current.delete();
		return new JsonPrimitive(true);
	}
}
