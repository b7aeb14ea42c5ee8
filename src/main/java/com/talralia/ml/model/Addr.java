/*
 * Holds the fields of an address request for one app: a single address or a list of them, the
 * address list ids in al, tags, a free-form profile and two flags. Its members are fields with
 * their getters and setters, and no field is checked here.
 */
package com.talralia.ml.model;

import java.util.HashMap;
import java.util.List;

public class Addr {
	int app;
	String emailaddr;
	List<String> emailaddrs;
	List<Integer> al;
	/**
	 * Starts true, so an instance that never sets it reads as active.
	 */
	boolean isactive = true;
	boolean markunsub;
	List<String> tags;
	HashMap<String, Object> profile;

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public String getEmailaddr() {
		return emailaddr;
	}

	public void setEmailaddr(String emailaddr) {
		this.emailaddr = emailaddr;
	}

	public List<String> getEmailaddrs() {
		return emailaddrs;
	}

	public void setEmailaddrs(List<String> emailaddrs) {
		this.emailaddrs = emailaddrs;
	}

	public List<Integer> getAl() {
		return al;
	}

	public void setAl(List<Integer> al) {
		this.al = al;
	}

	public boolean isIsactive() {
		return isactive;
	}

	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}

	public boolean isMarkunsub() {
		return markunsub;
	}

	public void setMarkunsub(boolean markunsub) {
		this.markunsub = markunsub;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public HashMap<String, Object> getProfile() {
		return profile;
	}

	public void setProfile(HashMap<String, Object> profile) {
		this.profile = profile;
	}

}
