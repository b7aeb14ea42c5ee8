package com.talralia.ml.model;

import java.util.HashMap;

/**
 * One entry of a profile request: an address profile (addr) or a mailing list profile (ml).
 */
public class SubscriberData {
	String addr;
	String ml;
	HashMap<String, Object> profile;
	boolean overwrite;

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getMl() {
		return ml;
	}

	public void setMl(String ml) {
		this.ml = ml;
	}

	public HashMap<String, Object> getProfile() {
		return profile;
	}

	public void setProfile(HashMap<String, Object> profile) {
		this.profile = profile;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

}
