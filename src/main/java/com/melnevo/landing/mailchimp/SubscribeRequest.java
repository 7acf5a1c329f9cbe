package com.melnevo.landing.mailchimp;

import com.google.gson.annotations.SerializedName;

/** Request subscribing an email address to a MailChimp list (without double opt-in), optionally to groups. */
public class SubscribeRequest extends MailChimpRequestBase {

	/** The list id. */
	private final String id;

	/** The subscriber. */
	private final Email email;

	/** The merge variables holding the groupings. */
	@SerializedName("merge_vars")
	private final MergeVariables mergeVariables;

	/** Whether MailChimp asks the subscriber to confirm. */
	@SerializedName("double_optin")
	private final boolean doubleOptIn = false;

	/** Constructor. */
	public SubscribeRequest(String apiKey, String listId, String email, MailChimpGrouping... groupings) {
		super(apiKey);
		this.id = listId;
		// Wrapped because the API expects an email structure, not a plain string.
		this.email = new Email(email);
		// Calling without groupings gives an empty array, so the merge variables then list no
		// groupings.
		this.mergeVariables = new MergeVariables(groupings);
	}

	/** {@inheritDoc} */
	@Override
	public String getAPIEndPoint() {
		return "lists/subscribe.json";
	}

	/** The email structure of the API. */
	private static class Email {

		/** The address. */
		private final String email;

		/** Constructor. */
		private Email(String email) {
			this.email = email;
		}
	}

	/** The merge variables structure of the API. */
	private static class MergeVariables {

		/** The groupings. */
		private final MailChimpGrouping[] groupings;

		/** Constructor. */
		private MergeVariables(MailChimpGrouping[] groupings) {
			this.groupings = groupings;
		}
	}
}
