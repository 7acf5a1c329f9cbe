package com.melnevo.landing.mailchimp;

/** Interest groups of a MailChimp list grouping that a subscriber is put into. */
public class MailChimpGrouping {

	/** The id of the grouping. */
	private final String id;

	/** The names of the groups. */
	private final String[] groups;

	/** Constructor. */
	public MailChimpGrouping(String id, String[] groups) {
		this.id = id;
		// The array is stored as passed, so later changes to it show up in the serialized request.
		this.groups = groups;
	}
}
