package com.talralia.ml.common;

import com.talralia.ml.model.AddressList;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the services: query parameters, row conversion, dates, ids, files,
 * base64 and the JSON kept in the address records.
 */
public class Utils {
	private static final Logger logger = LoggerFactory.getLogger(Utils.class);

	static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Query parameters in the order given. A Collection adds its elements in its place, so the
	 * values of an IN list are bound where its placeholders stand.
	 */
	public static List<Object> toList(Object... values) {
		List<Object> list = new ArrayList<>();
		for (Object value : values) {
			if (value instanceof Collection) {
				list.addAll((Collection<?>) value);
			} else {
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * One placeholder for each element, e.g. "?,?,?" for three.
	 */
	public static String generatePlaceHolders(List<?> values) {
		return String.join(",", Collections.nCopies(values.size(), "?"));
	}

	/**
	 * Converts a result row to the given type; columns the type does not hold are ignored.
	 */
	public static <T> T convertToObject(HashMap<String, Object> row, Class<T> type) {
		return objectMapper.convertValue(row, type);
	}

	public static <T> List<T> convertToObjectList(List<HashMap<String, Object>> rows, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (HashMap<String, Object> row : rows) {
			list.add(convertToObject(row, type));
		}
		return list;
	}

	public static Timestamp getSQLTime() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static String getUniqueID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The current time and a random id joined by the separator, so the ids sort by time.
	 */
	public static String getUniqueID(String separator) {
		return getCurrentDate("yyyyMMddHHmmssSSS") + separator + getUniqueID().replace("-", "");
	}

	public static String generateUniqueFileName() {
		return "MESSAGE_" + getUniqueID("_") + ".json";
	}

	/**
	 * Write errors are logged and not rethrown.
	 */
	public static void writeToFile(String content, String fileName) {
		try (FileWriter fileWriter = new FileWriter(fileName, StandardCharsets.UTF_8)) {
			fileWriter.write(content);
		} catch (IOException e) {
			logger.error("Error in writing file " + fileName, e);
		}
	}

	public static boolean isValidEmailAddr(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	public static boolean isValidBase64String(String value) {
		if (value == null) {
			return false;
		}
		try {
			Base64.getDecoder().decode(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String decodeBase64(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	public static String encodeToBase64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The address list key as addresses store it: {"<app>_<alId>": 1} for type ml, 0 otherwise.
	 */
	public static String alToJson(int app, String alType, int alId) {
		return new JSONObject().put(app + "_" + alId, "ml".equals(alType) ? 1 : 0).toString();
	}

	/**
	 * The keys of several address lists, each valued by the type of its list.
	 */
	public static String alidsToJson(int app, List<AddressList> addressLists, List<Integer> alIds) {
		JSONObject alRecords = new JSONObject();
		for (AddressList addressList : addressLists) {
			if (alIds.contains(addressList.getId())) {
				alRecords.put(app + "_" + addressList.getId(), "ml".equals(addressList.getAltype()) ? 1 : 0);
			}
		}
		return alRecords.toString();
	}

	/**
	 * Fills alRecords with the address list keys, comma separated (e.g. 1_3,1_4), for the text array
	 * the removal queries build; with markUnsub, unsubAt gets the time of removal under each key.
	 */
	public static void toJSONAlRecord(int app, List<Integer> alIds, boolean markUnsub, StringBuilder alRecords,
			StringBuilder unsubAt) {
		JSONObject unsubRecords = new JSONObject();
		String currentDate = getCurrentDate("ddMMyyyy HH:mm:ss");
		for (int alId : alIds) {
			String key = app + "_" + alId;
			if (alRecords.length() > 0) {
				alRecords.append(",");
			}
			alRecords.append(key);
			unsubRecords.put(key, currentDate);
		}
		if (markUnsub) {
			unsubAt.append(unsubRecords.toString());
		}
	}

	/**
	 * POSTs the JSON body and returns the answer's body. The proxy is used only when its host is
	 * set, with basic credentials when a user is given.
	 */
	public static String sendPostRequest(String url, String body, String proxyHost, Integer proxyPort,
			String proxyUser, String proxyPassword) throws IOException {
		logger.debug("Sending POST request to url=" + url);
		boolean useProxy = proxyHost != null && !proxyHost.isEmpty();
		Proxy proxy = useProxy ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : Proxy.NO_PROXY;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		if (useProxy && proxyUser != null && !proxyUser.isEmpty()) {
			connection.setRequestProperty("Proxy-Authorization", "Basic " + encodeToBase64(proxyUser + ":" + proxyPassword));
		}
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream outputStream = connection.getOutputStream()) {
			outputStream.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream inputStream = connection.getInputStream()) {
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

}
