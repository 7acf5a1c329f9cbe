package com.melnevo.landing.mailchimp;

/** Error answer of the MailChimp API (version 2.0), read from JSON. */
public class MailchimpErrorMessage {

	/** The status ("error"). */
	public String status;

	/** The error code. */
	public int code;

	/** The error name, e.g. "List_AlreadySubscribed". */
	public String name;

	/** The error text. */
	public String error;
}
