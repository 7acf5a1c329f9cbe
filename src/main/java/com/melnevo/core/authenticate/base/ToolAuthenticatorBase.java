/*
 * Builds the list of authenticator names from the configured server names by putting the
 * authenticator identifier and a colon before each one.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticatorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class ToolAuthenticatorBase extends AuthenticatorBase {

	/**
	 * Returns the names of all configured servers, prefixed with the authenticator identifier.
	 */
	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException {
		String prefix = getAuthenticatorIdentifier() + ":";
		List<String> names = getServerNames(optionIndex);
		// For example, identifier "tfs" with servers ["a", "b"] gives ["tfs:a", "tfs:b"].
		return CollectionUtils.map(names, name -> prefix + name);
	}

	protected abstract List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException;

	@Override
	public String getDisplayName(String authentication) {
		// The display name is the authentication string unchanged, prefix included.
		return authentication;
	}
}
