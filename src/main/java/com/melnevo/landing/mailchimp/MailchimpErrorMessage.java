package com.melnevo.landing.mailchimp;

/** Error answer of the MailChimp API (version 2.0), read from JSON. */
public class MailchimpErrorMessage {

	/** The error name, e.g. "List_AlreadySubscribed". */
	public String name;

	/** The error text. */
	public String error;
}
