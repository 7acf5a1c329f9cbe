package com.melnevo.landing.mailchimp;

/** Base class of requests to the MailChimp API (version 2.0), serialized as JSON. */
public abstract class MailChimpRequestBase {

	/** The API key; the part after its dash names the data center of the API server. */
	protected final String apikey;

	/** Constructor. */
	protected MailChimpRequestBase(String apikey) {
		// The field name apikey is what gets serialized as JSON, so renaming it changes the
		// request.
		this.apikey = apikey;
	}

	/** Returns the API end point of the request, relative to the API root (e.g. "lists/subscribe.json"). */
	public abstract String getAPIEndPoint();
}
