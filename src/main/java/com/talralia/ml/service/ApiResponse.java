package com.talralia.ml.service;

import org.springframework.stereotype.Component;

/**
 * Body of every API answer: {"success":…,"msg":…,"data":…}. A new response starts successful, so
 * the handlers only go on while it still is.
 */
@Component
public class ApiResponse {
	boolean success = true;
	String msg;
	Object data;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}

	public void setMsg(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	/**
	 * Sets the message only; the status stays as it is.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setData(Object data, String msg) {
		this.data = data;
		this.msg = msg;
	}

}
