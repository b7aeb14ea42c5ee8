package com.talralia.ml;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talralia.ml.db.AppConfig;
import com.talralia.ml.db.DataSourceManger;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import redis.clients.jedis.Jedis;

/**
 * Runs the whole application against the PostgreSQL database and Redis of application.properties.
 * Every test names its lists and addresses with its own suffix, so runs do not meet.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ApiTestBase {
	static final String TOKEN = "TESTTOKEN";

	@Autowired
	MockMvc mvc;

	@Autowired
	AppConfig config;

	final String u = Long.toString(System.nanoTime(), 36);

	/**
	 * Stands in for the sign-in service: a session for apps 1 and 2.
	 */
	@BeforeEach
	void seedSession() {
		try (Jedis jedis = new Jedis(config.getSessionRedisHost(), config.getSessionRedisPort())) {
			jedis.hset(config.getSessionKeyName() + TOKEN, "applist", "[1,2]");
		}
	}

	JSONObject call(String path, String body) throws Exception {
		return send(post("/ml/api/v1" + path).header("Authorization", "Bearer " + TOKEN)
				.contentType(MediaType.APPLICATION_JSON).content(body));
	}

	JSONObject upload(String path, String csv) throws Exception {
		MockMultipartFile file = new MockMultipartFile("file", "data.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
		return send(multipart("/ml/api/v1" + path).file(file).header("Authorization", "Bearer " + TOKEN));
	}

	JSONObject send(MockHttpServletRequestBuilder request) throws Exception {
		return new JSONObject(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	/**
	 * Creates an address list of app 1 and returns its id.
	 */
	int createList(String name, String altype) throws Exception {
		call("/internal/al/add", "{'app':1,'name':'" + name + "','altype':'" + altype + "'}");
		return call("/internal/al/search", "{'app':1,'name':'" + name + "','altype':'" + altype + "'}")
				.getJSONObject("data").getInt("id");
	}

	static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The address list keys stored on an address, null without the address.
	 */
	String al(String email) throws Exception {
		return dbValue("SELECT al::text FROM addr WHERE emailaddr = ?", email);
	}

	/**
	 * The first column of the first row as text, null without a row.
	 */
	String dbValue(String sql, Object... params) throws Exception {
		try (Connection connection = DataSourceManger.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getString(1) : null;
			}
		}
	}

}
