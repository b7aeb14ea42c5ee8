/*
 * Spring configuration bean that injects application properties into fields when the context
 * starts and exposes them through getters and setters: table names and database connection
 * settings, session store settings, message dump, relay and proxy options, encoding flags and a
 * list of accepted types. Only isValidAlType adds logic, an exact membership test against that
 * list. Fields are package-private, so classes in this package can read them without the getters.
 */
package com.talralia.ml.db;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * As a configuration class it is managed as one shared instance, so a setter call changes the
 * value seen by every component holding this bean.
 */
@Configuration
public class AppConfig {
	/**
	 * No placeholder here carries a default after a colon, so each property must be defined for
	 * the field to be resolved when the bean is created.
	 */
	@Value("${al.db.tablename}")
	String alDBTableName;

	@Value("${addr.db.tablename}")
	String addrDBTableName;

	@Value("${database.url}")
	String dbUrl;

	@Value("${database.username}")
	String dbUsername;

	@Value("${database.password}")
	String dbPassword;

	@Value("${database.driver}")
	String dbDriver;

	@Value("${session.auth.type}")
	String sessionAuthType;

	@Value("${session.redis.host}")
	String sessionRedisHost;

	/**
	 * Spring converts the property string to the field type, so a non-numeric port fails at
	 * injection rather than at first use; the same holds for the proxy port and the int and
	 * boolean fields.
	 */
	@Value("${session.redis.port}")
	Integer sessionRedisPort;

	@Value("${session.redis.keyname}")
	String sessionKeyName;

	@Value("${addr.subunsub.date.format}")
	String subUnsubDateFormat;

	/**
	 * The expression splits the raw property on commas without trimming, so 'a,b' gives [a, b]
	 * while 'a, b' gives [a, ' b'] with a leading space.
	 */
	@Value("#{'${al.valid.altypes}'.split(',')}")
	List<String> validAlType;

	@Value("${default.app.id}")
	int defaultAppId;

	@Value("${message.dump}")
	boolean dumpMessage;

	@Value("${message.dump.folder}")
	String messageDumpFolder;

	@Value("${message.relay}")
	boolean relayMessage;

	@Value("${message.relay.url}")
	String messageRelayUrl;

	@Value("${message.role}")
	String messageRole;

	/**
	 * Bound to message.request.filename but exposed through getFilepath and setFilepath.
	 */
	@Value("${message.request.filename}")
	String filepath;

	@Value("${message.relay.from}")
	String fromAddress;

	@Value("${message.relay.replyto}")
	String replyTo;
	
	/**
	 * The proxy flag, host, port and credentials are injected independently; nothing here checks
	 * that host and port are set when the flag is true.
	 */
	@Value("${message.proxy.server}")
	boolean enableProxyServer;

	@Value("${server.proxy.host}")
	String proxyHost;
	
	@Value("${server.proxy.port}")
	Integer proxyPort;
	
	@Value("${server.proxy.username}")
	String proxyUsername;
	
	@Value("${server.proxy.password}")
	String proxyPassword;

	@Value("${decode.Base64}")
	boolean decodeBase64;
	
	@Value("${encode.html}")
	boolean doHtmlEncoding;

	public List<String> getValidAlType() {
		return validAlType;
	}

	/**
	 * Replaces the list reference itself, so isValidAlType then tests against the new list;
	 * passing null makes every later isValidAlType call throw NullPointerException.
	 */
	public void setValidAlType(List<String> validAlType) {
		this.validAlType = validAlType;
	}

	public String getSessionAuthType() {
		return sessionAuthType;
	}

	public void setSessionAuthType(String sessionAuthType) {
		this.sessionAuthType = sessionAuthType;
	}

	public String getSessionRedisHost() {
		return sessionRedisHost;
	}

	public void setSessionRedisHost(String sessionRedisHost) {
		this.sessionRedisHost = sessionRedisHost;
	}

	public Integer getSessionRedisPort() {
		return sessionRedisPort;
	}

	public void setSessionRedisPort(Integer sessionRedisPort) {
		this.sessionRedisPort = sessionRedisPort;
	}

	public String getSessionKeyName() {
		return sessionKeyName;
	}

	public void setSessionKeyName(String sessionKeyName) {
		this.sessionKeyName = sessionKeyName;
	}

	public String getAlDBTableName() {
		return alDBTableName;
	}

	public void setAlDBTableName(String alDBTableName) {
		this.alDBTableName = alDBTableName;
	}

	public String getAddrDBTableName() {
		return addrDBTableName;
	}

	public void setAddrDBTableName(String addrDBTableName) {
		this.addrDBTableName = addrDBTableName;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public String getSubUnsubDateFormat() {
		return subUnsubDateFormat;
	}

	public void setSubUnsubDateFormat(String subUnsubDateFormat) {
		this.subUnsubDateFormat = subUnsubDateFormat;
	}

	/**
	 * Uses List.contains, so the match is exact and case-sensitive: with the list [a, b], both 'A'
	 * and ' a' are rejected.
	 */
	public boolean isValidAlType(String alType) {
		return validAlType.contains(alType);
	}

	public int getDefaultAppId() {
		return defaultAppId;
	}

	public void setDefaultAppId(int defaultAppId) {
		this.defaultAppId = defaultAppId;
	}

	public boolean isDumpMessage() {
		return dumpMessage;
	}

	public void setDumpMessage(boolean dumpMessage) {
		this.dumpMessage = dumpMessage;
	}

	public String getMessageDumpFolder() {
		return messageDumpFolder;
	}

	public void setMessageDumpFolder(String messageDumpFolder) {
		this.messageDumpFolder = messageDumpFolder;
	}

	public String getMessageRelayUrl() {
		return messageRelayUrl;
	}

	public void setMessageRelayUrl(String messageRelayUrl) {
		this.messageRelayUrl = messageRelayUrl;
	}

	public boolean isRelayMessage() {
		return relayMessage;
	}

	public void setRelayMessage(boolean relayMessage) {
		this.relayMessage = relayMessage;
	}

	public String getMessageRole() {
		return messageRole;
	}

	public void setMessageRole(String messageRole) {
		this.messageRole = messageRole;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	
	
	
	public boolean isEnableProxyServer() {
		return enableProxyServer;
	}

	public void setEnableProxyServer(boolean enableProxyServer) {
		this.enableProxyServer = enableProxyServer;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public boolean isDecodeBase64() {
		return decodeBase64;
	}

	public void setDecodeBase64(boolean decodeBase64) {
		this.decodeBase64 = decodeBase64;
	}

	public boolean isDoHtmlEncoding() {
		return doHtmlEncoding;
	}

	public void setDoHtmlEncoding(boolean doHtmlEncoding) {
		this.doHtmlEncoding = doHtmlEncoding;
	}


}
