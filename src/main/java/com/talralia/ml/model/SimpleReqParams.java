/*
 * Request parameters naming an app, a list of ml names, addresses and an al type.
 */
package com.talralia.ml.model;

import java.util.List;

public class SimpleReqParams {
	int app = 0;
	List<String> ml;
	List<String> addrs;
	String altype;

	boolean isActive = true;

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public List<String> getMl() {
		return this.ml;
	}

	public void setMl(List<String> ml) {
		// Normalises the caller's list in place, so " News " becomes "news". Null entries stay as
		// they are.
		this.ml = ml;
		if (this.ml != null)
			for (int i = 0; i < ml.size(); i++) {
				String mlName = this.ml.get(i);
				if (mlName != null)
					this.ml.set(i, mlName.trim().toLowerCase());
			}
	}

	public List<String> getAddrs() {
		return addrs;
	}

	public void setAddrs(List<String> addrs) {
		this.addrs = addrs;
	}

	public String getAltype() {
		return altype;
	}

	public void setAltype(String altype) {
		this.altype = altype;
	}

}
