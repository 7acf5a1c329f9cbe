package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.crowd.CrowdProvider;
import com.melnevo.core.authenticate.github.GitHubProvider;
import com.melnevo.core.authenticate.ldap.LDAPProvider;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Utility class for authentication tools.
 */
public class AuthenticationToolUtils {

	/**
	 * Build an authenticator name from the authenticator identifier and the server name.
	 */
	public static String buildAuthenticator(String authenticatorIdentifier, String serverName) {
		// Produces e.g. "ldap:corp"; names containing ":" make the result ambiguous to split.
		return authenticatorIdentifier + ":" + serverName;
	}

	/**
	 * Get the servers for a specific option name and server option index.
	 */
	public static List<String> getServerNames(String toolOptionName, ServerOptionIndex optionIndex)
			throws StorageException {
		ArrayList<String> serverNames = new ArrayList<>();
		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();
		// Only keys containing "/" count as server entries; removing every "/" gives the server
		// name, so "/corp" yields "corp".
		for (String entry : serverRegistry.getServerOptions(toolOptionName, optionIndex).keySet()) {
			if (entry.contains("/")) {
				serverNames.add(entry.replace("/", ""));
			}
		}
		return serverNames;
	}

	/**
	 * Get the provider for a specific {@link EAuthenticationTool}.
	 */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool authenticationTool) {
		// Each call returns a new provider instance.
		switch (authenticationTool) {
		case CROWD:
			return new CrowdProvider();
		case LDAP:
			return new LDAPProvider();
		case GITHUB:
			return new GitHubProvider();
		default:
			// An unknown tool fails the assertion; null is returned only if assertions do not
			// throw.
			CCSMAssert.fail("Authentication tool is not supported.");
			return null;
		}
	}

}
