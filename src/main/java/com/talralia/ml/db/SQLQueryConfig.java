/*
 * Loads named SQL statements from a properties file into one static map and serves them by key.
 * loadQueries must run before getQuery; until then, and for any key absent from the file, getQuery
 * logs an error and returns null. After a load, every stored entry is also printed to standard
 * output.
 */
package com.talralia.ml.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLQueryConfig {
	private static final Logger logger = LoggerFactory.getLogger(SQLQueryConfig.class);

	/**
	 * Shared by every caller for the life of the class, only added to and never cleared.
	 */
	static Map<String, String> queryMap = new HashMap<String, String>();

	/**
	 * Keys and queries are trimmed before storing. Repeated loads overwrite matching keys and
	 * never remove others. An IOException is printed and rethrown, so a missing file fails the
	 * load.
	 */
	public static void loadQueries(String queryFile) throws Exception {
		System.out.println("Loading SQL Query=="+queryFile);
		logger.debug("Loading SQL Queries from query file : " + queryFile);
		Properties properties = new Properties();
		try (FileInputStream fileInputStream = new FileInputStream(queryFile)) {
			properties.load(fileInputStream);
			for (String key : properties.stringPropertyNames()) {
				String value = properties.getProperty(key);
				logger.debug("QueryConfig key=" + key + ", query=" + value);
				queryMap.put(key.trim(), value.trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	    for (Map.Entry<String, String> entry : queryMap.entrySet()) {
	      System.out.println(">>>> " + entry.getKey() + " ==== " + entry.getValue());
	    }
		
	}

	/**
	 * The key is used exactly as given; stored keys were trimmed, so a key passed with surrounding
	 * spaces returns null.
	 */
	public static String getQuery(String key) {
		String query = queryMap.get(key);
		if (query == null) {
			logger.error("Error, query not for key = " + key);
		}
		return query;
	}

	public static void main(String[] args) {
		try {
			SQLQueryConfig.loadQueries("sql_queries.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
