/*
 * Tests the address list endpoints: who may call them, create, search, list and delete. Access
 * rests on the session seeded in ApiTestBase, which allows apps 1 and 2 for the test token. Each
 * check reads the answer's success and msg and, where rows should change or stay absent, the
 * addresslist and addr tables.
 */
package com.talralia.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AddressListApiTest extends ApiTestBase {

	@Test
	void refusesCallersWithoutSessionForTheApp() throws Exception {
		// No Authorization header at all; the answer still comes back with status 200 and is
		// refused only in its body.
		JSONObject noToken = send(post("/ml/api/v1/internal/al/add").contentType(MediaType.APPLICATION_JSON)
				.content("{'app':1,'name':'l" + u + "','altype':'ml'}"));
		assertFalse(noToken.getBoolean("success"));
		assertEquals("Not authorized to access.", noToken.getString("msg"));

		// A valid token used for an app outside its applist [1,2] is refused the same way, and no
		// list is created.
		JSONObject otherApp = call("/internal/al/add", "{'app':3,'name':'l" + u + "','altype':'ml'}");
		assertFalse(otherApp.getBoolean("success"));
		assertEquals("Not authorized to access.", otherApp.getString("msg"));
		assertNull(dbValue("SELECT id FROM addresslist WHERE name = ?", "l" + u));
	}

	@Test
	void parallelRequestsEachReadTheirSession() throws Exception {
		int id = createList("l" + u, "ml");
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<JSONObject>> answers = new ArrayList<>();
		// 200 requests run at once over 16 threads with the same token, and every one must
		// succeed.
		for (int i = 0; i < 200; i++) {
			answers.add(pool.submit(() -> call("/internal/al/list", "{'app':1,'alIds':[" + id + "]}")));
		}
		for (Future<JSONObject> answer : answers) {
			assertTrue(answer.get().getBoolean("success"));
		}
		pool.shutdown();
	}

	@Test
	void addCreatesOnceAndChecksTheType() throws Exception {
		// Type ML is stored as ml, so the type is accepted in any case and stored in lower case.
		JSONObject created = call("/internal/al/add", "{'app':1,'name':'l" + u + "','altype':'ML','description':'d'}");
		assertTrue(created.getBoolean("success"));
		assertEquals("Address List Created successfully.", created.getString("msg"));
		assertEquals("ml", dbValue("SELECT altype FROM addresslist WHERE app = 1 AND name = ?", "l" + u));

		// A repeated name is not an error: success stays true, and only the message reports the
		// existing record.
		JSONObject again = call("/internal/al/add", "{'app':1,'name':'l" + u + "','altype':'ml'}");
		assertTrue(again.getBoolean("success"));
		assertEquals("Record with name= l" + u + ", app= 1 allready exists.", again.getString("msg"));

		JSONObject badType = call("/internal/al/add", "{'app':1,'name':'t" + u + "','altype':'zz'}");
		assertFalse(badType.getBoolean("success"));
		assertEquals("Invalid alType=zz only " + config.getValidAlType() + " supported.", badType.getString("msg"));

		// Without altype the add fails with a general message and leaves no row.
		JSONObject noType = call("/internal/al/add", "{'app':1,'name':'t" + u + "'}");
		assertFalse(noType.getBoolean("success"));
		assertEquals("Error in creating Address List name t" + u, noType.getString("msg"));
		assertNull(dbValue("SELECT id FROM addresslist WHERE name = ?", "t" + u));
	}

	@Test
	void searchAndListFindTheLists() throws Exception {
		int first = createList("a" + u, "ml");
		int second = createList("b" + u, "al");

		JSONObject found = call("/internal/al/search", "{'app':1,'name':'b" + u + "','altype':'al'}");
		assertTrue(found.getBoolean("success"));
		assertEquals(second, found.getJSONObject("data").getInt("id"));

		// The test expects the lists back in the order a, b, which is both their creation order
		// and the order of the ids sent.
		JSONArray listed = call("/internal/al/list", "{'app':1,'alIds':[" + first + "," + second + "]}").getJSONArray("data");
		assertEquals(2, listed.length());
		assertEquals("a" + u, listed.getJSONObject(0).getString("name"));
		assertEquals("b" + u, listed.getJSONObject(1).getString("name"));
	}

	@Test
	void deleteIsRefusedWhileInUseUnlessForced() throws Exception {
		int id = createList("l" + u, "ml");
		int kept = createList("k" + u, "ml");
		call("/internal/al/addr/add", "{'app':1,'emailaddr':'a" + u + "@x.org','al':[" + id + "," + kept + "]}");

		// The list is on an address, so a plain delete is refused.
		JSONObject inUse = call("/internal/al/delete", "{'app':1,'id':" + id + "}");
		assertFalse(inUse.getBoolean("success"));
		assertEquals("Address List =" + id + " is in use, can not delete.", inUse.getString("msg"));

		// force deletes the list and drops its key from the address, leaving the other list's key.
		JSONObject forced = call("/internal/al/delete", "{'app':1,'id':" + id + ",'force':true}");
		assertTrue(forced.getBoolean("success"));
		assertNull(dbValue("SELECT id FROM addresslist WHERE id = ?", id));
		assertEquals("{\"1_" + kept + "\": 1}", al("a" + u + "@x.org"));

		int unused = createList("u" + u, "ml");
		assertTrue(call("/internal/al/delete", "{'app':1,'id':" + unused + "}").getBoolean("success"));
		assertNull(dbValue("SELECT id FROM addresslist WHERE id = ?", unused));

		// Deleting the same id a second time finds no list.
		JSONObject unknown = call("/internal/al/delete", "{'app':1,'id':" + id + "}");
		assertFalse(unknown.getBoolean("success"));
		assertTrue(unknown.getString("msg").startsWith("Address List Not found"));
	}

}
