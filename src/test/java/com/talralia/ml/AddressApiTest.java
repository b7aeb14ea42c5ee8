/*
 * Tests the address endpoints through the running application: add, list, delete and their CSV
 * bulk forms. Each test first creates its lists with createList and then reads the stored list
 * keys back through al and dbValue, so the assertions check the database and not only the answer.
 * Keys take the form app_listId, valued 1 for a list of type ml and 0 otherwise.
 */
package com.talralia.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AddressApiTest extends ApiTestBase {

	@Test
	void addCreatesThenUpdatesKeepingEarlierLists() throws Exception {
		int first = createList("a" + u, "ml");
		int second = createList("b" + u, "al");
		String email = "a" + u + "@x.org";

		JSONObject created = call("/internal/al/addr/add", "{'app':1,'emailaddr':'" + email + "','al':[" + first + "],'tags':['t']}");
		assertTrue(created.getBoolean("success"));
		assertEquals("Create new  Address record successfully", created.getString("msg"));

		JSONObject updated = call("/internal/al/addr/add", "{'app':1,'emailaddr':'" + email + "','al':[" + second + "]}");
		assertTrue(updated.getBoolean("success"));
		assertEquals("Address Record updated successfully", updated.getString("msg"));
		// Both sides pass through JSONObject, so the spacing of the stored text does not affect
		// the comparison.
		assertEquals(new JSONObject().put("1_" + first, 1).put("1_" + second, 0).toString(),
				new JSONObject(al(email)).toString());
	}

	@Test
	void addRefusesInvalidAddressesAndLists() throws Exception {
		int id = createList("a" + u, "ml");
		JSONObject invalid = call("/internal/al/addr/add", "{'app':1,'emailaddr':'no-address','al':[" + id + "]}");
		assertFalse(invalid.getBoolean("success"));
		assertEquals("Request: Email (emailaddr) not passed or is not valid", invalid.getString("msg"));

		JSONObject noList = call("/internal/al/addr/add", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[]}");
		assertFalse(noList.getBoolean("success"));
		assertEquals("Request: Address List (al) not found.", noList.getString("msg"));

		// One unknown id (0) refuses the whole request: the message repeats every id as sent, and
		// no address record is created.
		JSONObject unknownList = call("/internal/al/addr/add", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[" + id + ",0]}");
		assertFalse(unknownList.getBoolean("success"));
		assertEquals("Address List ids does not exists ids=[" + id + ", 0]", unknownList.getString("msg"));
		assertNull(al("a" + u + "@x.org"));
	}

	@Test
	void listReturnsTheAddressesOnAnyOfTheLists() throws Exception {
		int first = createList("a" + u, "ml");
		int second = createList("b" + u, "ml");
		call("/internal/al/addr/add", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[" + first + "]}");
		call("/internal/al/addr/add", "{'app':1,'emailaddr':'b" + u + "@x.org','al':[" + second + "]}");

		JSONArray onFirst = call("/internal/al/addr/list", "{'app':1,'al':[" + first + "]}").getJSONArray("data");
		assertEquals(1, onFirst.length());
		assertEquals("a" + u + "@x.org", onFirst.getJSONObject(0).getString("emailaddr"));
		// Asking for both lists returns the addresses on either one, so the count is two.
		assertEquals(2, call("/internal/al/addr/list", "{'app':1,'al':[" + first + "," + second + "]}").getJSONArray("data").length());
	}

	@Test
	void deleteRemovesTheListsAndMarksTheUnsubscribe() throws Exception {
		int first = createList("a" + u, "ml");
		int second = createList("b" + u, "ml");
		call("/internal/al/addr/add", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[" + first + "," + second + "]}");
		call("/internal/al/addr/add", "{'app':1,'emailaddr':'b" + u + "@x.org','al':[" + first + "]}");

		// The first address is sent in upper case and still loses the list, so the delete matches
		// addresses regardless of case.
		JSONObject removed = call("/internal/al/addr/delete",
				"{'app':1,'emailaddrs':['A" + u + "@x.org','b" + u + "@x.org'],'al':[" + first + "],'markunsub':true}");
		assertTrue(removed.getBoolean("success"));
		assertEquals("{\"1_" + second + "\": 1}", al("a" + u + "@x.org"));
		assertEquals("{}", al("b" + u + "@x.org"));
		// With markunsub true, the removal time is recorded under the removed list's key.
		assertTrue(new JSONObject(dbValue("SELECT unsub::text FROM addr WHERE emailaddr = ?", "b" + u + "@x.org")).has("1_" + first));

		// Without markunsub, the list is removed but no unsub key is added for it.
		assertTrue(call("/internal/al/addr/delete", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[" + second + "]}").getBoolean("success"));
		assertEquals("{}", al("a" + u + "@x.org"));
		assertFalse(new JSONObject(dbValue("SELECT unsub::text FROM addr WHERE emailaddr = ?", "a" + u + "@x.org")).has("1_" + second));

		JSONObject unknown = call("/internal/al/addr/delete", "{'app':1,'emailaddr':'c" + u + "@x.org','al':[" + first + "]}");
		assertFalse(unknown.getBoolean("success"));
		assertEquals("Email Addr not exists =[c" + u + "@x.org]", unknown.getString("msg"));
	}

	@Test
	void bulkAddKeepsAllLinesOrNone() throws Exception {
		int id = createList("a" + u, "ml");
		// Each CSV line holds the app, a quoted comma-separated set of addresses, a list id and an
		// active flag; the false on the second line is stored as inactive.
		JSONObject added = upload("/internal/al/addr/bulkadd", "1,\"a" + u + "@x.org,b" + u + "@x.org\"," + id + ",true\n1,\"c" + u + "@x.org\"," + id + ",false");
		assertTrue(added.getBoolean("success"));
		assertEquals("{\"1_" + id + "\": 1}", al("b" + u + "@x.org"));
		assertEquals("f", dbValue("SELECT isactive FROM addr WHERE emailaddr = ?", "c" + u + "@x.org"));

		// The second line names list 0, so the upload fails with that line number, and the valid
		// first line is not kept either.
		JSONObject failed = upload("/internal/al/addr/bulkadd", "1,\"d" + u + "@x.org\"," + id + ",true\n1,\"e" + u + "@x.org\",0,true");
		assertFalse(failed.getBoolean("success"));
		assertEquals("Address List ids does not exists ids=[0], Line no=2", failed.getString("msg"));
		assertNull(al("d" + u + "@x.org"));
	}

	@Test
	void bulkDeleteKeepsAllLinesOrNone() throws Exception {
		int id = createList("a" + u, "ml");
		upload("/internal/al/addr/bulkadd", "1,\"a" + u + "@x.org,b" + u + "@x.org\"," + id + ",true");

		JSONObject failed = upload("/internal/al/addr/bulkdelete", "1,\"a" + u + "@x.org\"," + id + ",true\n1,\"z" + u + "@x.org\"," + id + ",false");
		assertFalse(failed.getBoolean("success"));
		assertEquals("Email Addr not exists =[z" + u + "@x.org], Line no=2", failed.getString("msg"));
		assertEquals("{\"1_" + id + "\": 1}", al("a" + u + "@x.org"));

		JSONObject removed = upload("/internal/al/addr/bulkdelete", "1,\"a" + u + "@x.org,b" + u + "@x.org\"," + id + ",true");
		assertTrue(removed.getBoolean("success"));
		assertEquals("{}", al("a" + u + "@x.org"));
		assertEquals("{}", al("b" + u + "@x.org"));
	}

}
