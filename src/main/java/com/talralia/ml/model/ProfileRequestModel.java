/*
 * Request body that carries a list of SubscriberData records.
 */
package com.talralia.ml.model;

import java.util.List;

public class ProfileRequestModel {
	List<SubscriberData> data;

	public List<SubscriberData> getData() {
		return data;
	}

	public void setData(List<SubscriberData> data) {
		this.data = data;
	}

}
