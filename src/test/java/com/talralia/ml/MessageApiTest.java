/*
 * Tests message sending: each test points the relay URL and dump folder at a local HTTP listener
 * and a temporary folder, then checks the JSON the listener receives. Subscribers come from the
 * public subscribe and profile endpoints, so the relayed profile carries their fullname. The tests
 * cover tag substitution, templates stored on the list, the optin list, refused messages, and the
 * cluster role that writes the message to a file.
 */
package com.talralia.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The relay server is a listener of the test's own on a free local port.
 */
class MessageApiTest extends ApiTestBase {

	/**
	 * A new folder for each test; it serves as the dump folder and, in the cluster test, as the
	 * file store.
	 */
	@TempDir
	Path folder;

	HttpServer relay;
	/**
	 * Every JSON body the listener receives, in arrival order.
	 */
	final List<JSONObject> relayed = new ArrayList<>();
	/**
	 * These keep the configured values; config is the application's bean, so stopRelay must put
	 * them back.
	 */
	String relayUrl;
	String dumpFolder;

	@BeforeEach
	void startRelay() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the relay URL is built.
		relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		relay.createContext("/", exchange -> {
			relayed.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		relay.start();
		relayUrl = config.getMessageRelayUrl();
		dumpFolder = config.getMessageDumpFolder();
		config.setMessageRelayUrl("http://localhost:" + relay.getAddress().getPort() + "/relay");
		config.setMessageDumpFolder(folder.toString());
	}

	@AfterEach
	void stopRelay() {
		relay.stop(0);
		config.setMessageRelayUrl(relayUrl);
		config.setMessageDumpFolder(dumpFolder);
	}

	static String decoded(JSONObject message, String key) {
		return new String(Base64.getDecoder().decode(message.getString(key)), StandardCharsets.UTF_8);
	}

	void subscribeWithNames(String ml) throws Exception {
		call("/public/subscribe", "{'ml':['" + ml + "'],'addrs':['a" + u + "@x.org','b" + u + "@x.org']}");
		// Setting a fullname on each address is what lets the relayed profile show Ann and Bob.
		call("/update-subscriber-profile", "{'data':[{'addr':'a" + u + "@x.org','profile':{'fullname':'Ann'}},"
				+ "{'addr':'b" + u + "@x.org','profile':{'fullname':'Bob'}}]}");
	}

	@Test
	void relayRendersTheMessageAndPostsItToTheRelayServer() throws Exception {
		subscribeWithNames("n" + u);
		// Tag values are base64 as well, and {{who}} takes the decoded tag in both subject and
		// body.
		JSONObject answer = call("/public/sendmsg", "{'ml':'n" + u + "','subject':'" + b64("Hi {{who}}") + "','msgtmpl':'"
				+ b64("Dear {{who}}") + "','tags':{'who':'" + b64("Ann") + "'},'fromAddress':'f@x.org','replyTo':'r@x.org'}");
		assertEquals("Message Accepted.", answer.getString("msg"));

		// One post goes out for the whole list, with both subscribers in sendTo.
		assertEquals(1, relayed.size());
		JSONObject message = relayed.get(0);
		assertEquals(List.of("a" + u + "@x.org", "b" + u + "@x.org"), message.getJSONArray("sendTo").toList());
		assertEquals("Ann", message.getJSONObject("profile").getString("a" + u + "@x.org"));
		assertEquals("Bob", message.getJSONObject("profile").getString("b" + u + "@x.org"));
		assertEquals("Hi Ann", decoded(message, "subject"));
		assertEquals("Dear Ann", decoded(message, "msgtmpl"));
		assertEquals("f@x.org", message.getString("fromAddress"));

		// The incoming request is also dumped as a REQUEST_*.log file holding the body as it was
		// sent, single quotes included.
		File[] dumps = folder.toFile().listFiles((dir, name) -> name.startsWith("REQUEST_") && name.endsWith(".log"));
		assertEquals(1, dumps.length);
		assertTrue(Files.readString(dumps[0].toPath()).contains("'ml':'n" + u + "'"));
	}

	@Test
	void relayRendersStoredTemplatesAndOptinGoesToTheRecipientAlone() throws Exception {
		subscribeWithNames("n" + u);
		call("/update-ml-profile", "{'data':[{'ml':'n" + u + "','profile':{'subtemplate':'" + b64("News for {{who}}")
				+ "','bodytemplate':'" + b64("Body for {{who}}") + "'}}]}");
		// The message names no subject or body, so the list's stored templates are used, and the
		// sender falls back to config.getFromAddress().
		assertTrue(call("/public/sendmsg", "{'ml':'n" + u + "','tags':{'who':'" + b64("Bob") + "'}}").getBoolean("success"));
		assertEquals("News for Bob", decoded(relayed.get(0), "subject"));
		assertEquals("Body for Bob", decoded(relayed.get(0), "msgtmpl"));
		assertEquals(config.getFromAddress(), relayed.get(0).getString("fromAddress"));

		createList("_optin", "ml");
		// On _optin with rcptaddr, the message goes to that address alone, with its profile
		// attached.
		assertTrue(call("/public/sendmsg", "{'ml':'_optin','rcptaddr':'a" + u + "@x.org','subject':'eA==','msgtmpl':'eA=='}").getBoolean("success"));
		assertEquals(List.of("a" + u + "@x.org"), relayed.get(1).getJSONArray("sendTo").toList());
		assertEquals("Ann", relayed.get(1).getJSONObject("profile").getString("a" + u + "@x.org"));
	}

	@Test
	void relayRefusesInvalidMessages() throws Exception {
		subscribeWithNames("n" + u);
		// A valid list with a short base64 subject and body; each following call adds one bad
		// field to it.
		String ml = "'ml':'n" + u + "','subject':'eA==','msgtmpl':'eA=='";
		assertEquals("Invalid replay to Email address =bad", call("/public/sendmsg", "{" + ml + ",'replyTo':'bad'}").getString("msg"));
		assertEquals("Invalid from email address =bad", call("/public/sendmsg", "{" + ml + ",'fromAddress':'bad'}").getString("msg"));
		assertEquals("Invalid Attachemnt =c, not valid base64 file.",
				call("/public/sendmsg", "{" + ml + ",'attachments':[{'cid':'c','body':'not base64!'}]}").getString("msg"));
		assertEquals("Missing cid for attachment ",
				call("/public/sendmsg", "{" + ml + ",'attachments':[{'iscid':true,'body':'eA=='}]}").getString("msg"));
		assertEquals("Mailing List name=z" + u + ", not found.",
				call("/public/sendmsg", "{'ml':'z" + u + "','subject':'eA=='}").getString("msg"));
		// With neither a subject nor a stored template, the subject is reported missing; a subject
		// alone still lacks the body.
		assertEquals("subtemplate not added!", call("/public/sendmsg", "{'ml':'n" + u + "'}").getString("msg"));
		assertEquals("bodytemplate not added!", call("/public/sendmsg", "{'ml':'n" + u + "','subject':'eA=='}").getString("msg"));
		// The profile update creates list e+u with no subscribers, which sendmsg then reports as
		// empty.
		call("/update-ml-profile", "{'data':[{'ml':'e" + u + "','profile':{'desc':'empty'}}]}");
		JSONObject empty = call("/public/sendmsg", "{'ml':'e" + u + "','subject':'eA=='}");
		assertFalse(empty.getBoolean("success"));
		assertEquals("Mailing list ml=e" + u + ", is empty.", empty.getString("msg"));
		// None of the refused messages reached the relay.
		assertEquals(0, relayed.size());
	}

	@Test
	void otherRoleStoresTheMessageAsAFile() throws Exception {
		String role = config.getMessageRole();
		String filepath = config.getFilepath();
		config.setMessageRole("cluster");
		config.setFilepath(folder.toString());
		try {
			// List n+u is never created in this test, yet the cluster role accepts the message.
			JSONObject answer = call("/public/sendmsg", "{'ml':'n" + u + "','subject':'eA=='}");
			assertEquals("Message accepted from cluster!", answer.getString("msg"));

			// A folder that does not exist makes storing fail, and the answer reports the failure.
			config.setFilepath(folder.resolve("missing").toString());
			JSONObject refused = call("/public/sendmsg", "{'ml':'n" + u + "','subject':'eA=='}");
			assertFalse(refused.getBoolean("success"));
			assertEquals("Error processing message from cluster", refused.getString("msg"));
		} finally {
			config.setMessageRole(role);
			config.setFilepath(filepath);
		}
		// Only the accepted message left a file besides the request dumps, and that file holds the
		// message JSON with its ml.
		File[] stored = folder.toFile().listFiles((dir, name) -> !name.startsWith("REQUEST_"));
		assertEquals(1, stored.length);
		assertEquals("n" + u, new JSONObject(Files.readString(stored[0].toPath())).getString("ml"));
		assertEquals(0, relayed.size());
	}

}
