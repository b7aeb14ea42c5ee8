package com.talralia.ml.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Holds the connection pool. init must run first, once the configuration is known.
 */
public class DataSourceManger {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceManger.class);

	static HikariDataSource dataSource;

	public static void init(String driver, String url, String username, String password) {
		logger.debug("Creating connection pool for url=" + url);
		HikariConfig hikariConfig = new HikariConfig();
		hikariConfig.setDriverClassName(driver);
		hikariConfig.setJdbcUrl(url);
		hikariConfig.setUsername(username);
		hikariConfig.setPassword(password);
		dataSource = new HikariDataSource(hikariConfig);
	}

	/**
	 * Hands out a pooled connection; closing it gives it back to the pool.
	 */
	public static Connection getConnection() {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			logger.error("Error in getting database connection", e);
			throw new IllegalStateException("Database connection not available", e);
		}
	}

}
