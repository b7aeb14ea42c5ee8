package com.talralia.ml.service;

import com.talralia.ml.common.JDBCUtils;
import com.talralia.ml.common.Utils;
import com.talralia.ml.db.DataSourceManger;
import com.talralia.ml.db.SQLQueryConfig;
import com.talralia.ml.model.Addr;
import com.talralia.ml.model.AddressList;
import com.talralia.ml.model.SubscriberData;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLHelperServie {

	private static final Logger logger = LoggerFactory.getLogger(MLHelperServie.class);

	Connection connection;

	/**
	 * Takes one connection from the pool for this instance's whole lifetime and starts it in
	 * auto-commit mode. Each statement commits on its own until startTransaction is called.
	 */
	MLHelperServie() {
		logger.debug("Getting instance Helper class");
		connection = DataSourceManger.getConnection();
		logger.debug("Got datbase connection");
		try {
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("Error in setting auto commit true", e);
			e.printStackTrace();
		}
	}

	/**
	 * Later statements stay uncommitted until commit or rollBack. A failure is only logged, so the
	 * caller keeps going in auto-commit mode.
	 */
	void startTransaction() {
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			logger.error("Error in starting tracation mode", e);
			e.printStackTrace();
		}
	}

	/**
	 * Errors are logged and not rethrown. The field keeps its reference to the closed connection.
	 */
	void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			logger.error("Error in closing connection", e);
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing in auto-commit mode, since there is nothing pending to undo.
	 */
	void rollBack() {
		try {
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}
		} catch (SQLException e) {
			logger.error("Error in rolling back the changes", e);
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing in auto-commit mode. Errors are logged and rethrown as IllegalStateException,
	 * so callers do not report unsaved changes as saved.
	 */
	void commit() {
		try {
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("Error in committing changes", e);
			e.printStackTrace();
			throw new IllegalStateException("Error in committing changes", e);
		}

	}

	/**
	 * Commits only when a transaction was started, then closes and nulls the connection, so this
	 * instance cannot run further queries. The connection is closed even when the commit fails.
	 */
	void commitAndClose() {
		try {
			commit();
		} finally {
			close();
			connection=null;
		}
	}

	/**
	 * Get the {@link AddressList} object by name.
	 * 
	 * @param app application id
	 * @param name Name of {@link AddressList}
	 * @param alType Type of {@link AddressList}
	 * @return {@link AddressList} record, null if not found
	 * @throws SQLException Exception
	 */
	public AddressList getAddressListByName(int app, String name, String alType) throws SQLException {
		logger.debug("Get address list by Name : app=" + app + ", name=" + name + ", alType=" + alType);

		String query = SQLQueryConfig.getQuery("al.select.by.name");

		List<Object> params = Utils.toList(app, name, alType);
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, 1, null, connection);

		// Only the first row is converted, even if several match.
		if (null != result && result.size() > 0) {
			logger.debug("Found record total record = " + result.size());
			logger.trace("Address Lists record = " + result);
			return Utils.convertToObject(result.get(0), AddressList.class);
		}
		logger.debug("No record found for address list");
		return null;
	}

	/**
	 * Get the {@link AddressList} object list by array of names.
	 * @param app application id
	 * @param names list of names
	 * @param alType type 
	 * @return List of {@link AddressList}, null if none found
	 * @throws SQLException exception
	 */
	public List<AddressList> getAddressListsByNames(int app, List<String> names, String alType) throws SQLException {
		logger.debug("Get address list by Name : app=" + app + ", name=" + names + ", alType=" + alType);
		// The placeholder count follows names, and names is bound between app and alType to keep
		// the order of the configured query.
		String inPlaceholdes = Utils.generatePlaceHolders(names);
		String query = SQLQueryConfig.getQuery("al.select.by.names").replaceAll("__nameInPlaceHolder__",
				inPlaceholdes);
		List<Object> params = Utils.toList(app, names, alType);
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, -1, null, connection);

		// Returns null rather than an empty list when nothing matches.
		if (null != result && result.size() > 0) {
			logger.debug("Found record total record = " + result.size());
			logger.trace("Address Lists record = " + result);
			return Utils.convertToObjectList(result, AddressList.class);
		}
		logger.debug("No record found for address list");
		return null;
	}

	/**
	 * Get {@link AddressList}.
	 * 
	 * @param app application id
	 * @param id Id of {@link AddressList} to be found
	 * @return {@link AddressList}, null if not found
	 * @throws SQLException Exception
	 * 
	 */
	public AddressList getAddressListById(int app, int id) throws SQLException {
		logger.debug("Get address list by Id, app=" + app + " id= " + id);
		String query = SQLQueryConfig.getQuery("al.select.by.id");
		List<Object> params = Utils.toList(app, id);

		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, 1, null, connection);
		if (null != result && result.size() > 0) {
			logger.debug("Total address list records = " + result.size());
			logger.trace("Address List record " + result);
			return Utils.convertToObject(result.get(0), AddressList.class);
		}
		logger.debug("No record found for address list");
		return null;
	}

	/**
	 * Creates an {@link AddressList} record
	 * 
	 * @param addressList
	 *            {@link AddressList} to be created
	 * @param alType
	 *            Type of {@link AddressList}
	 * @param requestIP
	 *            ip
	 * @param requestUser
	 *            user
	 * @return true if the record was created
	 * @throws SQLException
	 *             Exception
	 */
	public boolean createAddressList(AddressList addressList, String alType, String requestIP, int requestUser)
			throws SQLException {
		logger.debug("Create addrlist entry name=" + addressList.getName());

		String query = SQLQueryConfig.getQuery("al.insert");
		List<Object> params = Utils.toList(addressList.getApp(), addressList.getName(), addressList.getMode(), alType,
				addressList.isIstmp(), addressList.getDescription(), addressList.getSubtemplate(),
				addressList.getBodytemplate(), requestUser, Utils.getSQLTime(), requestIP);

		// Returns true only if the insert reports at least one affected row.
		int records = JDBCUtils.executeUpdate(query, params, connection);

		if (records > 0) {
			logger.debug("Created entry for Address list name=" + addressList.getName());
			return true;
		}
		logger.debug("Entry not created for address list name=" + addressList.getName());
		return false;
	}

	/**
	 * Remove al id from addr table.
	 * 
	 * @param app
	 *            application id
	 * @param alIds
	 *            al ids
	 * @param markUnsub
	 *            should mark unsub
	 * @param requestUser 
	 * @param requestingIp 
	 * @return true if remove
	 * @throws SQLException Exception
	 */
	public boolean removeAlidFromAddr(int app, List<Integer> alIds, boolean markUnsub, int requestUser, String requestingIp)
			throws SQLException {
		logger.debug("Removing al ids from adddr for app=" + app + ", alids=" + alIds);
		List<Object> params = null;
		StringBuilder alRecords = new StringBuilder();
		StringBuilder unsubAt = new StringBuilder();
		// Fills alRecords and unsubAt from the ids. unsubAt is bound only when markUnsub is set.
		Utils.toJSONAlRecord(app, alIds, markUnsub, alRecords, unsubAt);
		String updateQuery = "";
		if (markUnsub) {
			// alRecords is pasted into the query text, while the remaining values are bound as
			// parameters in the order shown.
			updateQuery = SQLQueryConfig.getQuery("al.update.markunsub.true").replaceAll("__alRecords__",
					alRecords.toString());
			params = Utils.toList(unsubAt.toString(), Utils.getSQLTime(), requestUser, requestingIp);
		} else {
			updateQuery = SQLQueryConfig.getQuery("al.update.markunsub.false").replaceAll("__alRecords__",
					alRecords.toString());
			params = Utils.toList(Utils.getSQLTime(), requestUser, requestingIp);
		}
		int updatedRecords = JDBCUtils.executeUpdate(updateQuery, params, connection);
		if (updatedRecords > 0) {
			logger.debug("Removed al ids from adddr for app=" + app + ", alids=" + alIds);
			return true;
		}
		logger.debug("No record update in adddr for app=" + app + ", alids=" + alIds);
		return false;
	}

	/**
	 * Remove al ids from the given email addresses.
	 * 
	 * @param app  application id
	 * @param alIds  Address list ids
	 * @param markUnsub  if true, mark unsubscribe and keep track of ml ids
	 * @param emailAddrs list of email addresses from which al ids are removed.
	 * @param requestUser 
	 * @param requestingIp 
	 * @return  boolean if records removed successfully
	 * @throws SQLException  execption
	 */
	public boolean removeAlidFromAddr(int app, List<Integer> alIds, boolean markUnsub, List<String> emailAddrs, int requestUser, String requestingIp)
			throws SQLException {

		logger.debug("Removing al ids from adddr for app=" + app + ", alids=" + alIds + " emailids=" + emailAddrs);
		List<Object> params = null;
		StringBuilder alRecords = new StringBuilder();
		StringBuilder unsubAt = new StringBuilder();
		Utils.toJSONAlRecord(app, alIds, markUnsub, alRecords, unsubAt);
		String updateQuery = "";
		// The number of placeholders follows emailAddrs, and the addresses are bound last, after
		// the audit values.
		String emailPlaceHodlers = Utils.generatePlaceHolders(emailAddrs);
		if (markUnsub) {
			updateQuery = SQLQueryConfig.getQuery("al.remove.address.unsub.true")
					.replaceAll("__alRecords__", alRecords.toString())
					.replaceAll("__emailPlaceHodlers__", emailPlaceHodlers);
			params = Utils.toList(unsubAt.toString(), Utils.getSQLTime(), requestUser, requestingIp, emailAddrs);
		} else {
			updateQuery = SQLQueryConfig.getQuery("al.remove.address.unsub.false")
					.replaceAll("__alRecords__", alRecords.toString())
					.replaceAll("__emailPlaceHodlers__", emailPlaceHodlers);
			params = Utils.toList(Utils.getSQLTime(), requestUser, requestingIp, emailAddrs);
		}

		int updatedRecords = JDBCUtils.executeUpdate(updateQuery, params, connection);
		if (updatedRecords > 0) {
			logger.debug("Updated addr tables, removed alids=" + alIds + " from addrs=" + emailAddrs);
			return true;
		}
		logger.debug("No record Updated for addr table, for alids=" + alIds + " from addrs=" + emailAddrs);
		return false;
	}

	/**
	 * Delete address list record.
	 * 
	 * @param app
	 *            application id
	 * @param alId
	 *            id of {@link AddressList}
	 * @return number of records deleted
	 * @throws SQLException
	 *             Exception
	 */
	public int deleteAddressListById(int app, int alId) throws SQLException {
		logger.debug("Deleting from addrlist for app=" + app + ", alid=" + alId);
		String query = SQLQueryConfig.getQuery("al.remove.by.id");
		List<Object> params = Utils.toList(app, alId);
		// Returns the raw affected-row count; 0 means no list with this id exists for the app.
		return JDBCUtils.executeUpdate(query, params, connection);
	}

	/**
	 * Delete address list record.
	 * 
	 * @param app
	 *            application id
	 * @param name
	 *            mailing list name
	 * @param alType
	 *            mailing list type
	 * @return number of records deleted
	 * @throws SQLException
	 *             Exception
	 */
	public int deleteAddressListByName(int app, String name, String alType) throws SQLException {
		logger.debug("Deleting from addrlist for app=" + app + ", name=" + name + ", alType=" + alType);
		String query = SQLQueryConfig.getQuery("al.remove.by.name");
		List<Object> params = Utils.toList(app, name, alType);
		// Returns the raw affected-row count; 0 means no list matched the app, name and type.
		return JDBCUtils.executeUpdate(query, params, connection);
	}

	/**
	 * Get all addr for address list.
	 * 
	 * @param app
	 *            application id
	 * @param alType
	 *            type of mailing list
	 * @param alId
	 *            alid
	 * @return List of {@link Addr}
	 * @throws SQLException
	 *             exeption
	 */
	public List<Addr> getAddrsForAl(int app, String alType, int alId) throws SQLException {
		logger.debug("Get addr for addresslist, app=" + app + ", alType=" + alType + ", alId=" + alId);
		String query = SQLQueryConfig.getQuery("addr.select.by.al");
		List<Object> params = Utils.toList(Utils.alToJson(app, alType, alId));
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, -1, null, connection);
		// Returns whatever Utils.convertToObjectList gives for no rows; the list is built from a
		// single app, type and id JSON value.
		return Utils.convertToObjectList(result, Addr.class);
	}

	/**
	 * Get all the active addr's for the give mailing list id.
	 * 
	 * @param app
	 *            application id
	 * @param alType
	 *            type of mailing list
	 * @param alId
	 *            mailing list Addr to be fetched.
	 * @return List of {@link Addr}
	 * @throws SQLException
	 *             exception
	 */
	public List<Addr> getActiveAddrsForAl(int app, String alType,   int alId) throws SQLException {
		logger.debug("Get addr for addresslist, app=" + app + ", alType=" + alType + ", alId=" + alId);
		String query = SQLQueryConfig.getQuery("addr.select.by.al.active");
		List<Object> params = Utils.toList(Utils.alToJson(app, alType, alId));
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, -1, null, connection);
		return Utils.convertToObjectList(result, Addr.class);

	}

	/**
	 * Get addr records for the given address list records.
	 * 
	 * @param app
	 *            application id
	 * @param alIds
	 *            address list ids
	 * @return List of {@link Addr}, null if any address list id is invalid
	 * @throws SQLException
	 *             exception
	 */
	public List<Addr> getAddrsForAlids(int app, List<Integer> alIds) throws SQLException {
		logger.debug("Get addr for addresslist, app=" + app + "alids=" + alIds);
		// Duplicates are removed and the ids sorted before the lookup. Validation below still
		// checks the original list, which is fine because it only tests membership.
		List<Integer> uniqueAlIds = new ArrayList<Integer>(new HashSet<Integer>(alIds));
		Collections.sort(uniqueAlIds);
		List<AddressList> addressList = getAddressListByIds(app, uniqueAlIds);
		if (!validateAddressListsByIds(alIds, addressList)) {
			logger.error("Not valid address list ids from list " + uniqueAlIds);
			// Returns null, not an empty list, when any requested id has no address list for this
			// app. Callers must tell this apart from a list with no addrs.
			return null;
		}

		String query = SQLQueryConfig.getQuery("addr.select.by.al");
		List<Object> params = Utils.toList(Utils.alidsToJson(app, addressList, uniqueAlIds));
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, -1, null, connection);
		return Utils.convertToObjectList(result, Addr.class);

	}

	/**
	 * Get address list by ids.
	 * 
	 * @param app
	 *            application id
	 * @param alIds
	 *            list of mailing list ids
	 * @return list of address list.
	 * @throws SQLException
	 *             execption
	 */
	public List<AddressList> getAddressListByIds(int app, List<Integer> alIds) throws SQLException {
		logger.debug("Get addresslist for app=" + app + "alids=" + alIds);
		// The placeholder count follows alIds, and the ids are bound after app.
		String inPlaceholdes = Utils.generatePlaceHolders(alIds);
		String query = SQLQueryConfig.getQuery("al.select.by.idlist").replaceAll("__inPlaceholdes__", inPlaceholdes);
		List<Object> params = Utils.toList(app, alIds);
		List<HashMap<String, Object>> result = JDBCUtils.executeQuery(query, params, -1, null, connection);
		List<AddressList> addrLists = Utils.convertToObjectList(result, AddressList.class);
		return addrLists;

	}

	/**
	 * validate addressList by ids.
	 * 
	 * @param alIds
	 *            list of addr list ids
	 * @param addrLists
	 *            to be validated
	 * @return true if validated.
	 */
	public boolean validateAddressListsByIds(List<Integer> alIds, List<AddressList> addrLists) {

		// A null or empty addrLists gives false even when alIds is empty. An empty alIds with at
		// least one list gives true.
		if (null != addrLists && addrLists.size() >= 1) {
			for (int alid : alIds) {
				boolean found = false;
				logger.trace("Checking alid=" + alid + ", with addresslist=" + addrLists);
				for (AddressList addrList : addrLists) {
					logger.trace(" Checking " + alid + ":" + addrList.getId());
					if (alid == addrList.getId()) {
						found = true;
						break;
					}
				}
				if (!found) {
					logger.error("Request: invalid AddressList id=" + alid + ", record not found.");
					return false;
				}
			}
			return true;
		}
		logger.error("Address List in null");
		return false;
	}

	/**
	 * Get the address record of the give email address.
	 * 
	 * @param email
	 *            email address
	 * @return email {@link Addr} object else null if not exists
	 * @throws SQLException
	 *             exception
	 */
	public Addr getAddrByEmailAddress(String email) throws SQLException {
		logger.debug("Get addr for email=" + email);
		List<String> emailAddrs = new ArrayList<>();
		emailAddrs.add(email);
		// The lookup runs through the list form with one address, and only the first match is
		// returned.
		List<Addr> addrs = getAddrByEmailAddresses(emailAddrs);
		if (null != addrs && addrs.size() >= 1) {
			return addrs.get(0);
		}
		return null;
	}

	public List<Addr> getAddrByEmailAddresses(List<String> emailAddrs) throws SQLException {
		logger.debug("Get addr for emails=" + emailAddrs);
		String inPlaceholdes = Utils.generatePlaceHolders(emailAddrs);
		String query = SQLQueryConfig.getQuery("addr.select.by.email").replaceAll("__inPlaceholdes__", inPlaceholdes);
		List<Object> params = Utils.toList(emailAddrs);
		return Utils.convertToObjectList(JDBCUtils.executeQuery(query, params, -1, null, connection), Addr.class);
	}

	/**
	 * validate that every email has an addr record.
	 * 
	 * @param emails
	 *            list of email addresses
	 * @param addrs
	 *            addr records to be validated against
	 * @return true if validated.
	 */
	public boolean validateAddressByEmail(List<String> emails, List<Addr> addrs) {

		// A null or empty addrs gives false even when emails is empty.
		if (null != addrs && addrs.size() >= 1) {
			for (String email : emails) {
				boolean found = false;
				logger.trace("Checking alid=" + email + ", with email address =" + email);
				for (Addr addr : addrs) {
					logger.trace(" Checking " + email + ":" + addr.getEmailaddr() + "::"
							+ email.equals(addr.getEmailaddr()));
					// The match is exact and case-sensitive, so an address differing only in
					// letter case counts as not found.
					if (email.equals(addr.getEmailaddr())) {
						found = true;
						break;
					}
				}
				if (!found) {
					logger.error("Request: invalid Email ID  =" + email + ", record not found.");
					return false;
				}
			}
			return true;
		}
		logger.error("Address List in null");
		return false;
	}

	public boolean createAddr(Addr addr, List<AddressList> addrLists, int requestUser, String requestIP)
			throws SQLException {

		String email = addr.getEmailaddr();
		logger.info("Creating addr record emailaddr= " + email);

		JSONObject alRecords = new JSONObject();
		JSONObject subRecords = new JSONObject();
		String currentDate = Utils.getCurrentDate("ddMMyyyy HH:mm:ss");
		for (int i = 0; i < addrLists.size(); i++) {
			int mlVal = "ml".equals(addrLists.get(i).getAltype()) ? 1 : 0;
			// Each key is app and list id joined by an underscore; app 3 with list 17 gives
			// "3_17". The value is 1 for lists of type "ml" and 0 for any other type, and the
			// subscribe time stored under the same key uses the ddMMyyyy HH:mm:ss pattern.
			String key = addr.getApp() + "_" + addrLists.get(i).getId();
			alRecords.put(key, mlVal);
			subRecords.put(key, currentDate);
		}

		// Tags
		JSONObject tagsRecord = new JSONObject();
		if (null != addr.getTags()) {
			for (String tag : addr.getTags()) {
				// Tags become keys with the value 1, so repeated tags collapse into one entry.
				tagsRecord.put(tag, 1);
			}
		}

		// Profile
		JSONObject profileRecord = new JSONObject();
		if (null != addr.getProfile()) {
			HashMap<String, Object> profile = addr.getProfile();
			for (String keys : profile.keySet()) {
				Object value = profile.get(keys);
				profileRecord.put(keys, value);
			}

		}

		// Unsub
		JSONObject unsubRecord = new JSONObject();
		String[] parts = email.split("@");
		String domain = parts[parts.length - 1].trim().toLowerCase();
		String query = SQLQueryConfig.getQuery("addr.insert");

		List<Object> params = Utils.toList(email, addr.isIsactive(), alRecords.toString(), subRecords.toString(),
				tagsRecord.toString(), profileRecord.toString(), unsubRecord.toString(), domain, Utils.getUniqueID(),
				Utils.getSQLTime(), requestUser, requestIP);

		if (JDBCUtils.executeUpdate(query, params, connection) > 0) {
			logger.info("Addr record for emailaddr= " + email + " Created.");
			return true;
		}
		logger.debug("Addr record for emailaddr= " + email + " not created.");
		return false;

	}

	public boolean updateAddr(Addr addr, List<AddressList> addrLists, int requestUser, String requestIP)
			throws SQLException {

		String email = addr.getEmailaddr();
		logger.info("Update addr record emailaddr= " + email);

		JSONObject alRecords = new JSONObject();
		JSONObject subRecords = new JSONObject();
		String currentDate = Utils.getCurrentDate("ddMMyyyy HH:mm:ss");
		for (int i = 0; i < addrLists.size(); i++) {
			int mlVal = "ml".equals(addrLists.get(i).getAltype()) ? 1 : 0;
			String key = addr.getApp() + "_" + addrLists.get(i).getId();
			alRecords.put(key, mlVal);
			subRecords.put(key, currentDate);
		}
		// Tags
		JSONObject tagsRecord = new JSONObject();
		if (null != addr.getTags()) {
			for (String tag : addr.getTags()) {
				tagsRecord.put(tag, 1);
			}
		}

		// Update Address and Subcribe date
		String query = SQLQueryConfig.getQuery("addr.update.set.al");
		// Only the list, subscribe and tag maps are written here; the profile is left to
		// updateAddrByEmail.
		List<Object> params = Utils.toList(alRecords.toString(), subRecords.toString(), tagsRecord.toString(),
				Utils.getSQLTime(), requestUser, requestIP, email);

		if (JDBCUtils.executeUpdate(query, params, connection) > 0) {
			logger.info("Addr record for emailaddr= " + email + " Updated.");
			return true;
		}

		return false;
	}

	/**
	 * Set the active status of the addr records of the given mailing lists.
	 * 
	 * @param name
	 *            mailing list names
	 * @param requestUser
	 *            user
	 * @param requestIP
	 *            ip
	 * @param type
	 *            mailing list type
	 * @param appid
	 *            application id
	 * @param active
	 *            status to be set
	 * @return true if any record was updated
	 * @throws SQLException
	 */
	public boolean setActiveAddrList(List<String> name, int requestUser, String requestIP, String type, int appid,
			boolean active) throws SQLException {
		logger.debug("Setting active = " + active + " status to mailing list=" + name);
		String namePlaceHolders = Utils.generatePlaceHolders(name);
		String query = null;
		List<Object> params = null;
		if (active) {
			query = SQLQueryConfig.getQuery("addr.update.set.active.true")
					.replaceAll("__namePlaceHolders__", namePlaceHolders);
			// The names list sits between ip and type, so the placeholders generated from it must
			// stay in that position of the configured query.
			params = Utils.toList(active, Utils.getSQLTime(), requestUser, requestIP, name, type, appid);
		} else {
			query = SQLQueryConfig.getQuery("addr.update.set.active.false")
					.replaceAll("__namePlaceHolders__", namePlaceHolders);
			// The inactive query binds ten values in the order active, user, time, ip, time, user,
			// ip, then names, type and app. This order must match the placeholders in the
			// configured query, and it differs from the active branch.
			params = Utils.toList(active, requestUser, Utils.getSQLTime(), requestIP, Utils.getSQLTime(), requestUser,
					requestIP, name, type, appid);
		}
		if (JDBCUtils.executeUpdate(query, params, connection) > 0) {
			logger.info("Setting active=" + active + " for address list name= " + name + " Success.");
			return true;
		}
		logger.error("Setting active= " + active + " failed for addresslist al= " + name);
		return false;
	}

	public Boolean updateAddrByEmail(SubscriberData data, int requestUser, String requestIP) throws SQLException {
		String email = data.getAddr();
		logger.info("Update addr record emailaddr= " + data.getAddr());
		// Profile
		JSONObject profileRecord = new JSONObject();
		logger.debug("Check if  address allready exists for email=" + email);
		Addr existingAddr = getAddrByEmailAddress(email);
		// Precondition: a record for this email must exist, because its profile is read here
		// without a null check.
		Map<String, Object> existingProfile = new JSONObject((String) existingAddr.getProfile().get("value")).toMap();
		HashMap<String, Object> profile = data.getProfile();
		if (null != data.getProfile()) {
			if (data.isOverwrite()) {
				for (Map.Entry<String, Object> entry : profile.entrySet()) {
					String key = entry.getKey();
					Object newValue = entry.getValue();
					// With overwrite set, a key is written only if the stored profile already has
					// it and its value differs; keys not yet in the profile are dropped. For
					// example, stored {a:1} and sent {a:2, b:3} give {"a":2}.
					if (existingProfile.containsKey(key)) {
						Object existingValue = existingProfile.get(key);
						if (!Objects.equals(existingValue, newValue)) {
							profileRecord.put(key, newValue);
						}
					}
				}
			} else {
				// Without overwrite, every supplied profile key is written as given, whether or
				// not it is stored yet.
				for (String keys : profile.keySet()) {
					Object value = profile.get(keys);
					profileRecord.put(keys, value);
				}
			}
		}
		// Update profile attribute
		String query = SQLQueryConfig.getQuery("addr.update.profile");
		List<Object> params = Utils.toList(profileRecord.toString(), Utils.getSQLTime(), requestUser, requestIP, email);
		if (JDBCUtils.executeUpdate(query, params, connection) > 0) {
			logger.info("Addr record for emailaddr= " + data.getAddr() + " Updated.");
			return true;
		}
		return false;
	}

	public Boolean updateAddressListByName(SubscriberData data, int requestUser, String requestIP, String type,
			int appid) throws SQLException {

		// Precondition: data.getProfile() must not be null, because it is read without a check. A
		// missing key yields null for that column.
		String description = (null != data.getProfile().get("desc"))
				? data.getProfile().get("desc").toString()
				: null;

		String subtemplate = null;
		String bodytemplate = null;
		if (null != data.getProfile().get("subtemplate")) {
			// Templates arrive Base64 encoded and are stored decoded.
			subtemplate = Utils.decodeBase64(data.getProfile().get("subtemplate").toString());
		}
		if (null != data.getProfile().get("bodytemplate")) {
			bodytemplate = Utils.decodeBase64(data.getProfile().get("bodytemplate").toString());
		}

		// Update Address listdb record
		String query = SQLQueryConfig.getQuery("al.update.by.name");
		List<Object> params = Utils.toList(description, subtemplate, bodytemplate, Utils.getSQLTime(), requestUser,
				requestIP, data.getMl(), type, appid);

		if (JDBCUtils.executeUpdate(query, params, connection) > 0) {
			logger.info("Addr record for ml= " + data.getMl() + " Updated.");
			return true;
		}

		return false;
	}

	/**
	 * Get the names of the mailing lists of the given email address.
	 * 
	 * @param emailAddr
	 *            email address
	 * @return list of mailing list names, empty if none found
	 * @throws SQLException
	 *             Exception
	 */
	public List<String> getMlFromAddr(String emailAddr) throws SQLException {
		logger.debug("Get Ml by Addr : name=" + emailAddr);
		String query = SQLQueryConfig.getQuery("al.select.by.name.from.addr");
		List<Object> params = Utils.toList(emailAddr);
		List<HashMap<String, Object>> results = JDBCUtils.executeQuery(query, params, -1, null, connection);

		List<String> names = new ArrayList<>();

		// Never returns null; an address with no lists gives an empty list. A row without a "name"
		// column adds a null entry.
		if (null != results && !results.isEmpty()) {
			logger.debug("Found records, total records = " + results.size());
			logger.trace("Address List records = " + results);

			// Collect the list of names from results
			ObjectMapper objectMapper = new ObjectMapper();
			for (HashMap<String, Object> result : results) {
				@SuppressWarnings("unchecked")
				Map<String, Object> jsonMap = objectMapper.convertValue(result, Map.class);
				String name = (String) jsonMap.get("name");
				names.add(name);
			}
		} else {
			logger.debug("No record found for address list");
		}
		return names;
	}

	public boolean isAlreadySubscribed(int appId, List<String> emailAddrs, List<String> mlList) throws SQLException {
		String emailPlaceHodlers = Utils.generatePlaceHolders(emailAddrs);
		List<Object> params = null;
		String query = SQLQueryConfig.getQuery("addr.select.alids.by.email").replaceAll("__emailPlaceHodlers__",
				emailPlaceHodlers);
		params = Utils.toList(appId, emailAddrs);
		List<HashMap<String, Object>> resultSet = JDBCUtils.executeQuery(query, params, -1, null, connection);
		// No row for these addresses and this app means not subscribed.
		if(resultSet.isEmpty())
			return false;
		
		
		for(HashMap<String, Object> row : resultSet) {
			@SuppressWarnings("unused")
			int id = (Integer) row.get("id");
			// The "al" column is read as a comma-separated list of ids, compared as text with the
			// entries of mlList.
			String alIds = (String) row.get("al");
			
			List<String> subscribedAlIds = Arrays.asList(alIds.split(","));
			if(subscribedAlIds.containsAll(mlList))
				return true;
		}
		
		return false;
		
	}
	
	/**
	 * Compiles the template on every call, with no name, so nothing is cached between calls.
	 * Values come from tags, and variables missing from tags render as empty text.
	 */
	public String mustache(String template, Map<String, Object> tags) {
		MustacheFactory mustacheFactory = new DefaultMustacheFactory();
		Mustache mustache = mustacheFactory.compile(new StringReader(template), null);
		StringWriter writer = new StringWriter();
		mustache.execute(writer, tags);
		return writer.toString();
	}

}
