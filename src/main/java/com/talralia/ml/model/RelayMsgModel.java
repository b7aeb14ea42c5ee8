/*
 * Carries one outgoing message: the app, the list (ml) or a single recipient, templates, sender
 * and reply-to, tags and attachments, and then the recipients and their profiles. Fields are only
 * stored and read, and none is checked here.
 */
package com.talralia.ml.model;

import java.util.HashMap;
import java.util.List;

/**
 * A message for a mailing list. subject, msgtmpl and the tag values arrive base64 encoded.
 */
public class RelayMsgModel {
	int app;
	String alType;
	String ml;
	/**
	 * With rcptaddr set on the list _optin, the message test finds only this address in sendTo.
	 */
	String rcptaddr;
	String subject;
	String msgtmpl;
	String fromAddress;
	String replyTo;
	HashMap<String, Object> tags;
	List<EmailAttachment> attachments;
	/**
	 * Recipient addresses; the relay test finds every subscriber of the list here, in the order
	 * they subscribed.
	 */
	List<String> sendTo;
	/**
	 * Keyed by recipient address; the relay test reads each subscriber's fullname under its
	 * address.
	 */
	HashMap<String, Object> profile;

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public String getAlType() {
		return alType;
	}

	public void setAlType(String alType) {
		this.alType = alType;
	}

	public String getMl() {
		return ml;
	}

	public void setMl(String ml) {
		this.ml = ml;
	}

	public String getRcptaddr() {
		return rcptaddr;
	}

	public void setRcptaddr(String rcptaddr) {
		this.rcptaddr = rcptaddr;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMsgtmpl() {
		return msgtmpl;
	}

	public void setMsgtmpl(String msgtmpl) {
		this.msgtmpl = msgtmpl;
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

	public HashMap<String, Object> getTags() {
		return tags;
	}

	public void setTags(HashMap<String, Object> tags) {
		this.tags = tags;
	}

	public List<EmailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<EmailAttachment> attachments) {
		this.attachments = attachments;
	}

	public List<String> getSendTo() {
		return sendTo;
	}

	public void setSendTo(List<String> sendTo) {
		this.sendTo = sendTo;
	}

	public HashMap<String, Object> getProfile() {
		return profile;
	}

	public void setProfile(HashMap<String, Object> profile) {
		this.profile = profile;
	}

}
