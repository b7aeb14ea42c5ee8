/*
 * Drives the public mailing-list HTTP endpoints end to end. Each test posts JSON through the
 * inherited call helper and checks the reply's msg or success flag. It then reads rows with
 * dbValue to confirm what was stored. Every list name and address carries the suffix u, so each
 * run works on its own rows.
 */
package com.talralia.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PublicApiTest extends ApiTestBase {

	/**
	 * Returns the data array from /get-ml for one address as plain Java values, so it compares
	 * directly with List.of.
	 */
	List<Object> lists(String email) throws Exception {
		return call("/get-ml", "{'addr':'" + email + "'}").getJSONArray("data").toList();
	}

	String subscribe(String path) throws Exception {
		// Subscribe and unsubscribe share this payload of two lists and two addresses. The first
		// list is sent as "N" + u, but the tests expect it back as lowercase "n" + u.
		return call(path, "{'ml':['N" + u + "','o" + u + "'],'addrs':['a" + u + "@x.org','b" + u + "@x.org']}").getString("msg");
	}

	@Test
	void subscribeCreatesTheListsAndGetMlNamesThem() throws Exception {
		assertEquals("Subscribed successfully.", subscribe("/public/subscribe"));
		assertEquals(List.of("n" + u, "o" + u), lists("a" + u + "@x.org"));
		assertEquals(List.of("n" + u, "o" + u), lists("b" + u + "@x.org"));

		// Double-quoted JSON is used here so the apostrophe in the address sits inside a string
		// without clashing with single quotes.
		String apostrophe = "\"addrs\":[\"o'c" + u + "@x.org\"]";
		assertEquals("Subscribed successfully.", call("/public/subscribe", "{\"ml\":[\"n" + u + "\"]," + apostrophe + "}").getString("msg"));
		// The expected text is keyed by the list's database id, so id 42 gives {"1_42": 1}.
		assertEquals("{\"1_" + dbValue("SELECT id FROM addresslist WHERE name = ?", "n" + u) + "\": 1}", al("o'c" + u + "@x.org"));
	}

	@Test
	void unsubscribeRemovesTheListsOnce() throws Exception {
		subscribe("/public/subscribe");
		assertEquals("Unsubscribed successfully.", subscribe("/public/unsubscribe"));
		assertEquals(List.of(), lists("a" + u + "@x.org"));
		// The unsub column for b holds one key per list left, so it has two after leaving both
		// lists.
		assertEquals(2, new JSONObject(dbValue("SELECT unsub::text FROM addr WHERE emailaddr = ?", "b" + u + "@x.org")).length());

		// A repeat unsubscribe finds nothing to update and reports failure. An address never
		// subscribed fails the same way.
		JSONObject again = call("/public/unsubscribe", "{'ml':['n" + u + "'],'addrs':['a" + u + "@x.org']}");
		assertFalse(again.getBoolean("success"));
		assertTrue(again.getString("msg").endsWith(", No records updated."));
		assertFalse(call("/public/unsubscribe", "{'ml':['o" + u + "'],'addrs':['z" + u + "@x.org']}").getBoolean("success"));
	}

	@Test
	void deactivatedListRefusesMessagesUntilActivated() throws Exception {
		subscribe("/public/subscribe");
		assertTrue(call("/public/deactivate", "{'ml':['n" + u + "']}").getBoolean("success"));
		// The boolean column reads back as text, so "f" means inactive.
		assertEquals("f", dbValue("SELECT isactive FROM addresslist WHERE name = ?", "n" + u));
		// subject and msgtmpl are sent base64-encoded.
		JSONObject refused = call("/public/sendmsg", "{'ml':'n" + u + "','subject':'eA==','msgtmpl':'eA=='}");
		assertFalse(refused.getBoolean("success"));
		assertEquals("Mailing List name=n" + u + ", is not active.", refused.getString("msg"));

		assertTrue(call("/public/activate", "{'ml':['n" + u + "']}").getBoolean("success"));
		assertEquals("t", dbValue("SELECT isactive FROM addresslist WHERE name = ?", "n" + u));
	}

	@Test
	void subscriberProfileIsCreatedMergedOrOverwritten() throws Exception {
		String email = "a" + u + "@x.org";
		String profile = "SELECT profile::text FROM addr WHERE emailaddr = ?";
		JSONObject created = call("/update-subscriber-profile", "{'data':[{'addr':'" + email + "','profile':{'a':1}}]}");
		assertEquals("Profile information accepted", created.getString("msg"));
		assertEquals("{\"a\": 1}", dbValue(profile, email));

		call("/update-subscriber-profile", "{'data':[{'addr':'" + email + "','profile':{'a':2,'b':3},'overwrite':true}]}");
		assertEquals("{\"a\": 2}", dbValue(profile, email));

		// Without overwrite, new keys are merged into the stored profile.
		call("/update-subscriber-profile", "{'data':[{'addr':'" + email + "','profile':{'b':3}}]}");
		assertEquals("{\"a\": 2, \"b\": 3}", dbValue(profile, email));

		assertFalse(call("/update-subscriber-profile", "{'data':[{'addr':'no-address','profile':{'a':1}}]}").getBoolean("success"));
	}

	@Test
	void mlProfileStoresDecodedTemplates() throws Exception {
		// Templates travel base64-encoded, and the assertions check that the decoded text was
		// stored.
		String subject = b64("Hi {{who}}");
		String body = b64("<p>{{who}}</p>");
		JSONObject created = call("/update-ml-profile", "{'data':[{'ml':'n" + u + "','profile':{'desc':'News','subtemplate':'" + subject + "'}}]}");
		assertEquals("Profile information accepted", created.getString("msg"));
		assertEquals("ml|News|Hi {{who}}", dbValue("SELECT altype || '|' || description || '|' || subtemplate FROM addresslist WHERE app = 1 AND name = ?", "n" + u));

		// A later update replaces the description and adds the body template.
		call("/update-ml-profile", "{'data':[{'ml':'n" + u + "','profile':{'desc':'Daily','subtemplate':'" + subject + "','bodytemplate':'" + body + "'}}]}");
		assertEquals("Daily|<p>{{who}}</p>", dbValue("SELECT description || '|' || bodytemplate FROM addresslist WHERE app = 1 AND name = ?", "n" + u));
	}

}
