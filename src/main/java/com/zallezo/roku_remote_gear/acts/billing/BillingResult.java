package com.zallezo.roku_remote_gear.acts.billing;

/**
 * The outcome of a billing call: a response code (0 is success, the others as in
 * AppHelper.getResponseMessage) and an optional message.
 */
public class BillingResult {

	private int response;
	private String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public String toString() {
		return response + ": " + message;
	}
}
