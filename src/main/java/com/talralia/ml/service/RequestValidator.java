/*
 * Checks whether a bearer token from an Authorization header belongs to a stored session that
 * grants access to every requested app id. The overloads that take a single id or a request wrap
 * the id in a set or read the header, then delegate to the set-and-string overload. That overload
 * reads the session's app list from Redis as a JSON array. On failure it records a reason in
 * message and clears the flag, so an instance keeps state from its last check.
 */
package com.talralia.ml.service;

import com.talralia.ml.db.RedisDB;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestValidator {
	/**
	 * Only failure paths in isAuthorized write this, always to false; a successful check leaves it
	 * and message as they were.
	 */
	boolean isValidRequest = false;

	public boolean isValidRequest() {
		return isValidRequest;
	}

	public void setValidRequest(boolean isValidRequest) {
		this.isValidRequest = isValidRequest;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	String message = "";
	private static final Logger logger = LoggerFactory.getLogger(RequestValidator.class);

	public boolean isAuthorized(int appId, HttpServletRequest request) {

		Set<Integer> appIdList = new HashSet<>();
		appIdList.add(appId);
		String authHeaderVal = request.getHeader("Authorization");
		return isAuthorized(appIdList, authHeaderVal);
	}

	public boolean isAuthorized(int appId, String authHeaderVal) {

		Set<Integer> appIdList = new HashSet<>();
		appIdList.add(appId);
		return isAuthorized(appIdList, authHeaderVal);
	}

	public boolean isAuthorized(Set<Integer> appIdList, HttpServletRequest request) {
		String authHeaderVal = request.getHeader("Authorization");
		return isAuthorized(appIdList, authHeaderVal);
	}

	public boolean isAuthorized(Set<Integer> appIdList, String authHeaderVal) {
		logger.debug("Checking if token exists in DB");
		if ((authHeaderVal == null) || authHeaderVal.equals("")) {
			// session no passed at all
			isValidRequest = false;
			message = "Bearer token not found.";
			return false;
		}
		// Strips every "Bearer " occurrence, so "Bearer abc" yields the key suffix "abc".
		authHeaderVal = authHeaderVal.replaceAll("Bearer ", "");
		try {
			String sesisonKey = RedisDB.USER_SESSION_PREFIX + authHeaderVal;
			logger.debug("Fetching session from Database");
			// Only the session's "applist" hash field is read; null means no session exists for
			// the token.
			String sessionData = RedisDB.getHash(sesisonKey, "applist");
			if (sessionData == null) {
				// session not found for authval
				isValidRequest = false;
				message = "User not logged in.";
				logger.error("Session not found for token");
				return false;
			}
			logger.debug("Got session for token, sessionJson=" + sessionData);

			JSONArray sessionAppList = new JSONArray(sessionData);

			logger.debug("checking app=" + appIdList + ", against list of app user has access=" + sessionAppList);
			boolean hasAccess;
			// Each requested id must appear in the list; requesting {3,7} against [3,5] fails on
			// 7, while an empty set passes.
			for (int app : appIdList) {
				hasAccess = false;
				for (int i = 0; i < sessionAppList.length(); i++) {
					logger.trace("Check App id=" + app + ", with appList[" + i + "]=" + sessionAppList.get(i));
					// A non-numeric entry makes getInt throw, which lands in the catch and denies
					// access.
					if (app == sessionAppList.getInt(i)) {
						logger.debug("having access to appId" + app);
						hasAccess = true;
					}
				}
				if (!hasAccess) {
					// user does not have access to this app
					isValidRequest = false;
					message = "Not authorized to access API.";
					logger.error("User not having access to app " + app + " returning");
					return false;
				}
			}
			logger.debug("User is authorized to access the app " + appIdList);
			return true;
		} catch (Exception e) {
			logger.error("Error while checking user session token: {}", e.getMessage());
			e.printStackTrace();
			isValidRequest = false;
			message = "Not authorized to access API.";
			return false;
		}

	}
}
