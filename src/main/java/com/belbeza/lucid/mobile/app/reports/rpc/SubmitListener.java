/*
 * Callbacks for the outcome of a report submission: a uid on success, or an integer error code on
 * failure.
 */
package com.belbeza.lucid.mobile.app.reports.rpc;

public interface SubmitListener {

	void onSuccess(String uid);

	void onFailure(int errorCode);

}
