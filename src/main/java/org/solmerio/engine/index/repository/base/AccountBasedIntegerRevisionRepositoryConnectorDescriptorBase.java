/*
 * Accepts a revision string for account-based connectors only if it parses as a Java int that is
 * zero or greater; the constructor passes its arguments unchanged to the account-based base class.
 */
package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.configuration.model.AccountCredentials;

/** Base class for connectors which use integer revisions. */
public abstract class AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Constructor */
	protected AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase(String identifier,
			String repositoryIdentifier, String description, AccountCredentials accountIdentifier,
			String urlSuffix) {
		super(identifier, repositoryIdentifier, description, accountIdentifier, urlSuffix);
	}

	@Override
	protected boolean validateRevision(String revision) {
		try {
			int numericRevision = Integer.parseInt(revision);
			// Negative numbers such as "-1" parse but are rejected here.
			return numericRevision >= 0;
		} catch (NumberFormatException e) {
			// Non-numeric, null or out-of-int-range input, e.g. "abc" or "3000000000", lands here
			// and is rejected.
			return false;
		}
	}
}
