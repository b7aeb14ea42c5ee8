package com.talralia.ml.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPooled;

public class RedisDB {

	private static final Logger logger = LoggerFactory.getLogger(RedisDB.class);

	public static String USER_SESSION_PREFIX;
	/**
	 * A pool of connections shared by every caller; each command borrows its own connection, so
	 * request threads may look up sessions at the same time. initRedis must run first, or every
	 * lookup throws NullPointerException.
	 */
	static JedisPooled jedis;

	public static void initRedis(String host, int port, String sessionKeyName) {
		jedis = new JedisPooled(host, port);
		USER_SESSION_PREFIX = sessionKeyName;
	}

	public String getSession(String key) {
		// The session key is the configured prefix followed by the given key.
		return jedis.get(USER_SESSION_PREFIX + key);
	}

	public static String getHash(String key, String field) {
		return jedis.hget(key, field);
	}

	public static String get(String key) {
		return jedis.get(key);
	}

	public static void main(String[] args) {
		initRedis("127.0.0.1", 6379, "bt.");

		jedis.set("bt.AbCdEf123456", "{'applist':[86, ]}");

	}

}
