/*
 * Unchecked exception that carries a BillingResult; its message is the result's text, and the
 * catcher can read the result back.
 */
package com.zallezo.roku_remote_gear.acts.billing;

public class BillingException extends RuntimeException {

	private BillingResult result;

	public BillingException(BillingResult result) {
		super(result.toString());
		this.result = result;
	}

	public BillingResult getBillingResult() {
		return result;
	}
}
