/*
 * Holds a success flag and an optional uid for a submission outcome. uid stays null when the
 * one-argument constructor is used, and toString prints both fields for logging.
 */
package com.belbeza.lucid.mobile.app.reports.rpc;

public class SubmitResult {

	private boolean success;

	private String uid;

	public SubmitResult(boolean success) {
		this.success = success;
	}

	public SubmitResult(boolean success, String uid) {
		this(success);
		this.uid = uid;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("SubmitResult[");
		sb.append("success=" + success);
		sb.append(",uid=" + uid);
		sb.append("]");
		return sb.toString();
	}

}
