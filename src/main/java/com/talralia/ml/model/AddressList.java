/*
 * Carries one address list of an app, or a request about lists: its id, name, mode, type,
 * description, subject and body templates, and flags. Its members are fields with their getters
 * and setters, and no field is checked here.
 */
package com.talralia.ml.model;

import java.util.List;

public class AddressList {
	int id;
	int app;
	String name;
	String mode;
	/**
	 * Utils gives an address key the value 1 for type ml and 0 for any other type.
	 */
	String altype;
	boolean istmp;
	String description;
	String subtemplate;
	String bodytemplate;
	/**
	 * Starts true, so a list that never sets it reads as active.
	 */
	boolean isactive = true;
	/**
	 * The delete test sends force true to remove a list that addresses still use.
	 */
	boolean force;
	/**
	 * Several list ids for one request, as the list endpoint receives them in alIds.
	 */
	List<Integer> alIds;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getAltype() {
		return altype;
	}

	public void setAltype(String altype) {
		this.altype = altype;
	}

	public boolean isIstmp() {
		return istmp;
	}

	public void setIstmp(boolean istmp) {
		this.istmp = istmp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubtemplate() {
		return subtemplate;
	}

	public void setSubtemplate(String subtemplate) {
		this.subtemplate = subtemplate;
	}

	public String getBodytemplate() {
		return bodytemplate;
	}

	public void setBodytemplate(String bodytemplate) {
		this.bodytemplate = bodytemplate;
	}

	public boolean isIsactive() {
		return isactive;
	}

	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public List<Integer> getAlIds() {
		return alIds;
	}

	public void setAlIds(List<Integer> alIds) {
		this.alIds = alIds;
	}

}
