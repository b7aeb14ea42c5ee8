package com.talralia.ml.model;

/**
 * A message attachment; body is base64. With iscid set it is shown inline under its cid.
 */
public class EmailAttachment {
	String cid;
	String body;
	boolean iscid;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isIscid() {
		return iscid;
	}

	public void setIscid(boolean iscid) {
		this.iscid = iscid;
	}

}
