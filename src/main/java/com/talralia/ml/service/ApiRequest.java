/*
 * Reads an HTTP request body as text and deserialises it as JSON into the given class with lenient
 * Jackson settings. Before deserialising it can also write the raw text to a uniquely named file.
 * It records the client IP, the time of construction, a validity flag and an error message.
 * Callers should check isValidRequest before using getRequestObj, since any failure leaves the
 * object null.
 */
package com.talralia.ml.service;

import com.talralia.ml.common.Utils;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRequest <T> {

	int requestingUser ;
	String requestIP;
	Date requestDate;
	T requestPojoObj;
	String message;
	boolean isValidRequest = false; 
	private static final Logger logger = LoggerFactory.getLogger(ApiRequest.class);
	/**
	 * Parses without dumping the raw body.
	 */
	public ApiRequest(HttpServletRequest request,Class<T> requestClass) {
		this(request,requestClass,false,null);
	}
	public ApiRequest(HttpServletRequest request,Class<T> requestClass, boolean dumpRequest, String dumpFolder) {
		String rawRequestData = "";
		requestDate = new Date();
		this.requestIP = request.getRemoteAddr();
		this.requestingUser = 0;
		try {
			// Lines are joined with no separator, so newlines between JSON tokens are simply
			// dropped.
			rawRequestData = request.getReader().lines().reduce("", String::concat);
			
			if(dumpRequest) {
				logger.trace("Raw request data {}",rawRequestData);
				// The file goes under dumpFolder as REQUEST_ plus a unique id with a .log suffix.
				// A write failure lands in the catch below and marks the request invalid even if
				// the JSON is fine.
				String uniqReqFileName = dumpFolder + File.separator + "REQUEST_"+Utils.getUniqueID("_")+".log";
				Utils.writeToFile(rawRequestData, uniqReqFileName);
			}
			
			ObjectMapper objectMapper = new ObjectMapper();
			//Handle the case where client is using single quotes instead of double quotes.
			objectMapper.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature());
			// Lets a lone value fill a list field, so "ml":"news" becomes a one-element list.
			objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
			
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false); //this is for handling parsing when the json have more properties.
			requestPojoObj = objectMapper.readValue(rawRequestData, requestClass);
			
			// Set only after readValue returns without throwing.
			isValidRequest = true;
		} catch (Exception e) {
			// Any exception, from reading, dumping or mapping, ends here with the raw text logged
			// and a generic message.
			logger.error("Error in parsing request request data ="+rawRequestData+"\n",e);
			e.printStackTrace();
			isValidRequest=false;
			this.message="Not Valid Request JSON.";
		}
	
		
	}
	public T getRequestObj() {
		return requestPojoObj;
	}
	
	public int getRequestingUser() {
		return requestingUser;
	}
	public void setRequestingUser(int requestingUser) {
		this.requestingUser = requestingUser;
	}
	public String getRequestIP() {
		return requestIP;
	}
	public void setRequestIP(String requestIP) {
		this.requestIP = requestIP;
	}
	public Date getRequestDate() {
		return requestDate;
	}
	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}
	public T getRequestPojoObj() {
		return requestPojoObj;
	}
	public void setRequestPojoObj(T requestPojoObj) {
		this.requestPojoObj = requestPojoObj;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isValidRequest() {
		return isValidRequest;
	}
	public void setValidRequest(boolean isValidRequest) {
		this.isValidRequest = isValidRequest;
	}
	
}
